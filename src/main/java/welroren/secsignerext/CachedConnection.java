package welroren.secsignerext;

import java.sql.Connection;

/**
 * A connection that caches what it reads; before large data columns are read it is told to
 * prepare for them.
 */
public interface CachedConnection extends Connection {

    void prepareDataRead();
}

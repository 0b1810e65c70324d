package welroren.secsignerext;

import java.sql.Connection;

/**
 * Callback that receives a database connection.
 */
public interface ConnectionReadyListener {

    /**
     * Implementations are added through SchemaListenerRegistry.register.
     */
    public void onConnectionReady(Connection con);

}

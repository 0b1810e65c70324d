package welroren.secsignerext;

import java.util.function.Consumer;

/**
 * Interface Marker.
 */
@FunctionalInterface
public interface TenantIdConsumer extends Consumer<Long> {

}

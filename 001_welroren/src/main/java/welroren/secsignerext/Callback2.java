package welroren.secsignerext;

/**
 * Interface Marker.
 */
@FunctionalInterface
public interface Callback2<C> {

}

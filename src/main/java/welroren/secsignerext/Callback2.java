package welroren.secsignerext;

/**
 * Interface Marker.
 */
public interface Callback2<C> {

}

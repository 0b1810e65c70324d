package welroren.secsignerext;

/**
 * Marker interface.
 */
public interface Marker {}

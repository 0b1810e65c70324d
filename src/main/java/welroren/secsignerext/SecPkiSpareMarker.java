package welroren.secsignerext;

/**
 * Empty place holder class.
 */
public class SecPkiSpareMarker {
}

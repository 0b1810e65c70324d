package welroren.secsignerext;

/**
 * A marker interface for extensions.
 */
public interface ExtensionMarker {

}

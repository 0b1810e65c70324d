package welroren.secsignersigg;

/**
 * Marker of a lifetime scope; SessionScope marks the session one.
 */
public interface Scope {
}

package welroren.secsignerext;

/**
 *
 * Marker interface for dependency resolvers.
 *
 */
public interface Resolvable {
}

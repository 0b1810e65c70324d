package welroren.secsignerext;

/**
 * Marks a request-scoped handler component that {@link DependencyResolver} can register.
 */
public interface RequestHandler {
}

package welroren.secsignerext;

/**
 * Key of a UI state a session holds: module name, portfolio id and step id (each may be null).
 */
public record HandlerKey(String module, Long portfolioId, Long stepId) {
}

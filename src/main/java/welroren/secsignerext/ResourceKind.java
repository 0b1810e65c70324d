package welroren.secsignerext;

/**
 * Kinds of objects a notification can be bound to, so that the notifications go away with the
 * object.
 */
public enum ResourceKind {
	SHARED_ACCESS_RESSOURCE
}

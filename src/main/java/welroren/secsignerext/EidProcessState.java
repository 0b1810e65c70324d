package welroren.secsignerext;

/**
 * Where an eID identification of an {@link EidServerSession} stands: the request went out to the
 * eID service, the service answered with the person's attributes, or it answered with an error.
 */
public enum EidProcessState {
    STARTED, SUCCESSFUL, FAILED
}

package welroren.secsignerext;

/**
 * State of a signature process at a remote signature provider: requested, signed (verified or
 * not yet), cancelled by the signer, timed out or failed.
 */
public enum RemoteSignatureState {
    REQUESTED,
    OK_UNVERIFIED,
    OK_VERIFIED,
    CANCELLED,
    NOK_TIMEOUT,
    NOK_ERROR
}

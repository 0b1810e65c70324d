package welroren.secsignerext;

/**
 * The state an identification request at a remote signature provider ended in: a verification
 * process was started at the provider, or the provider already holds an account for the person
 * and started none.
 */
public enum IdentificationStatus {
    STARTED,
    EXISTING_ACCOUNT
}

package welroren.secsignerext;

/**
 * Verification level of a sign-me identity: lawfully verified, or lawfully verified for qualified signatures (high).
 * A null status means not lawfully verified.
 */
public enum VerificationStatus {
    LAWFULLY_VERIFIED,
    LAWFULLY_VERIFIED_HIGH
}

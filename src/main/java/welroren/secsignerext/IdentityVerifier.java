package welroren.secsignerext;

/**
 * Reads the identity data a remote signature provider holds for a signer identity.
 */
public interface IdentityVerifier {

    /** Whether the ID is a full identity ID of the provider rather than a user name. */
    static boolean isFullIdentityId(String id) {
        return SwisscomConnector.isIdentityId(id);
    }

    /** The person data of the identity, or null when the provider knows none. */
    PersonData getPersonData(String identityId);

    /** The verification level of the identity and until when it holds. */
    IdentityVerificationData getVerificationData(String identityId);
}

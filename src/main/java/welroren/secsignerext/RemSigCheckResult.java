package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of checking an account at a remote signature provider: whether the provider knows
 * the account, the account with the state the provider reported, and the identity data reported.
 */
public class RemSigCheckResult {

    private final boolean exists;
    private final Map<String, Object> accountInfo;
    private final Map<String, Object> identityInfo;

    public RemSigCheckResult(boolean exists, Map<String, Object> accountInfo, Map<String, Object> identityInfo) {
        this.exists = exists;
        this.accountInfo = accountInfo;
        this.identityInfo = identityInfo;
    }

    /** Whether the provider reported an identity for the account. */
    public boolean exists() {
        return exists;
    }

    /** The account's attributes with the reported state over them (see {@link IdentityState#toMap()}). */
    public Map<String, Object> getAccountInfo() {
        return new HashMap<>(accountInfo);
    }

    /** The values the provider reported for the identity, by lower-case name. */
    public Map<String, Object> getIdentityInfo() {
        return new HashMap<>(identityInfo);
    }
}

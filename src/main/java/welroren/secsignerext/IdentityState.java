package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;

/**
 * The identity state of a signer at a remote signature provider, as the signature portal shows it
 * for one account: whether the identity is verified and signing is possible, and the data the
 * provider reported.
 */
public class IdentityState {

    private final Map<String, Object> stateData = new HashMap<>();
    private RemoteSigProv provider;
    private RemSigProvAccnt account;
    private boolean cached;

    /** A state the provider need not be asked for. */
    public static IdentityState of(boolean identityVerified, boolean signingPossible) {
        final IdentityState state = new IdentityState();
        state.stateData.put("identityverified", identityVerified);
        state.stateData.put("signingpossible", signingPossible);
        return state;
    }

    /** The values the provider reported, by lower-case name. */
    public Map<String, Object> getStateData() {
        return stateData;
    }

    public void setProvider(RemoteSigProv provider) {
        this.provider = provider;
    }

    public void setAccount(RemSigProvAccnt account) {
        this.account = account;
    }

    /** Marks the state as taken from the cache rather than fetched now. */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /** The account's attributes with the state data over them, the provider ID and the cached flag. */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = null == account ? new HashMap<>() : BaseDao.toMap(account);
        if (null != account) {
            map.put("remsigprovaccntid", account.getId());
        }
        map.putAll(stateData);
        map.put("remotesigprovid", null == provider ? null : provider.getId());
        map.put("cached", cached);
        return map;
    }
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

/**
 * A remote signature provider with the session user's accounts of its type and their identity
 * states.
 */
public class ProviderAccountGroup {

    private final RemoteSigProv provider;
    private final List<RemSigProvAccnt> accounts = new ArrayList<>();
    private final List<Pair<RemSigProvAccnt, IdentityState>> states = new ArrayList<>();

    private ProviderAccountGroup(RemoteSigProv provider) {
        this.provider = provider;
    }

    /**
     * One group per provider, holding the accounts of the provider's type. A provider the user
     * has no account for gets an unsaved account with the mobile number of the user's profile.
     */
    public static List<ProviderAccountGroup> buildGroups(List<RemoteSigProv> providers, List<RemSigProvAccnt> accounts, IdProfile profile) {
        final List<ProviderAccountGroup> groups = new ArrayList<>(providers.size());
        for (RemoteSigProv provider : providers) {
            final ProviderAccountGroup group = new ProviderAccountGroup(provider);
            for (RemSigProvAccnt account : accounts) {
                if (Objects.equals(account.getRemSigProvTypeId(), provider.getType())) {
                    group.accounts.add(account);
                }
            }
            if (group.accounts.isEmpty()) {
                final RemSigProvAccnt account = new RemSigProvAccnt();
                account.setOrgId(provider.getOrgId());
                account.setRemSigProvTypeId(provider.getType());
                account.setPhoneNumber(null == profile ? null : profile.getMobilPhoneNr());
                group.accounts.add(account);
            }
            groups.add(group);
        }
        return groups;
    }

    public RemoteSigProv getProvider() {
        return provider;
    }

    public List<RemSigProvAccnt> getAccounts() {
        return accounts;
    }

    public void addState(RemSigProvAccnt account, IdentityState state) {
        states.add(Pair.of(account, state));
    }

    public List<Pair<RemSigProvAccnt, IdentityState>> getStates() {
        return states;
    }
}

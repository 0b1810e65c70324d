package welroren.secsignerext;

import java.util.Locale;
import java.util.Map;

/**
 * An identity state filled in from a sign-me lookup: the provider's info, the signer status, the
 * person data and the URL the signer verifies the identity at.
 */
public class MutableIdentityState extends IdentityState {

    public void setSignMeInfo(Map<String, Object> info) {
        getStateData().putAll(info);
    }

    /** Adds the values of the signer status, by lower-case name. */
    public void setSignerStatus(SignerStatus status) {
        for (Map.Entry<String, Object> entry : status.getStatusMap().entrySet()) {
            getStateData().put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        getStateData().put("identityverified", status.isIdentityVerified());
    }

    public void setPersonData(PersonData personData) {
        if (null != personData) {
            getStateData().put("persondata", personData.getValues());
        }
    }

    /** The URL the signer verifies the identity at. */
    public void setMessage(String url) {
        getStateData().put("message", url);
    }
}

package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The answer to an identification request when the provider started no process because the
 * person is already identified: the signer status the provider holds for the person.
 */
public class IdentificationReply {

    private SignerStatus signerStatus;

    public SignerStatus getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(SignerStatus signerStatus) {
        this.signerStatus = signerStatus;
    }

    /**
     * The values of the signer status by lower-case name, with identityverified and
     * signingpossible read from it; empty without a signer status.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        if (null != signerStatus) {
            for (Map.Entry<String, Object> entry : signerStatus.getStatusMap().entrySet()) {
                map.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
            }
            map.put("identityverified", signerStatus.isIdentityVerified());
            map.put("signingpossible", signerStatus.isVerified());
        }
        return map;
    }
}

package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignersigg.SwisscomRemoteSigApi;

/**
 * Swisscom remote signatures (provider types 3 and 4) for a provider: seals through the All-in
 * Signing Service, signatures through the Multiple Authentication Broker (MAB). The provider's
 * sign unit authenticates the TLS connections.
 */
public class SwisscomClient {

    /** No additional identification method: the MAB lets the signer choose. */
    public static final String DEFAULT_MODE = null;

    private final SwisscomRemoteSigApi api;

    private SwisscomClient(SwisscomRemoteSigApi api) {
        this.api = api;
    }

    /**
     * @param signUnit the sign unit of the provider, opened with the provider's password.
     */
    public static SwisscomClient create(SignUnit signUnit, RemoteSigProv provider) throws ServiceException {
        final ProxyConfig credentials = new ProxyConfig(((SoftKeySigner) signUnit.getSignCard()).getKeyStore(), provider.getPassword());
        return new SwisscomClient(SwisscomRemoteSigApi.create(credentials, provider));
    }

    /**
     * Starts a MAB signature; the signer's browser is sent to the session's redirect URL.
     *
     * @param namespace the namespace of the login hint, or null for "msisdn".
     * @param principalId the identifier of the login hint (e.g. the mobile number), or null.
     * @param mode an additional identification method, or {@link #DEFAULT_MODE}.
     * @param qualified whether the qualified credential is used instead of the advanced one.
     * @param state the OIDC state the MAB redirects back with.
     */
    public SwisscomSession startSignature(String namespace, String principalId, String mode, SignatureRequest[] documents,
            HashAlgorithm hashAlg, boolean qualified, String state) throws IOException, ParseException {
        final SwisscomSession session = api.startMabSignature(namespace, principalId, null == mode ? null : new String[] { mode },
                documents, hashAlg, qualified, state);
        session.setLoginHint(principalId);
        return session;
    }

    /**
     * Signs the hashes at the All-in Signing Service for the claimed identity.
     *
     * @param static2fa whether the common name of the on-demand certificate is prefixed with "TEST ".
     * @param msisdn the signer's mobile number, or null.
     * @param timestamp whether timestamps are requested instead of signatures.
     * @param smsMessage the message sent to the signer's mobile device, or null.
     * @param smsLanguage the language of that message, or null.
     */
    public SwisscomSession startSignatureWithHint(String claimedIdentity, boolean static2fa, String msisdn, SignatureRequest[] documents,
            boolean timestamp, HashAlgorithm hashAlg, String smsMessage, String smsLanguage) throws IOException, ParseException {
        return api.signDocuments(claimedIdentity, static2fa, msisdn, documents, timestamp, hashAlg, smsMessage, smsLanguage);
    }

    /**
     * Advances a pending request: polls the All-in Signing Service, or, once the MAB has redirected
     * the signer back with the authorization code, fetches the signatures.
     */
    public void completeSignature(SwisscomSession session) throws IOException, ParseException {
        if (null == session.getCodeVerifier()) {
            api.pollPendingResponse(session);
        } else if (null != session.getAuthorizationCode()) {
            session.setAuthMethod(api.completeMabSignature(session, session.getAuthorizationCode()));
        }
    }

    /** The MAB login_hint selecting the signer's authentication method for the next signature. */
    public String buildLoginHint(SwisscomSession session, String identifier) {
        final Map<String, Object> hint = new HashMap<>();
        hint.put("namespace", session.getAuthMethod());
        hint.put("identifier", identifier);
        return JsonWriter.toJson(hint, false);
    }
}

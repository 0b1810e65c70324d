package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Connector to a sign-me provider (remote signature provider types 1 and 2): signature and seal
 * processes through the provider's SOAP API. One API session per provider is kept and reused
 * while sign-me accepts it.
 */
public class SwisscomConnector implements IdentityVerifier {

    /** A full sign-me identity ID (a UUID), as opposed to a sign-me user name. */
    private static final Pattern IDENTITY_ID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private static final Map<Long, SignMeApiSession> SESSIONS = new ConcurrentHashMap<>();

    private final RemoteSigProv provider;

    /** The person data a new registration is sent with (see {@link #setIdentificationValues}). */
    private PersonData identificationData;

    private SwisscomConnector(RemoteSigProv provider) {
        this.provider = provider;
    }

    public static SwisscomConnector forProvider(RemoteSigProv provider) {
        return new SwisscomConnector(provider);
    }

    /** Whether the ID is a sign-me identity ID rather than a user name. */
    public static boolean isIdentityId(String id) {
        return null != id && IDENTITY_ID.matcher(id).matches();
    }

    /**
     * Whether a signer status's current identity verification state (as the status map holds it) is a
     * lawful verification, as {@link SignerStatus} reads the verification level: one of the
     * {@link VerificationStatus} names.
     */
    public static boolean isValidVerificationState(Object state) {
        return null != state && state.toString().startsWith(VerificationStatus.LAWFULLY_VERIFIED.name());
    }

    /**
     * The sign-me ID of a seal: the identity number of the seal certificate's subject and the
     * certificate's decimal serial number.
     */
    public static String buildSignMeId(String identityNumber, String certSerial) {
        return identityNumber + "-" + certSerial;
    }

    /** The API session of the provider: the kept one while it is valid, else a new login. */
    private SignMeApiSession session() throws RestException, ConnectorException {
        final Long key = provider.getId();
        SignMeApiSession session = null == key ? null : SESSIONS.get(key);
        if (null == session || !session.refreshSession(false)) {
            session = login();
            if (null != key) {
                SESSIONS.put(key, session);
            }
        }
        return session;
    }

    private SignMeApiSession login() throws RestException, ConnectorException {
        return SignMeApiSession.openSession(provider.getSignMeApiUrl(), provider.getHttpBasicAuthUser(), provider.getHttpBasicAuthPwd(),
                provider.getPartnerAccount(), provider.getPartnerAccountPwd(), provider.getPartnerRole(), provider.getOrgId());
    }

    /** Logs in at the provider with its partner account (the provider need not be stored yet). */
    public void testConnection() throws RestException, ConnectorException {
        login();
    }

    /**
     * Starts a signature process for the documents.
     *
     * @param signerId the signer's user name, or the signer's identity ID when byUsername is false.
     * @param tokenId the sign-me token to use, or null.
     * @param redirectUrls where sign-me sends the signer back to, or null for the tenant's base URL.
     */
    public SignMeResult startSignature(String signerId, String tokenId, List<SignatureDocument> documents, RedirectUrls redirectUrls,
            boolean byUsername) throws RestException, ConnectorException {
        return session().createSignatureProcess(byUsername ? signerId : null, byUsername ? null : signerId, tokenId, documents, redirectUrls);
    }

    /** Starts a signature process for the signer with the identity ID. */
    public SignMeResult startSignatureWithIdentity(String identityId, String tokenId, List<SignatureDocument> documents,
            RedirectUrls redirectUrls) throws RestException, ConnectorException {
        return startSignature(identityId, tokenId, documents, redirectUrls, false);
    }

    /**
     * Authorizes a seal process with the seal's key: the challenge sign-me returns is signed by
     * the sign unit (PKCS#1 v1.5, SHA-256).
     */
    public void attachSignUnit(String sealId, String processId, SignUnit signUnit) throws RestException, ConnectorException {
        final SignMeApiSession session = session();
        final byte[] challenge = session.authorizeProcess(sealId, provider.getPartnerRole(), processId);
        final byte[] signature;
        try {
            signature = signUnit.sign(challenge, null, new HashUtils(), true, false, "sign-me challenge", false);
        } catch (CertificateException2 e) {
            throw new ConnectorException("Cannot sign the sign-me challenge of process " + processId + ": " + e.getMessage(), e);
        }
        session.authorizeProcessStep2(signature);
    }

    /**
     * Reads the state of a signature process.
     *
     * @param refreshSession whether the API session is refreshed first, to keep it alive while the signer works.
     */
    public SignMeResult fetchStatus(String processId, boolean withContent, boolean withVerification, boolean withSignerIdentity,
            boolean refreshSession) throws RestException, ConnectorException {
        final SignMeApiSession session = session();
        if (refreshSession) {
            session.refreshSession(true);
        }
        return session.getSignatureProcess(processId, withContent, withVerification, withSignerIdentity);
    }

    public void cancelSignature(String processId) throws RestException, ConnectorException {
        session().cancelSignatureProcess(processId);
    }

    /** Cancels the provider's identity verification process with the ID. */
    public void cancelProcess(String idVerificationProcessId) throws RestException, ConnectorException {
        session().cancelIdentityVerificationProcess(idVerificationProcessId);
    }

    /** The signer status of the identity, or null when sign-me reports none. */
    public SignerStatus findSignerStatusById(String identityId) throws ServiceException {
        return findSignerStatus(null, identityId);
    }

    /** The signer status of the sign-me user, or null when sign-me reports none. */
    public SignerStatus findSignerStatusByName(String username) throws ServiceException {
        return findSignerStatus(username, null);
    }

    private SignerStatus findSignerStatus(String username, String identityId) throws ServiceException {
        try {
            return session().getSignerStatus(username, identityId, null);
        } catch (RestException | ConnectorException e) {
            throw new ServiceException("Cannot get the sign-me signer status of '" + (null == username ? identityId : username) + "': " + e.getMessage(), e);
        }
    }

    /** The person data of the identity, or null when sign-me knows none. */
    public PersonData findPersonDataById(String identityId) throws ServiceException {
        return findPersonData(null, identityId);
    }

    /** The person data of the sign-me user, or null when sign-me knows none. */
    public PersonData findPersonDataByName(String username) throws ServiceException {
        return findPersonData(username, null);
    }

    private PersonData findPersonData(String username, String identityId) throws ServiceException {
        try {
            return session().getIdentity(username, identityId);
        } catch (RestException | ConnectorException e) {
            throw new ServiceException("Cannot get the sign-me person data of '" + (null == username ? identityId : username) + "': " + e.getMessage(), e);
        }
    }

    /** The provider's settings the signature portal shows with a sign-me identity state. */
    public Map<String, Object> getInfo() {
        final Map<String, Object> info = new HashMap<>();
        info.put("signmeweburl", provider.getSignMeWebUrl());
        info.put("prefidentvertype", provider.getPrefIdentVerType());
        return info;
    }

    /** Sets the person values the next registration ({@link #registerAndIdentify}, {@link #startPseudonymousIdentification}) sends. */
    public void setIdentificationValues(IdentificationValues values) {
        identificationData = values.toPersonData();
    }

    /**
     * Registers a new shadow account without user name and password (pseudonymous) with the
     * values set before, and starts its identity verification of the provider's preferred type.
     * The identity ID sign-me assigns is in the process.
     */
    public IdentityVerificationProcess startPseudonymousIdentification(RedirectUrls redirectUrls, Connection connection)
            throws RestException, ConnectorException {
        return session().createNewShadowIdentityVerificationProcess(provider.getPrefIdentVerType(), identificationData, redirectUrls, connection);
    }

    /**
     * Registers a new sign-me account with the user name and password and the values set before,
     * and starts its identity verification of the provider's preferred type.
     */
    public IdentityVerificationProcess registerAndIdentify(String username, String password, RedirectUrls redirectUrls, Connection connection)
            throws RestException, ConnectorException {
        return session().createIdentityVerificationProcess(provider.getPrefIdentVerType(), username, password, identificationData, redirectUrls, connection);
    }

    /** Starts a new identity verification for the existing account with the sign-me user name. */
    public IdentityVerificationProcess reidentifyByUsername(String username, RedirectUrls redirectUrls, Connection connection)
            throws RestException, ConnectorException {
        return session().createReIdentificationVerificationProcess(provider.getPrefIdentVerType(), username, redirectUrls, connection);
    }

    /** Starts a new identity verification for the existing shadow account with the signer identity ID. */
    public IdentityVerificationProcess reidentifyBySignerIdentityId(String signerIdentityId, RedirectUrls redirectUrls, Connection connection)
            throws RestException, ConnectorException {
        return session().createReIdentificationProcess(provider.getPrefIdentVerType(), signerIdentityId, redirectUrls, connection);
    }

    /** The identity verification process of the signer, read anew from sign-me. */
    public IdentityVerificationProcess verifyIdentity(String signerId, String processId) throws RestException, ConnectorException {
        Logger.logInfo("Check the sign-me identity verification process '" + processId + "' of '" + signerId + "'.");
        return session().getIdentityVerificationProcess(processId, provider.getPrefIdentVerType());
    }

    @Override
    public PersonData getPersonData(String identityId) {
        try {
            return session().getIdentity(null, identityId);
        } catch (RestException | ConnectorException e) {
            throw new ApplicationRuntimeException(e);
        }
    }

    @Override
    public IdentityVerificationData getVerificationData(String identityId) {
        try {
            final SignerStatus status = session().getSignerStatus(null, identityId, null);
            return new IdentityVerificationData(status.getVerificationLevel(), status.getValidUntil());
        } catch (RestException | ConnectorException e) {
            throw new ApplicationRuntimeException(e);
        }
    }
}

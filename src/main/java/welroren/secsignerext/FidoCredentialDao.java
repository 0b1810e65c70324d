/*
 * Queries FIDO credential rows by owner, relying-party id, challenge, credential id or verified
 * flag, and shapes the results into lists, single entities or string-keyed maps for display. Each
 * lookup fills a fresh FidoCredential filter and hands it to the inherited findMatching, directly
 * or through findByExample. The caller passes in the Connection and owns it.
 * getVerifiedCredentialMaps builds a PasswordService from this DAO's request context and config to
 * resolve user names. hasRegisteredDevices derives the relying-party id from the organization's
 * base URL and then delegates to listByRpId.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

public class FidoCredentialDao extends BaseDao<FidoCredential> {

    public FidoCredentialDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }

    @Override
    protected FidoCredential newEntity() {
        return new FidoCredential();
    }

    /**
     * The credentials matching the example, in the order its sort attributes give.
     */
    public List<FidoCredential> findByExample(FidoCredential example, Connection conn) throws SQLException {
        return findMatching(example, conn);
    }

    /**
     * The main filter carries only the credentialId sort. The dateCreated condition sits in a
     * second pattern attached through addOrPattern, and findMatching receives both as one query.
     */
    public List<FidoCredential> listCreatedSince(Date date, Connection conn) throws ConfigParseException, ContactDirectoryEntryException, DatabaseException, SQLException {
        final FidoCredential filter = new FidoCredential();
        filter.setSortAttributes(new String[]{"credentialId"});

        final FidoCredential filter2 = new FidoCredential();
        filter2.addCondition("dateCreated", 8, date);
        filter.addOrPattern(filter2);

        return findMatching(filter, conn);
    }

    /**
     * Returns null when nothing matches all three of id, RP id and challenge. It throws
     * IllegalStateException when more than one row matches, so callers rely on that triple being
     * unique. Unlike listByRpId, null arguments are not rejected here and go into the filter as
     * given.
     */
    public FidoCredential findUnfinished(Long secSignIdId, String rpId, String challenge, Connection conn) throws SQLException {
        final FidoCredential filter = new FidoCredential();
        filter.setSecSignIdId(secSignIdId);
        filter.setRpId(rpId);
        filter.setChallenge(challenge);
        filter.setSortAttributes(new String[]{"credentialId"});

        final List<FidoCredential> result = this.findByExample(filter, conn);

        if (result.isEmpty()) {
            return null;
        }

        if (result.size() != 1) {
            throw new IllegalStateException("There are " + result.size() + " unfinished fido registrations for SecSignIdId " + secSignIdId + " and rpId " + rpId + " and challenge " + challenge);
        }

        return result.get(0);
    }

    /**
     * Get all credentials of a SecSign ID for a given RP ID.
     *
     * @param secSignIdId Database SecSignIdId
     * @param rpId        Fido RP ID
     * @return All registered fido credentials of a SecSignIdId with the given RP ID.
     * @throws SQLException In case of an SQL error.
     */
    @NotNull
    public List<FidoCredential> listByRpId(Long secSignIdId, String rpId, Connection conn) throws SQLException {
        if (secSignIdId == null) {
            throw new IllegalArgumentException("SecSignIdId is null");
        }

        if (rpId == null) {
            throw new IllegalArgumentException("RP ID is null");
        }

        final FidoCredential filter = new FidoCredential();
        filter.setSecSignIdId(secSignIdId);
        filter.setRpId(rpId);
        // The filter also carries credentialId as a group attribute, which findByExample passes on
        // to findMatching.
        filter.setGroupAttributes(new String[]{"credentialId"});

        return this.findByExample(filter, conn);
    }

    /**
     * Builds one inner map per credential with display fields plus the owner's user name. The
     * outer map is keyed by the credential id as a string. Because it is a LinkedHashMap, entries
     * keep the order findMatching returned. A later credential with the same id string would
     * replace the earlier one.
     */
    public Map<String, Object> getCredentialMapsBySecSignId(SecSignID secSignID, Connection conn) throws SQLException {
        if (secSignID == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }

        final FidoCredential filter = new FidoCredential();
        filter.setSecSignIdId(secSignID.getId());
        filter.setCode("dateCreated ASC");

        final List<FidoCredential> credentials = findMatching(filter, conn);

        final Map<String, Object> result = new LinkedHashMap<>();

        for (FidoCredential credential : credentials) {
            final Map<String, Object> subMap = new HashMap<>();
            subMap.put("id", credential.getId());
            subMap.put("dateCreated", credential.getCreatedDate());
            subMap.put("rpId", credential.getRpId());
            subMap.put("credNickname", credential.getCredNickname());
            subMap.put("vendorName", credential.getVendorName());
            subMap.put("productName", credential.getProductName());
            subMap.put("secsignid", secSignID.getUserName());

            result.put(credential.getId().toString(), subMap);
        }

        return result;
    }

    /**
     * Same shape as getCredentialMapsBySecSignId, but it covers verified credentials of all
     * owners. The inner maps include the challenge instead of the nickname.
     */
    public Map<String, Object> getVerifiedCredentialMaps(Connection conn) throws SQLException, ServiceException {
        final PasswordService secSignIdBl = new PasswordService(getRequestContext(), getDaoConfig());

        final FidoCredential filter = new FidoCredential();
        filter.setVerified(true);
        filter.setCode("dateCreated ASC");

        final List<FidoCredential> credentials = findMatching(filter, conn);

        final Map<String, Object> result = new LinkedHashMap<>();

        for (FidoCredential credential : credentials) {
            final Map<String, Object> subMap = new HashMap<>();
            subMap.put("id", credential.getId());
            subMap.put("dateCreated", credential.getCreatedDate());
            subMap.put("rpId", credential.getRpId());
            subMap.put("challenge", credential.getChallenge());
            subMap.put("vendorName", credential.getVendorName());
            subMap.put("productName", credential.getProductName());

            Long secSignIdId = credential.getSecSignIdId();
            // Each credential triggers its own findById call through PasswordService to fetch the
            // owner's user name, so n credentials cost n extra lookups.
            SecSignID secsignid = secSignIdBl.findById(secSignIdId, conn);
            subMap.put("secsignid", secsignid.getUserName());

            result.put(credential.getId().toString(), subMap);
        }

        return result;
    }

    /**
     * Flattens one credential into a map for a detail view. The stored challenge is exposed under
     * the key lastSentChlg. The public key and the metadata flag are derived rather than copied.
     */
    public Map<String, Object> getCredentialDetails(Long credId, Connection conn) throws SQLException, ServiceException, SamlException, JsonException, ParseException, IOException {
        if (credId == null) {
            throw new IllegalArgumentException("FidoCredentialId is null");
        }

        final FidoCredential credential = findById(credId, conn);

        final Map<String, Object> result = new HashMap<>();
        result.put("id", credential.getId());
        result.put("secSignIdId", credential.getSecSignIdId());
        result.put("dateCreated", credential.getCreatedDate());
        result.put("dateLastAuth", credential.getDateLastAuth());
        result.put("userHandle", credential.getUserHandle());
        result.put("rpId", credential.getRpId());
        result.put("rpName", credential.getRpName());
        result.put("credNickname", credential.getCredNickname());
        // A stored key is decoded and re-encoded as JSON. If that throws anything, the exception
        // is logged with its stack trace and the raw key value is stored instead, so the detail
        // view still renders.
        if (credential.getPublicKey() != null) {
            try {
                result.put("publicKeyCose", CoseKeyConverter.toJson(CoseKeyConverter.fromBytes(credential.getPublicKey())));
            } catch (Exception e) {
                Logger.logWarning("Exception while converting public key to string: " + e);
                Logger.logStackTrace(e);
                result.put("publicKeyCose", credential.getPublicKey());
            }
        } else {
            result.put("publicKeyCose", credential.getPublicKey());
        }
        result.put("credentialId", credential.getCredentialId());
        result.put("rawAttObj", credential.getRawAttObj());
        result.put("vendorCountry", credential.getVendorCountry());
        result.put("vendorName", credential.getVendorName());
        result.put("deviceSubject", credential.getDeviceSubject());
        result.put("lastSentChlg", credential.getChallenge());
        result.put("productName", credential.getProductName());
        result.put("attType", credential.getAttType());
        result.put("attFormat", credential.getAttFormat());
        result.put("attVerified", credential.getAttVerified());
        result.put("authAttachment", credential.getAuthAttachment());
        result.put("userAgent", credential.getUserAgent());

        // metaData is "inline" only when an attestation object exists and AttestationMetaDataDao
        // finds an entry for it. Both the missing-object case and the not-found case give "none".
        if (credential.getRawAttObj() != null) {
            if (AttestationMetaDataDao.findByAttestationObject(credential.getRawAttObj(), false, conn) != null) {
                result.put("metaData", "inline");
            } else {
                result.put("metaData", "none");
            }
        } else {
            result.put("metaData", "none");
        }

        return result;
    }

    /**
     * Like findUnfinished, this returns null for no match and throws IllegalStateException for
     * more than one. Credential ids are treated as unique.
     */
    public FidoCredential findByCredentialId(String credentialId, Connection conn) throws SQLException {
        if (credentialId == null) {
            throw new IllegalArgumentException("CredentialId is null");
        }

        final FidoCredential filter = new FidoCredential();
        filter.setCredentialId(credentialId);

        final List<FidoCredential> result = findMatching(filter, conn);

        if (result.isEmpty()) {
            return null;
        }

        if (result.size() != 1) {
            throw new IllegalStateException("There are " + result.size() + " fido credentials for credentialId " + credentialId);
        }

        return result.get(0);
    }

    /**
     * Returns every credential sharing the challenge, possibly none, without the single-result
     * check used in findUnfinished.
     */
    public List<FidoCredential> listByChallenge(String challenge, Connection conn) throws SQLException {
        if (challenge == null) {
            throw new IllegalArgumentException("Challenge is null");
        }

        final FidoCredential filter = new FidoCredential();
        filter.setChallenge(challenge);

        return findMatching(filter, conn);
    }

    public List<FidoCredential> listVerified(Connection conn) throws SQLException {
        final FidoCredential filter = new FidoCredential();
        filter.setVerified(true);

        return findMatching(filter, conn);
    }

    /**
     * Returns true when at least one credential is stored for this SecSignID under the
     * relying-party id of its organization's base URL.
     */
    public boolean hasRegisteredDevices(SecSignID secSignID, Connection conn) throws SQLException {
        if (secSignID == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }

        try {
            // The RP id is the host reported by HttpUrl for the org's base URL. A malformed URL is
            // rethrown as IllegalStateException naming the SecSignID id.
            String baseUrl = AppUrls.getBaseUrlByOrgId(secSignID.getOrgId());
            String rpId = new HttpUrl(baseUrl).getHost();
            List<FidoCredential> credentialList = listByRpId(secSignID.getId(), rpId, conn);

            if (credentialList.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Can't check if there are registered fido devices for SecSignID ID " + secSignID.getId() + " on the base url.", e);
        }
    }
}

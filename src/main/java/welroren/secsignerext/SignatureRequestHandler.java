/*
 * Starts signing sessions for hashes supplied by the caller and reports their results. A POST
 * names the user, a description, the hashes and optional metadata. It checks that the user has a
 * registered device, builds the notification text from two email patterns in the user's language,
 * creates an authentication session with one sign action per hash and returns the session id. A
 * later GET "Result/<id>" reads that session's state and, when the state is 3, returns every
 * signed hash with its signature.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Handler for handling signature calls.
 */
public class SignatureRequestHandler extends RestRequest {

    private static final Set<Integer> GET_AND_POST_METHODS = READ_UPDATE_METHODS;

    /**
     * Returns all allowed Http Requests.
     *
     * @return a set with allowed Http Requests
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return (GET_AND_POST_METHODS);
    }

    @Override
    protected void handleRequest(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        // Check if only two parameters are set
        if (getParamCount() != 2) {
            throw wrongParameterCount();
        }

        if ("Result".equals(getParamAt(0))) {
            final Long authSid = getLongParam(1);

            final AuthService authService = getAuthService();
            int status;
            AuthSession aSession;
            try {
                // Both lookups are scoped to the caller's organisation; an EmailPatternException
                // from either one becomes a 500 error.
                status = authService.getSessionState(authSid.longValue(), getOrgId()).getState();
                aSession = authService.getAuthSession(authSid.longValue(), getOrgId());
            } catch (EmailPatternException ex) {
                throw new RestException(ex.getMessage(), 500, ex);
            }

            // The state is returned both as a number, cast to long, and as its name from
            // AuthSessionStatus.
            result.put("authsessionstate", (long) status);
            result.put("authsessionstatemsg", AuthSessionStatus.getName(status));

            // Signatures are listed only for state 3; any other state returns just the two state
            // fields.
            if (status == 3) {
                final List<Map<String, String>> list = new ArrayList<>();

                for (TwoFactorAuthAction action : aSession.getActions()) {
                    // Only SignDocumentAction entries contribute. The hash is encoded again with
                    // DeviceHashCodec, the codec that decoded it on POST, and the signature bytes
                    // are given as Base64.
                    if (action instanceof SignDocumentAction) {
                        Map<String, String> map = new HashMap<>();
                        SignDocumentAction sAction = (SignDocumentAction) action;

                        map.put("originalHash", DeviceHashCodec.encode(sAction.getDocumentData()));
                        map.put("signature", Base64.getEncoder().encodeToString(sAction.getSignature()));
                        list.add(map);
                    }
                }
                result.put("signatures", list);
            }
        } else {
            throw unknownParameter();
        }
    }


    /**
     * Creates an authentication session asking the user to sign the given hashes.
     *
     * @param restm The {@link RequestContext}
     * @param pConn The DB Connection
     * @throws SQLException, ServiceException
     */
    @Override
    protected void handleUpdate(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        //SBD Kennung
        final String sbdKennung = getRequestParam("sbdkennung");
        // The three required values are checked one after another, so the first missing one
        // produces the 400 error.
        if (sbdKennung == null) {
            throw new RestException("Mandatory parameter " + "'"
                    + "sbdkennung" + "'"
                    + " is not set.", 400);
        }

        final String description = getRequestParam("description");
        if (description == null) {
            throw new RestException("Mandatory parameter " + "'"
                    + "description" + "'"
                    + " is not set.", 400);
        }

        final String hashes = getRequestParam("hashesToSign");
        if (hashes == null) {
            throw new RestException("Mandatory parameter " + "'"
                    + "hashesToSign" + "'"
                    + " is not set.", 400);
        }
        final List<TwoFactorAuthAction> documents = new ArrayList<>();
        // Each entry of hashesToSign is decoded and wrapped as a SHA-256 sign action; the check
        // above read the parameter as a single value, while this loop reads it as a list.
        for (String hash : getStringList("hashesToSign")) {
            documents.add(new SignDocumentAction(DeviceHashCodec.decode(hash), "SHA-256"));
        }

        List<String[]> metaData = new ArrayList<>();
        // Every metadata entry needs both "label" and "text". A missing key is rejected with
        // status 400.
        List<Map<String, Object>> metaDataList = MapUtils.getMapList(getParameters(), "metadata");
        if (metaDataList != null) {
            // All entries are checked before any is converted, so the conversion below can call
            // toString on label and text without a null check.
            for (Map<String, Object> entry : metaDataList) {
                if (entry.get("label") == null || entry.get("text") == null) {
                    throw new RestException("Mandatory parameter " + "'"
                            + "metadata" + "'"
                            + " entry lacks label or text.", 400);
                }
            }
            // Each metadata map becomes a two-element array [label, text], e.g.
            // {"label":"Contract","text":"No. 7"} gives ["Contract", "No. 7"]; without metadata
            // the list stays empty.
            metaData = metaDataList.stream()
                    .map(stringObjectMap -> new String[]{stringObjectMap.get("label").toString(), stringObjectMap.get("text").toString()})
                    .collect(Collectors.toList());
        }

        final SecSignID usedID = loadSecSignId(sbdKennung, restm, pConn);

        boolean hasMobileDevices;
        AuthService authService = getAuthService();
        try {
            hasMobileDevices = authService.hasMobileDevices(usedID, pConn);
        } catch (EmailPatternException | DatabaseException e) {
            throw new RestException("Database error during hasMobileDevices call", 500, e);
        }
        // A user without a registered mobile device is refused with 404 before any email pattern
        // is loaded or any session is created.
        if (!hasMobileDevices) {
            throw new RestException("User is not eligible for this action, as there is no device registered to confirm the action", 404);
        }

        String subject;
        String body;
        IdProfileDao profileDao = new IdProfileDao(restm, getRequestContext());
        try {
            IdProfile profile = profileDao.getIdProfile(usedID.getUserIdId(), pConn);
            // The profile's language code is turned into an index that selects the language
            // variant of each pattern.
            int lang = LanguageDao.indexOfCode(profile.getLanguage());

            // The email group is the default one for pattern 72; pattern 71 supplies the subject
            // and pattern 72 the body, both decoded from UTF-8 bytes.
            Long eMailGroupId = DefaultEMailGroup.getDefaultEMailGroupId(Integer.valueOf(72), getOrgId());
            SignerTO emailPattern = EmailPatternUtils.loadPatternTo(71, eMailGroupId, lang, getOrgId());
            subject = new String(emailPattern.getSignature(), StandardCharsets.UTF_8);

            emailPattern = EmailPatternUtils.loadPatternTo(72, eMailGroupId, lang, getOrgId());
            body = new String(emailPattern.getSignature(), StandardCharsets.UTF_8);
        } catch (ServiceException | EmailPatternException e) {
            throw new RestException("Error during fetching of email patterns", e);
        }

        // The caller's description is appended to the body on a new line; for example, body
        // "Please sign." and description "Lease" give "Please sign.\nLease".
        AuthSessionRequest emailMessage = new AuthSessionRequest(subject, body + "\n" + description, metaData);

        // The session gets the decoded hashes as its actions, which the GET "Result" call later
        // reads back; the flags and the zero are passed unchanged.
        AuthSession aSession = createAuthSession(sbdKennung, "Signaturbasisdienst",
                AppUrls.getBaseUrlByOrgId(getOrgId()),
                "Signaturbasisdienst REST", "Signaturbasisdienst",
                false, true, false, emailMessage, 0, null, documents, pConn);

        result.put("authSession", aSession.getId());
    }

    @Override
    protected void handleDelete(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

}

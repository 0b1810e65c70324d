package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Onboarding REST handler: GET with "Status" reports onboarding state, POST with "Start" opens an
 * onboarding session. DELETE is refused.
 */
public class OnboardingHandler2 extends RestRequest implements OtpCapable {


    private static final Set<Integer> methodsGetPost = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGetPost;
    }


    /**
     * Returns the onboarding status of a SecSignID for the given UserID
     * <p>
     * Managed REST methods URL: /rest/hpp/v1/Onboarding/Status
     * Required data right ID: welroren.secsignid.rest.hpp.v1.Onboarding.status
     * Method via GET allowed.<br />
     *
     * @param serverRequestContext
     * @param conn      Current database connection
     *
     * @throws RestException
     */
    @Override
    protected void handleRequest(final RequestContext serverRequestContext, final Connection conn) throws RestException {

        // Determine what should be done out of the URL parameters

        // Check if only "Status" was fired
        if (this.hasUrlParams() && this.getParamCount() == 1) {

            // The action name is matched case-insensitively; exactly one URL parameter is
            // accepted.
            if (!this.getParamAt(0).equalsIgnoreCase("Status")) {
                throw new RestException("Parameters unknown", 400 /* bad request */);
            }

            // The status action will check if a mobile device is available for the given SecSignID

            if (!hasDataRight("welroren.secsignid.rest.hpp.v1.Onboarding.status")) {
                // A missing data right is answered with status 401 here.
                throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/"
                        + this.getSimpleClassName(), 401);
            }
            // userId is required; deviceId is optional and only narrows the success check.
            String extGuid = getRequestParam(new String[] { "userId" });
            String deviceId = getRequestParam(new String[] { "deviceId" });

            // check parameters
            if (extGuid == null || extGuid.isEmpty()) {
                throw new RestException("Parameter userId not set", 400 /* bad request */);
            }

            // Get the secsignID with extuserguid
            SecSignID secSignID = null;

            // Try to load the secsignID
            Logger.logSevere("Getting SecSign ID for extGUID " + extGuid);
            PasswordService userIDbl = new PasswordService(serverRequestContext, getRequestContext());
            try {
                // The lookup is limited to the caller's organisation. More than one match is an
                // error; none means pending sessions are checked instead.
                SecSignID[] existing = userIDbl.findByExtGuid(extGuid, this.getOrgId(), conn);
                if (existing != null && existing.length > 0) {
                    if (existing.length > 1) {
                        Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(existing)
                                + "' for GUID '" + extGuid + "'.");
                        throw new RestException("Found multiple existing SecSign IDs '" + Arrays.toString(existing)
                                + "' for GUID '" + extGuid + "'.",
                                500 /* internal server error */);
                    } else {
                        Logger.logSevere(
                                "Found existing SecSign ID '" + existing[0].getUserName() + "' for extGUID '" + extGuid + "'.");
                        secSignID = existing[0];
                    }
                } else {
                    Logger.logSevere("Didn't found existing SecSign ID for extGUID '" + extGuid + "'.");
                }

            } catch (Exception e) {
                // The RestException thrown above for multiple matches also lands here. It is
                // rewrapped as a 500 with this message.
                Logger.logError("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.");
                throw new RestException("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.",
                        500 /* internal server error */, e);
            }

            // Now we got the status of the request
            Logger.logSevere("Checking onboarding status for extGUID " + extGuid + " and deviceId " + deviceId);
            // Check if there is a mobile device available
            if (secSignID == null) {
                // SecSignID wasn't found. This can mean for us, that there is no SecSignID or there is an onboarding session pending
                Logger.logSevere("SecSign ID not created yet. Will check if there is any pending onboarding session");
                // Go through all pending sessions
                List<ServerSession> pendingSessions = SessionServer.getInstance().findSessionsByType(
                        12, this.getOrgId());
                // A null or empty list is answered with 404 right away.
                if (CollectionUtils.isEmpty(pendingSessions)) {
                    throw new RestException("No SecSign ID and no onboarding session found.", 404 /* not found */);
                }
                for (ServerSession ses : pendingSessions) {
                    // Only temp password sessions whose extGuid equals userId count. The first
                    // match reports "pending".
                    if (ses instanceof TempPasswordAppSession) {
                        TempPasswordAppSession tempPassSession = (TempPasswordAppSession) ses;
                        if (extGuid.equals(tempPassSession.getExtGuid())) {
                            Logger.logSevere("Found a temp password app onboarding session for SecSign ID username " + ses.getUserName()
                                    + " and extGUID " + extGuid);
                            this.result.put("status", "pending");
                            this.result.put("userId", extGuid);
                            // A missing deviceId is echoed back as an empty string.
                            this.result.put("deviceId", deviceId != null ? deviceId : "");
                            return;
                        }
                    }
                }
                throw new RestException("No SecSign ID and no onboarding session found.", 404 /* not found */);
            } 

            // Now we found a SecSign ID, but we need to check if it has a mobile device with the deviceId
            Logger.logSevere("Found a SecSign ID. Will check if deviceId matches.");
            // RestExceptions raised in this block pass through with their own status. Any other
            // failure becomes a 500.
            try {
                MobileDevice[] admitedDevices = getAuthService().getMobileDevices(secSignID, (Long) null, conn);

                // A null device array is a 500. An empty array gives 404 when a deviceId is given
                // and success when it is not.
                if (admitedDevices == null) {
                    Logger.logError("No MobileDevices for SecSign ID " + secSignID.getUserName());
                    throw new RestException("No MobileDevices for SecSign ID " + secSignID.getUserName(),
                            500 /* internal server error */);
                }

                if (deviceId != null && !deviceId.isEmpty()) {
                    // Now we have a list of mobile devices, so we need to check if one of them has the passed deviceId
                    for (MobileDevice device : admitedDevices) {
                        // deviceId is compared against the hex hash of the device identity bytes.
                        // The comparison is case-sensitive, so the client must send the same hex
                        // form HashUtils.toHex produces.
                        String devIDHash = HashUtils.toHex(HashUtils.hash(device.getIdentity().getBytes()));
                        if (devIDHash.equals(deviceId)) {
                            Logger.logSevere("Found a SecSign ID " + secSignID.getUserName() + " with deviceId " + deviceId);
                            this.result.put("status", "success");
                            this.result.put("userId", extGuid);
                            this.result.put("deviceId", deviceId);
                            return;
                        } else {
                            Logger.logSevere("Mobile Device with index " + device.getIndex() + " has deviceId " + devIDHash);
                        }
                    }
                    Logger.logError("No MobileDevices with deviceId " + deviceId
                            + " found for SecSign ID " + secSignID.getUserName());
                    throw new RestException("No MobileDevices with deviceId " + deviceId
                            + " found for SecSign ID " + secSignID.getUserName(), 404 /* not found */);
                }
                // Add the status and the userId to the result
                Logger.logSevere("Found a SecSign ID " + secSignID.getUserName() + " but no deviceId is given");
                // Without a deviceId, an existing SecSign ID for userId alone counts as success.
                this.result.put("status", "success");
                this.result.put("userId", extGuid);
                this.result.put("deviceId", "");
                return;
            } catch (RestException e) {
                // Rethrow the exception
                throw e;
            } catch (Exception e) {
                Logger.logError("Can't get MobileDevices for SecSign ID " + secSignID.getUserName());
                throw new RestException("Can't get mobile devices", 500 /* internal server error */, e);
            }

        } else {
            throw new RestException("Parameters unknown", 400 /* bad request */);
        }
    }


    /**
     * Enables secured onboarding of a new SecSignID for the given username.
     * An temporary app password is sent additionally to the QR code.
     * <p>
     * Managed REST methods URL: /rest/hpp/v1/Onboarding/Start
     * Required data right ID: welroren.secsignid.rest.hpp.v1.Onboarding.start
     * Method via POST allowed. 
     * 
     * Returns the safeAppCode, the qrCode (base64 encoded) and the userId.
     * The qrCode is an data encoded PNG image like: "data:image/png;base64,iVBORw0...."
     * <p>
     * Input value example:
     * <pre>
     * {
     *      "email":"&lt;email&gt;",
     *      "userId":"userGUID:123456",
     *      "callbackUrl":"&lt;callback URL&gt;"
     * }
     * </pre>
     * <p>
     * Return value example:
     * <pre>
     * {
     *      "safeAppCode":"19z5sm7ecx",
     *      "qrCode":"data:image/png;base64,iVBORw0....",
     *      "userId":"userGUID:123456"
     * }
     * </pre>
     * <p>
     *
     * @param serverRequestContext
     * @param conn      current database connection
     * 
     * @throws RestException
     */
    @Override
    protected void handleUpdate(RequestContext serverRequestContext, Connection conn) throws RestException {

        // Determine what should be done out of the URL parameters

        // Check if only "Start" was fired
        if (this.hasUrlParams() && this.getParamCount() == 1) {

            // The action name is matched case-insensitively; exactly one URL parameter is
            // accepted.
            if (!this.getParamAt(0).equalsIgnoreCase("Start")) {
                throw new RestException("Parameters unknown", 400 /* bad request */);
            }

            if (!hasDataRight("welroren.secsignid.rest.hpp.v1.Onboarding.start")) {
                throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/"
                        + this.getSimpleClassName(), 401);
            }
            // All three are required; an empty string counts as missing and gives 400.
            String email = getRequestParam(new String[] { "email" });
            String extGuid = getRequestParam(new String[] { "userId" });
            String callBackUrl = getRequestParam(new String[] { "callbackUrl" });

            // check parameter
            if (email == null || email.isEmpty() 
                    || extGuid == null || extGuid.isEmpty()
                    || callBackUrl == null || callBackUrl.isEmpty()) {
                throw new RestException("Parameter email, userId or callbackUrl not set. email=" + email
                        + " userId=" + extGuid + " callbackUrl=" + callBackUrl,
                        400 /* bad request */);
            }
            // We allow Email here also as a username, if the email is not yet
            // registered in the DB.
            email = sanitizeSecSignId(email);

            // check of email/uname already exists in SecSignID
            SecSignID secSignID = this.findSecSignId(email.toLowerCase(), false, serverRequestContext, conn);
            // The email was sanitized and the lookup used it in lower case. Any existing ID with
            // that name is a conflict (409).
            if (secSignID != null) { 
                throw new RestException("Email " + email + " is already registered",
                        409); // Conflict, because of already registered email
            }

            // Check if there is a user with the same extGuid already registered
            PasswordService userIDbl = new PasswordService(serverRequestContext, getRequestContext());
            try {
                // Any SecSign ID already bound to this userId in the organisation is a 409. The
                // catch below rethrows it unchanged.
                SecSignID[] existing = userIDbl.findByExtGuid(extGuid, this.getOrgId(), conn);
                if (existing != null && existing.length > 0) {
                    Logger.logError("Found existing SecSign ID '" + existing[0].getUserName() + "' for extGUID '" + extGuid + "'.");
                    throw new RestException("UserId " + extGuid + " is already registered for the SecSign ID " + existing[0].getUserName(),
                            409); // Conflict, because of already registered extGuid
                } 
            } catch (RestException e) {
                // Rethrow
                throw e;
            } catch (Exception e) {
                Logger.logError("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.");
                throw new RestException("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.",
                        500 /* internal server error */, e);
            }

            // check if sessions for the given email exist
            List<TempPasswordAppSession> tempPassSessions = SessionServer.getInstance().findSessionsOfType(email,
                    12, this.getOrgId(), TempPasswordAppSession.class);
            // Earlier onboarding sessions for this username are ended, so a repeated Start
            // replaces them.
            if (tempPassSessions != null) {
                for (TempPasswordAppSession tempPassSession : tempPassSessions) {
                    Logger.logWarning("Found a temp password app onboarding session for username " + email
                            + " extGUID " + tempPassSession.getExtGuid()
                            + " and callbackUrl " + tempPassSession.getCallbackUrl() + " created at " 
                            + new Date(tempPassSession.getCreatedTime())
                            + " with sessionId " + tempPassSession.getSessionIdShort()
                            + " and status " + tempPassSession.getStatusName()
                            + ". Will end it to create a new session.");
                    // End this session
                    tempPassSession.endSession();
                }
            }

            // Create a new session
            Logger.logSevere("Creating a new session with an temporary app password for userName "
                    + email + " extGUID " + extGuid
                    + " and callbackUrl " + callBackUrl);
            TempPasswordAppSession tempPasswordAppSession;
            // Any RestException from creating or filling the session is answered as a 500.
            try {
                // Type 12 is the type that the Status request searches for pending sessions.
                tempPasswordAppSession = (TempPasswordAppSession) openSession(
                        null,
                        email,
                        12,
                        false);

                // Now set the callback url
                tempPasswordAppSession.setCallbackUrl(callBackUrl);

                // Set the extGuid
                tempPasswordAppSession.setExtGuid(extGuid);

                this.result.put("safeAppCode", tempPasswordAppSession.getSafeAppCode());
                // The QR code is returned as a PNG data URL, ready to be used as an image source.
                this.result.put("qrCode", "data:image/png;base64," + tempPasswordAppSession.getQrCodeBase64());
                this.result.put("userId", extGuid);
                return;
            } catch (RestException e) {
                // Throw as internal server error 500
                throw new RestException("Can't create server session", 500 /* internal server error */, e);
            }

        } else {
            throw new RestException("Parameters unknown", 400 /* bad request */);
        }
    }


    @Override
    protected void handleDelete(RequestContext serverRequestContext, Connection conn) throws RestException {
        // Onboarding has no DELETE operation.
        throw methodNotAllowed();
    }

    /**
     * Changes a String to be a valid SecSign username.
     * "ß" is replaced with "ss".
     *
     * @param secsignId
     * @return the ID, where unsupported characters are removed
     */
    public static String sanitizeSecSignId(final String secsignId) {
        // Null stays null; an empty or fully stripped input gives an empty string.
        if (secsignId == null)
            return null;

        final String allowedCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.@";
        // Only a capacity hint; each 'ß' grows the result by one character.
        final StringBuilder sb = new StringBuilder(secsignId.length());
        boolean changed = false;
        for (int i = 0; i < secsignId.length(); i++) {
            if (secsignId.charAt(i) == 'ß') {
                sb.append("ss");
                changed = true;
            } else if (allowedCharacters.indexOf(secsignId.charAt(i)) != -1) {
                sb.append(secsignId.charAt(i));
            } else {
                changed = true;
            }
        }
        // Logged only when a character was replaced or dropped.
        if (changed) {
            Logger.logSevere("Removed not allowed chars in SecSignID '" + secsignId + "'. New ID is '" + sb + "'.");
        }
        return sb.toString();
    }
}

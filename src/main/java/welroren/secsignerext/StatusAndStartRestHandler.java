/*
 * Offers two REST operations on transactions keyed by an external user GUID. An update with path
 * parameter "Start" creates an auth session tagged with the transaction ID and callback URL, then
 * returns its challenge image and ID. A read with "Status" fetches that user's session result,
 * checks its tags against the given transaction ID, and reports pending, cancelled, success or
 * error. Both operations first require one matching path parameter, a data right and non-empty
 * request parameters, then resolve the GUID to exactly one ID record.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class StatusAndStartRestHandler extends RestRequest
    {
    public StatusAndStartRestHandler()
        {

        }

    private static final Set<Integer> requestAndUpdateMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestAndUpdateMethods;
        }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws RestException
        {
        // Exactly one path parameter is allowed, matched in any letter case. For example,
        // .../Status and .../status pass, while .../Status/x fails with 400.
        if (!hasUrlParams() || getParamCount() != 1)
            throw new RestException("Parameters unknown", 400);

        if (!getParamAt(0).equalsIgnoreCase("Status"))
            throw new RestException("Parameters unknown", 400);

        // The caller needs the status data right; the 401 message names the user of the current
        // server session.
        if (!hasDataRight("welroren.secsignid.rest.hpp.v1.Transaction.status"))
            {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getSimpleClassName(), HttpURLConnection.HTTP_UNAUTHORIZED);
            }

        String userId = getRequestParam("userId");
        String deviceId = getRequestParam("deviceId");
        String transactionId = getRequestParam("transactionId");

        // Null and empty values are both rejected with 400, but whitespace-only values pass.
        if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty() || transactionId == null || transactionId.isEmpty())
            {
            throw new RestException("Parameter userId, deviceId or transactionId not set. userId=" + userId + " deviceId=" + deviceId + " transactionId=" + transactionId, HttpURLConnection.HTTP_BAD_REQUEST);
            }

        PasswordService secSignIdBl = new PasswordService(context, getRequestContext());
        SecSignID secsignId;
        try
            {
            // The GUID must map to exactly one record: none gives 404, and several give 500
            // listing them all.
            SecSignID[] secsignIds = secSignIdBl.findByExtGuid(userId, getOrgId3(), conn);
            if (secsignIds == null || secsignIds.length <= 0)
                {
                Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
                throw new RestException("UserId " + userId + " is not registered", HttpURLConnection.HTTP_NOT_FOUND);
                }
            else if (secsignIds.length > 1)
                {
                Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(secsignIds) + "' for GUID '" + userId + "'.");
                throw new RestException("Found multiple existing SecSign IDs '" + Arrays.toString(secsignIds) + "' for GUID '" + userId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            else
                {
                Logger.logSevere("Found existing SecSign ID '" + secsignIds[0].getUserName() + "' for extGUID '" + userId + "'.");
                secsignId = secsignIds[0];
                }
            }
        catch (RestException restexc)
            {
            // Rethrown unchanged so the generic catch below does not turn the 404 or 500 above
            // into a different error.
            throw restexc;
            }
        catch (Exception exc)
            {
            Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
            // Any other lookup failure becomes a 500 with the cause attached.
            throw new RestException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
            }

        Logger.logSevere("Checking state of authentication session for SecSignID '" + secsignId.getUserName() + "', extGUID " + userId + ", deviceId '" + deviceId + "' and transactionId '" + transactionId + "'");
        // Written before the state lookup, so even an error status still echoes the three request
        // values.
        result.put("userId", userId);
        result.put("deviceId", deviceId);
        result.put("transactionId", transactionId);

        try
            {
            AuthSessionResult sessionResult = getAuthService().fetchSessionResult(secsignId.getUserName(), getOrgId3(), conn);
            // A missing result is reported as status "error" in a normal response, not as an
            // exception.
            if (sessionResult == null || sessionResult.getAuthSession() == null)
                {
                Logger.logError("No Auth Session found for SecSign ID");
                result.put("status", "error");
                return;
                }

            AuthSession au = sessionResult.getAuthSession();
            // The session must carry exactly the four tags that Start writes, with the
            // transaction-ID key first and the requested ID second. For example, tags [key, T1,
            // callbackKey, url] match transactionId T1 but not T2.
            if (au.getInfoTags() == null || au.getInfoTags().size() != 4
                    || !(au.getInfoTags().get(0).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId"))
                    || !(au.getInfoTags().get(1).equals(transactionId)))
                {
                // Joins all tags only for the log message. For example, tags [a, b] give "a, b, ";
                // with no tag list the value stays null.
                String residingTransactionId = null;
                if (au.getInfoTags() != null)
                    {
                    residingTransactionId = "";
                    for (String attrs : au.getInfoTags())
                        {
                        residingTransactionId = residingTransactionId + attrs + ", ";
                        }
                    }
                Logger.logError("The transactionId in the auth session is not equal to the transactionId given in the REST request. REST-transactionId=" + transactionId + " AuthSession-transactionId=" + residingTransactionId);
                result.put("status", "error");
                return;
                }

            // Check the state of the authsession.
            int sessionState = getAuthService().fetchStateForOrg(au.getId(), getOrgId3()).getState();
            // States 1 and 7 count as pending, 4 as cancelled and 3 as success. Any other value, 0
            // included, falls to error, so a new pending state needs its own case here.
            switch (sessionState)
                {
                case 1:
                case 7:
                    Logger.logSevere("Transaction status: pending (authSessionState=" + sessionState + ")");
                    result.put("status", "pending");
                    break;
                case 4:
                    Logger.logSevere("Transaction status: cancelled");
                    result.put("status", "cancelled");
                    break;
                case 3:
                    Logger.logSevere("Transaction status: success");
                    result.put("status", "success");
                    break;
                default:
                    Logger.logSevere("Transaction status: error (authSessionState=" + sessionState + ")");
                    result.put("status", "error");
                }

            return;
            }
        catch (Exception e)
            {
            // Any failure in the result lookup, tag check or state fetch becomes a 500; the early
            // returns above are not affected.
            Logger.logWarning("Could not get the state of authentication session: " + e.getMessage());
            throw new RestException("Could not get the state of authentication session", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
        }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException
        {
        // Same checks as the status read, but the path parameter must be Start and the start data
        // right is needed.
        if (!hasUrlParams() || getParamCount() != 1)
            throw new RestException("Parameters unknown", 400);

        if (!getParamAt(0).equalsIgnoreCase("Start"))
            throw new RestException("Parameters unknown", 400);

        if (!hasDataRight("welroren.secsignid.rest.hpp.v1.Transaction.start"))
            {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getSimpleClassName(), HttpURLConnection.HTTP_UNAUTHORIZED);
            }

        String userId = getRequestParam("userId");
        String deviceId = getRequestParam("deviceId");
        String transactionId = getRequestParam("transactionId");
        String callbackUrl = getRequestParam("callbackUrl");

        // callbackUrl is required too; all four values are checked only for null and empty.
        if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty() || transactionId == null || transactionId.isEmpty() || callbackUrl == null || callbackUrl.isEmpty())
            {
            throw new RestException("Parameter userId, deviceId, callbackUrl or transactionId not set. userId=" + userId + " deviceId=" + deviceId + " transactionId=" + transactionId + " callbackUrl=" + callbackUrl, HttpURLConnection.HTTP_BAD_REQUEST);
            }

        PasswordService secSignIdBl = new PasswordService(context, getRequestContext());
        SecSignID secsignId;
        try
            {
            // Same lookup rules as the status read: no record gives 404, and more than one gives
            // 500.
            SecSignID[] secsignIds = secSignIdBl.findByExtGuid(userId, getOrgId3(), conn);
            if (secsignIds == null || secsignIds.length <= 0)
                {
                Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
                throw new RestException("UserId " + userId + " is not registered", HttpURLConnection.HTTP_NOT_FOUND);
                }
            else if (secsignIds.length > 1)
                {
                Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(secsignIds) + "' for GUID '" + userId + "'.");
                throw new RestException("Found multiple existing SecSign IDs '" + Arrays.toString(secsignIds) + "' for GUID '" + userId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            else
                {
                Logger.logSevere("Found existing SecSign ID '" + secsignIds[0].getUserName() + "' for extGUID '" + userId + "'.");
                secsignId = secsignIds[0];
                }
            }
        catch (RestException restexc)
            {
            throw restexc;
            }
        catch (Exception exc)
            {
            Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
            throw new RestException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
            }

        // The service address for the new session is the org's base URL.
        String guiServerUri = AppUrls.getBaseUrlByOrgId(getOrgId3());

        Logger.logSevere("Creating an authentication session for SecSignID '" + secsignId.getUserName() + "', extGUID " + userId + ", deviceId '" + deviceId + "', callbackUrl '" + callbackUrl + "' and transactionId '" + transactionId + "'");
        // Tags are stored as key/value pairs in a fixed order. The status read depends on the
        // transaction-ID key at index 0, the ID at index 1 and a total of four entries, so this
        // order must stay in step with it.
        List<String> attrs = new ArrayList<String>(2);
        attrs.add("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId");
        attrs.add(transactionId);
        attrs.add("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL");
        attrs.add(callbackUrl);

        try
            {
            // Created with initial state 0, no device request text and no keep-alive. Unlike the
            // login handler's flow, the session is not bound to any server session.
            AuthSession au = createAuthSession(secsignId.getUserName(), "SecSign ID Server", guiServerUri,
                    "SecSign ID REST", "SecSign ID Server", true, true, false, null, 0, attrs, null, conn);

            // The challenge image bytes are Base64-encoded and the ID is turned into a string, so
            // both go out as text.
            result.put("challengeImage", Base64Codec.encode(au.getChallengeImage()));
            result.put("authSessionId", String.valueOf(au.getId()));
            result.put("userId", userId);
            result.put("deviceId", deviceId);
            result.put("transactionId", transactionId);
            }
        catch (RestException exc)
            {
            // Any creation failure is reported as 500 with the cause attached, whatever status it
            // first carried.
            throw new RestException("Failed to create a log-in session for SecSign ID='" + secsignId.getUserName() + "'", HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
            }
        }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException
        {
        throw methodNotAllowed();
        }

    }

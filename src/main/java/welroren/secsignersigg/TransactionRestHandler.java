/*
 * Exposes two transaction operations for a caller identified by an external GUID. A POST to Start
 * creates an authentication session for that user, and a GET to Status reports that session's
 * state as pending, success, cancelled or error. Both first check the single path segment, a
 * permission and the required parameters, then look up exactly one SecSign ID for userId. Start
 * stores the transaction ID and the callback URL as four pad lines in the new auth session. Status
 * reports the state only when the user's auth session carries the same transaction ID. Cancel
 * requests are refused.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;

public class TransactionRestHandler extends RestRequestHandler
{
    /**
     * Uses the base class's read/update set; cancel is still refused by doCancel.
     */
    @Override
    protected Set<Integer> getValidStates()
    {
        return READ_UPDATE_METHODS;
    }

    /**
     * Example: with userId u, deviceId d and transactionId t, u is resolved to one SecSign ID and
     * its auth session is found. If that session's second pad line is t, its state is mapped to a
     * status. A missing session or a different transaction ID gives status error without throwing.
     */
    @Override
    protected void handleGet(RequestContext ctx, Connection conn) throws RestException
    {
        // Check for valid parameter and values here and process the request

        if (!hasPath())
        {
            throw new RestException("Parameters unknown", 400);
        }

        // Exactly one segment is accepted, matched case-insensitively below, so "status" passes
        // but "Status/x" gives 400.
        if (getPathSegmentCount() != 1)
        {
            throw new RestException("Parameters unknown", 400);
        }

        if (!getPathSegment(0).equalsIgnoreCase("Status"))
        {
            throw new RestException("Parameters unknown", 400);
        }

        // A missing permission is answered with 401, and the message names the session's user.
        if (!hasPermission("welroren.secsignid.rest.hpp.v1.Transaction.status"))
        {
            throw new RestException(
                    "User '" + userSession.getUserName()
                            + "' is not allowed to call REST request /rest/hpp/v1/" + getRequestPath(),
                    401);
        }

        // Parameters
        String paramExtGuid = getParameter(new String[] {"userId"});
        String paramDeviceId = getParameter(new String[] {"deviceId"});
        String paramTransactionId = getParameter(new String[] {"transactionId"});

        String existingSecSignIdString;

        // Each parameter must be present and non-empty; the message echoes all three, with missing
        // ones shown as null.
        if (paramExtGuid == null || paramExtGuid.isEmpty() ||
                paramDeviceId == null || paramDeviceId.isEmpty() ||
                paramTransactionId == null || paramTransactionId.isEmpty())
        {
            throw new RestException("Parameter userId, deviceId or transactionId not set. " +
                    "userId=" + paramExtGuid + " deviceId=" + paramDeviceId + " transactionId=" + paramTransactionId,
                    400);
        }

        // **********************************************************************
        // Look up SecSign ID for the provided external GUID.
        // **********************************************************************

        SecSignID existingSecSignID;
        try
        {
            // Look up SecSign ID(s) for the provided external GUID
            SecSignIdLookup secSignIdLookup = new SecSignIdLookup(ctx, getLookupConfig());
            SecSignID[] existingSecSignIds = secSignIdLookup.findByExternalGuid(paramExtGuid, getServiceInfo(), conn);

            // Zero matches give 404 and more than one give 500; only a single match is used.
            if (existingSecSignIds == null || existingSecSignIds.length <= 0)
            {
                Logger.error("Didn't found existing SecSign ID for extGUID '" + paramExtGuid + "'.");
                throw new RestException("UserId " + paramExtGuid + " is not registered", 404);
            }
            else if (existingSecSignIds.length > 1)
            {
                Logger.error("Found multiple existing SecSign IDs '" + Arrays.toString(existingSecSignIds)
                        + "' for GUID '" + paramExtGuid + "'.");
                throw new RestException(
                        "Found multiple existing SecSign IDs '" + Arrays.toString(existingSecSignIds)
                                + "' for GUID '" + paramExtGuid + "'.", 500);
            }
            else
            {
                Logger.info("Found existing SecSign ID '" + existingSecSignIds[0].getSecSignId() + "' for extGUID '"
                        + paramExtGuid + "'.");
                existingSecSignID = existingSecSignIds[0];
            }
            existingSecSignIdString = existingSecSignID.getSecSignId();
        }
        catch (RestException e)
        {
            // Rethrown unchanged so the 404 and 500 above are not rewrapped by the generic handler
            // below.
            throw e;
        }
        catch (Exception e)
        {
            Logger.error("Could not look up the existing SecSign ID for extGUID '" + paramExtGuid + "'.");
            // Any other lookup failure, including one from the SecSignIdLookup constructor,
            // becomes 500 with the cause attached.
            throw new RestException("Could not look up the existing SecSign ID for extGUID '" + paramExtGuid + "'.",
                    500, e);
        }

        Logger.info("Checking state of authentication session for SecSignID '" + existingSecSignIdString + "', extGUID "
                + paramExtGuid + ", deviceId '" + paramDeviceId + "' and transactionId '" + paramTransactionId + "'");

        // These are echoed before the state check, so they are also in the response when the
        // status ends as error.
        responseData.put("userId", paramExtGuid);
        responseData.put("deviceId", paramDeviceId);
        responseData.put("transactionId", paramTransactionId);

        try
        {
            // Check state of auth session
            AuthSessionResult res =
                    getAuthSessionService().findForSecSignId(existingSecSignIdString, getServiceInfo(), conn);

            AuthSession session;
            // session is assigned inside the condition; a null result, or a result without an auth
            // session, gives status error and returns normally.
            if (res == null || (session = res.getAuthSession()) == null)
            {
                Logger.error("No Auth Session found for SecSign ID");
                responseData.put("status", "error");
                return;
            }

            // The auth session must carry the transaction ID given in the request
            if (session.getPadLines() == null || session.getPadLines().size() != 4 ||
                    !session.getPadLines().get(0).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId") ||
                    !session.getPadLines().get(1).equals(paramTransactionId))
            {
                // Pad lines are joined only for the log: [a, b] becomes "a, b, ", and a session
                // with no pad lines is logged as null.
                String transactionIdInDb = null;
                if (session.getPadLines() != null)
                {
                    transactionIdInDb = "";
                    for (String pad : session.getPadLines())
                    {
                        transactionIdInDb += pad + ", ";
                    }
                }

                Logger.error("The transactionId in the auth session is not equal to the transactionId given in the REST request. " +
                        "REST-transactionId=" + paramTransactionId + " AuthSession-transactionId=" + transactionIdInDb);
                responseData.put("status", "error");
                return;
            }

            // Get auth session state
            int state = getAuthSessionService().getState(session.getId(), getServiceInfo()).getState();
            // States 1 and 7 map to pending, 3 to success, 4 to cancelled, and every other value
            // to error.
            switch (state)
            {
                case 1:
                case 7:
                    Logger.info("Transaction status: pending (authSessionState=" + state + ")");
                    responseData.put("status", "pending");
                    break;
                case 3:
                    Logger.info("Transaction status: success");
                    responseData.put("status", "success");
                    break;
                case 4:
                    Logger.info("Transaction status: cancelled");
                    responseData.put("status", "cancelled");
                    break;
                default:
                    Logger.info("Transaction status: error (authSessionState=" + state + ")");
                    responseData.put("status", "error");
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions from the lookup or the state query become 500; the early returns above
            // give status error instead.
            Logger.warn("Could not get the state of authentication session: " + e.getMessage());
            throw new RestException(
                    "Could not get the state of authentication session",
                    500, e);
        }
    }

    /**
     * Runs the same checks and lookup as handleGet, but for Start and with callbackUrl also
     * required. On success the response carries the challenge image, the new auth session ID and
     * the three request values.
     */
    @Override
    protected void handlePost(RequestContext ctx, Connection conn)
            throws RestException
    {
        // Check for valid parameter and values here and process the request

        if (!hasPath())
        {
            throw new RestException("Parameters unknown", 400);
        }

        if (getPathSegmentCount() != 1)
        {
            throw new RestException("Parameters unknown", 400);
        }

        if (!getPathSegment(0).equalsIgnoreCase("Start"))
        {
            throw new RestException("Parameters unknown", 400);
        }

        if (!hasPermission("welroren.secsignid.rest.hpp.v1.Transaction.start"))
        {
            throw new RestException(
                    "User '" + userSession.getUserName()
                            + "' is not allowed to call REST request /rest/hpp/v1/" + getRequestPath(),
                    401);
        }

        // Parameters
        String paramExtGuid = getParameter(new String[] {"userId"});
        String paramDeviceId = getParameter(new String[] {"deviceId"});
        String paramTransactionId = getParameter(new String[] {"transactionId"});
        String paramCallbackUrl = getParameter(new String[] {"callbackUrl"});

        String existingSecSignIdString;

        // All four parameters must be non-empty, callbackUrl included; otherwise the answer is
        // 400.
        if (paramExtGuid == null || paramExtGuid.isEmpty() ||
                paramDeviceId == null || paramDeviceId.isEmpty() ||
                paramTransactionId == null || paramTransactionId.isEmpty() ||
                paramCallbackUrl == null || paramCallbackUrl.isEmpty())
        {
            throw new RestException("Parameter userId, deviceId, callbackUrl or transactionId not set. " +
                    "userId=" + paramExtGuid + " deviceId=" + paramDeviceId + " transactionId=" + paramTransactionId +
                    " callbackUrl=" + paramCallbackUrl, 400);
        }

        // **********************************************************************
        // Look up SecSign ID for the provided external GUID.
        // **********************************************************************

        SecSignID existingSecSignID;
        try
        {
            // Look up SecSign ID(s) for the provided external GUID
            SecSignIdLookup secSignIdLookup = new SecSignIdLookup(ctx, getLookupConfig());
            SecSignID[] existingSecSignIds = secSignIdLookup.findByExternalGuid(paramExtGuid, getServiceInfo(), conn);

            // Same outcomes as in handleGet: no match gives 404 and several matches give 500.
            if (existingSecSignIds == null || existingSecSignIds.length <= 0)
            {
                // Didn't found existing SecSign ID for the given extGuid
                Logger.error("Didn't found existing SecSign ID for extGUID '" + paramExtGuid + "'.");
                throw new RestException("UserId " + paramExtGuid + " is not registered", 404);
            }
            else if (existingSecSignIds.length > 1)
            {
                // Found more than one SecSignID for the given extGuid
                Logger.error("Found multiple existing SecSign IDs '" + Arrays.toString(existingSecSignIds)
                        + "' for GUID '" + paramExtGuid + "'.");
                throw new RestException(
                        "Found multiple existing SecSign IDs '" + Arrays.toString(existingSecSignIds)
                                + "' for GUID '" + paramExtGuid + "'.", 500);
            }
            else
            {
                Logger.info("Found existing SecSign ID '" + existingSecSignIds[0].getSecSignId() + "' for extGUID '"
                        + paramExtGuid + "'.");
                existingSecSignID = existingSecSignIds[0];
            }
            // Only the ID string is kept, for the session creation below.
            existingSecSignIdString = existingSecSignID.getSecSignId();
        }
        catch (RestException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            Logger.error("Could not look up the existing SecSign ID for extGUID '" + paramExtGuid + "'.");
            throw new RestException("Could not look up the existing SecSign ID for extGUID '" + paramExtGuid + "'.",
                    500, e);
        }

        // Create authentication session

        String deviceName = "SecSign ID REST";
        String serviceAddress = "SecSign ID Server";
        // Generated on each request from the service info and passed as the third argument of
        // createAuthSession.
        String tokenHMACSecret = TokenGenerator.generate(getServiceInfo());


        Logger.info("Creating an authentication session for SecSignID '" + existingSecSignIdString + "', extGUID "
                + paramExtGuid + ", deviceId '" + paramDeviceId + "', callbackUrl '" + paramCallbackUrl + "' and transactionId '" + paramTransactionId + "'");

        // Add transaction ID to AuthSession so that its transaction status can be polled
        List<String> padLines = new ArrayList<>(2);
        // Position matters: handleGet requires exactly four pad lines, with this marker at index 0
        // and the transaction ID at index 1, so reordering these lines or adding more makes Status
        // report error.
        padLines.add("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId");
        padLines.add(paramTransactionId);

        // Add callback URL to AuthSession
        padLines.add("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL");
        padLines.add(paramCallbackUrl);

        try
        {
            // In these positions TwoFactorLoginHandler.startAuthSession passes loginNotEnroll,
            // requireConfirmation, suppressPrompt, the onboarding info, refAuthSessionId and the
            // partner data. Here that means a login with confirmation, the prompt not suppressed,
            // no onboarding info, no referenced session and the pad lines as partner data.
            AuthSession session = createAuthSession(
                    existingSecSignIdString,
                    serviceAddress,
                    tokenHMACSecret,
                    deviceName,
                    "SecSign ID Server",
                    true,
                    true,
                    false,
                    null,
                    0,
                    padLines,
                    null,
                    conn);

            // The challenge image is encoded by ImageEncoder, and the auth session ID is sent as a
            // string.
            responseData.put("challengeImage", ImageEncoder.encode(session.getChallengeImage()));
            responseData.put("authSessionId", String.valueOf(session.getId()));
            responseData.put("userId", paramExtGuid);
            responseData.put("deviceId", paramDeviceId);
            responseData.put("transactionId", paramTransactionId);
        }
        catch (RestException e)
        {
            // Only RestException is wrapped into this 500. Any other exception from
            // createAuthSession propagates unchanged.
            throw new RestException("Failed to create a log-in session for SecSign ID='" + existingSecSignIdString + "'",
                    500, e);
        }
    }

    /**
     * Cancelling a transaction through this endpoint is not supported.
     */
    @Override
    protected void doCancel(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }
}

/*
 * Runs transaction release authentication as a REST resource. A request without URL parameters
 * starts a release session, a request with one numeric parameter reads that session's state, a
 * DELETE with one parameter cancels it, and any other count fails with the wrong-parameter-count
 * error. Each path first checks its own data right and answers 403 without it. Starting resolves
 * one SecSignID from exactly one of four request parameters and opens the common session through
 * the base class. It then attaches the inherited transactionInfo and a title to an auth session of
 * type 8, while state and cancel fetch the session by id, type 8 and org id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * Transaction release session handling.
 */
public class TransactionReleaseHandler extends AbstractAuthHandler {

    @Override
    protected void handleRequest(RequestContext request, Connection con) throws ServiceException, RestException {
        if (getParamCount() < 1) {
            result = startSession(request, con);
        } else if (getParamCount() == 1) {
            // The parameter is parsed with Long.parseLong, so a non-numeric value ends in
            // NumberFormatException rather than a RestException from this class.
            result = getReleaseState(Long.parseLong(getParamAt(0)), request, con);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext request, Connection con) throws ServiceException, RestException {
        if (getParamCount() == 1) {
            result = cancelRelease(Long.parseLong(getParamAt(0)), request, con);
        } else {
            throw wrongParameterCount();
        }
    }

    private final Map<String, Object> startSession(RequestContext request, Connection con) throws RestException {
        // Runs before any parameter is read, so a caller without the start right gets 403 even
        // when the parameters are wrong as well.
        if (!hasDataRight("welroren.secsignid.rest.v2.TransactionRelease.startTransactionRelease")) {

            throw new RestException(
                "User '"
                    + serverSession.getUserName()
                    + "' is not allowed to start transaction release authentication for a secsign id.",
                403
            );
        }
        String secSignId = getRequestParam(new String[]{"secsignid"});
        String username = getRequestParam(new String[]{"username"});
        String guid = getRequestParam(new String[]{"guid"});
        String personId = getRequestParam(new String[]{"personid"});

        // Counts how many of the four identifying parameters are present, and exactly one is
        // allowed. For example, secsignid and guid both set give 2 and a 400 that echoes all four
        // values, while none set gives 0 and the other 400.
        int count =
            (secSignId != null ? 1 : 0) + (username != null ? 1 : 0) + (guid != null ? 1 : 0) + (personId != null ? 1 : 0);
        if (count == 0) {
            throw new RestException(
                "Cannot request an authentication session. None of the username parameters is set.",
                400
            );
        } else if (count != 1) {
            throw new RestException(
                "Cannot request an authentication session. More than one username parameters is specified: secsignid="
                    + secSignId
                    + ", username="
                    + username
                    + ", extguid="
                    + guid
                    + ", extpersonid="
                    + personId,
                400
            );
        }

        // A given secsignid is used as is. Only the username, guid or person id forms are mapped
        // to a SecSignID here, each lookup restricted to the caller's org id.
        if (secSignId == null) {
            try {
                PasswordService passwordService = new PasswordService(request, getAppContext());
                UserStatusService userStatusDao = new UserStatusService(request, getAppContext());

                if (username != null) {
                    // A null array means no match. Several matches are narrowed by
                    // findActiveSecSignId, and the request fails when that yields no single ID.
                    SecSignID[] secsignidArray = passwordService.findByExtUserName(username, getOrgId(), con);
                    if (secsignidArray == null) {
                        throw new RestException(
                            "Cannot request an authentication session for transaction release. No SecSignID found for extern username '"
                                + username
                                + "'.",
                            400
                        );
                    } else if (secsignidArray.length != 1) {
                        SecSignID singleId = userStatusDao.findActiveSecSignId(secsignidArray, con);
                        if (singleId == null) {
                            throw new RestException(
                                "Cannot request an authentication session for transaction release. Found "
                                    + secsignidArray.length
                                    + " SecSignID users for extern username '"
                                    + username
                                    + "'.",
                                400
                            );
                        }
                        secSignId = singleId.getUserName();
                    } else {
                        // A single match is taken directly, without the active-status narrowing
                        // that several matches go through.
                        secSignId = secsignidArray[0].getUserName();
                    }
                } else if (guid != null) {
                    // Same resolution as for the external username, keyed by the external guid.
                    SecSignID[] secsignidArray = passwordService.findByExtGuid(guid, getOrgId(), con);
                    if (secsignidArray == null) {
                        throw new RestException(
                            "Cannot request an authentication session for transaction release. No SecSignID found for extern guid '"
                                + guid
                                + "'.",
                            400
                        );
                    } else if (secsignidArray.length != 1) {
                        SecSignID singleId = userStatusDao.findActiveSecSignId(secsignidArray, con);
                        if (singleId == null) {
                            throw new RestException(
                                "Cannot request an authentication session for transaction release. Found "
                                    + secsignidArray.length
                                    + " SecSignID users for extern guid '"
                                    + guid
                                    + "'.",
                                400
                            );
                        }
                        secSignId = singleId.getUserName();
                    } else {
                        secSignId = secsignidArray[0].getUserName();
                    }
                } else if (personId != null) {
                    // Same resolution again, keyed by the external person id.
                    SecSignID[] secsignidArray = passwordService.findByExtPersonId(personId, getOrgId(), con);
                    if (secsignidArray == null) {
                        throw new RestException(
                            "Cannot request an authentication session for transaction release. No SecSignID found for extern person id '"
                                + personId
                                + "'.",
                            400
                        );
                    } else if (secsignidArray.length != 1) {
                        SecSignID singleId = userStatusDao.findActiveSecSignId(secsignidArray, con);
                        if (singleId == null) {
                            throw new RestException(
                                "Cannot request an authentication session for transaction release. Found "
                                    + secsignidArray.length
                                    + " SecSignID users for extern person id '"
                                    + personId
                                    + "'.",
                                400
                            );
                        }
                        secSignId = singleId.getUserName();
                    } else {
                        secSignId = secsignidArray[0].getUserName();
                    }
                }
            } catch (Exception e) {
                // Catches everything raised during the lookup, including the RestExceptions thrown
                // above, so every resolution failure leaves as a 400 whose message is this prefix
                // followed by the inner message.
                throw new RestException(
                    "Cannot request an authentication session for transaction release: " + e.getMessage(),
                    400,
                    e
                );
            }
        }

        // common setup of a session
        Map<String, Object> result = super.startSessionFor(secSignId, request, con);

        // init details of transaction release
        if (transactionInfo != null) {
            // transactionInfo is inherited state read after startSessionFor. When it is present, a
            // type 8 auth session is opened for the resolved ID, given the transaction info, and
            // then titled from the transactiontitle request parameter.
            AuthSessionData s =
                (AuthSessionData)openAuthSession(null, secSignId, 8, false);
            s.setTransactionInfo(transactionInfo);
            applyTransactionTitle(getRequestParam(new String[]{"transactiontitle"}), s, request, con);
        } else if (result.get("exception") == null) {
            // Without transaction info the request fails with 500 only when the session result
            // holds no exception entry; a result that already reports an exception goes back to
            // the caller unchanged.
            throw new RestException(
                "Could not create an authentication session for transaction",
                500
            );
        }
        return result;
    }

    private final Map<String, Object> getReleaseState(long sessionId, RequestContext request, Connection con)
        throws RestException, ServiceException {
        // The state right is checked before the session is looked up, so an unauthorized caller
        // learns nothing about the session id.
        if (!hasDataRight("welroren.secsignid.rest.v2.TransactionRelease.getTransactionReleaseState")) {
            throw new RestException(
                "User '"
                    + serverSession.getUserName()
                    + "' is not allowed to get state of transaction release for a secsign id.",
                403
            );
        }
        // The session is fetched by id with type 8 and the caller's org id, and the base class
        // builds the state map from it.
        return super.getSessionState(sessionId, getSessionManager().getSession(sessionId, 8, getOrgId()), request, con);
    }

    private final Map<String, Object> cancelRelease(long sessionId, RequestContext request, Connection con)
        throws RestException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v2.TransactionRelease.cancelTransactionRelease")) {
            throw new RestException(
                "User '"
                    + serverSession.getUserName()
                    + "' is not allowed to cancel transaction release authentication for a secsign id.",
                403
            );
        }

        // Cancels through the same lookup used for the state query, so both paths address a
        // session by id, type 8 and org id.
        return cancelAuthSession(sessionId, getSessionManager().getSession(sessionId, 8, getOrgId()), request, con);
    }

}

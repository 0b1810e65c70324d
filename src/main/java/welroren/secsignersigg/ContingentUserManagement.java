/*
 * Serves a manager's view of the users assigned to a user contingent and lets that manager confirm
 * or remove them. Each handler first requires that the session, its SecSign ID, its user id and
 * that id's inner id are non-null. It then builds its DAOs from the passed and the request context
 * and resolves user names with findSecSignIdInOrg. The read handler stores the contingent's
 * confirmations in result, which getEmptyHtml renders later. Confirming writes the assignment flag
 * and then runs a UserOrgKey action for each user, while removal deletes exactly one assignment
 * row per user.
 */
package welroren.secsignersigg;

import welroren.secsignerext.ServiceException;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.DatabaseException;
import welroren.secsignerext.ActionRunner;
import welroren.secsignerext.RestRequest;
import welroren.secsignerext.UserContingentDao;
import welroren.secsignerext.UsrCntngntAssignDao;

/**
 * REST handler for the users of a user contingent. GET lists them, POST confirms invited users and
 * DELETE removes users. Requests are only accepted in the states in allowedMethods.
 */
public class ContingentUserManagement extends RestRequest {

    /**
     * Every HTTP method is let through here; each handler enforces its own checks on the session
     * and the parameters.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALL_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection psdCon) throws SQLException, ServiceException, RestException {
        // A failing check throws NullPointerException with its message before any database work
        // starts.
        Objects.requireNonNull(serverSession, "Session is null.");
        Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

        // Only used by the fallback below, when the named user manages no contingent.
        final SecSignID oid = serverSession.getSecSignId();
        final UserContingentDao ctnService = new UserContingentDao(ctx, getRequestContext());
        final UsrCntngntAssignDao as = new UsrCntngntAssignDao(ctx, getRequestContext());

        Long userContingentId;
        // Callers holding this data right who give at least one URL parameter may pick a
        // contingent of their org. Everyone else gets the contingent they manage themselves.
        if (hasDataRight("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers")
                && getParamCount() > 0
                && getParamCount() >= 1) {
            try {
                // A numeric parameter is taken as the contingent id itself, so "42" gives id 42.
                // Anything else lands in the catch and is treated as a user name.
                userContingentId = Long.valueOf(getParamAt(0));
            } catch (NumberFormatException e) {
                Logger.debug("UrlParam '" + getParamAt(0)
                        + "' is not a UserContingent Id but maybe a username");
                // The name is resolved inside the caller's org, and the contingent that this user
                // manages is looked up.
                final SecSignID managerId = findSecSignIdInOrg(getParamAt(0), true, ctx, psdCon);
                final UserContingent c = ctnService.findByUser(managerId, psdCon);
                if (c != null) {
                    userContingentId = c.getId();
                } else {
                    // fall back to the contingent the logged in user is assigned to
                    final UsrCntngntAssign uca = as.getAssignByUserId(oid.getUserIdId(), psdCon);
                    // If the logged in user is assigned to no contingent either, the request ends
                    // with 403 and keeps the parse error as its cause.
                    if (uca == null) {
                        throw new RestException("No user contingent found to show users for", 403, e);
                    }
                    userContingentId = uca.getUserContingentId();
                }
            }
            // Ids given as numbers and ids found by name both pass this check, so an id from
            // another org is refused with 403 instead of being listed.
            final UserContingent c = ctnService.findById(userContingentId, psdCon);
            if (!c.getOrgId().equals(serverSession.getSecSignId().getOrgId())) {
                throw new RestException("OrgId doesn't match", 403);
            }
            // Stored in result for getEmptyHtml.
            result = as.getConfirmationsByContingent(userContingentId, psdCon);
        } else {
            // Without the right or without parameters, only the contingent the caller manages can
            // be listed; if there is none, the caller gets 403.
            final UserContingent c = ctnService.findByUser(serverSession.getSecSignId(), psdCon);
            if (c != null) {
                result = as.getConfirmationsByContingent(c.getId(), psdCon);
            } else {
                throw new RestException("No user contingent found to show users for", 403);
            }
        }
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection psdCon) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(serverSession, "Session is null.");
        Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

        final SecSignID oid = serverSession.getSecSignId();
        final UserContingentDao ctnService = new UserContingentDao(ctx, getRequestContext());
        final UsrCntngntAssignDao as = new UsrCntngntAssignDao(ctx, getRequestContext());

        // Confirmation works only inside the contingent the caller manages. A caller who manages
        // none gets a ServiceException rather than a RestException.
        final UserContingent c = ctnService.findByUser(oid, psdCon);
        if (c == null) {
            throw new ServiceException(
                    "only the manager of an user contingent can confirm a user invite");
        }

        // Expects at least two parameters, the first being Confirm in any letter case. Any other
        // parameter shape returns without changes and without an error.
        if (getParamCount() >= 2
                && "Confirm".equalsIgnoreCase(getParamAt(0))) {
            // comma separated list of secsign ids
            final String[] toConfirm = getParamAt(1).split(",");
            // changes carries only the new confirmed flag, while usrAssignment is the match
            // filter. The filter's contingent id is fixed and its user id is overwritten for each
            // listed user, so one pair of objects serves the whole loop.
            final UsrCntngntAssign changes = new UsrCntngntAssign();
            changes.setConfirmed(Boolean.TRUE);
            final UsrCntngntAssign usrAssignment = new UsrCntngntAssign();
            usrAssignment.setUserContingentId(c.getId());

            for (final String confirmId : toConfirm) {
                // Each comma-separated entry is resolved in the caller's org. An entry that fails
                // ends the loop after the earlier entries were already updated on psdCon.
                final SecSignID confirmOid = findSecSignIdInOrg(confirmId,
                        true, ctx, psdCon);
                usrAssignment.setUserIdID(confirmOid.getUserIdId());
                try {
                    // A DatabaseException is wrapped into a ServiceException that names the
                    // SecSign ID and the contingent id.
                    as.updateMatching(changes, usrAssignment, psdCon);
                } catch (DatabaseException e) {
                    throw new ServiceException("Can't update contingent assignment for " +
                            "secsignid " + confirmOid.getName() + " " +
                            "and usercontingentId " + c.getId() + ": "
                            + e.getMessage(), e);
                }
                // Runs only after the confirmation was written, and gets the user id and the org
                // id of the confirmed SecSign ID.
                removeAssignment(confirmOid.getUserIdId(), confirmOid.getOrgId(), ctx, psdCon);
            }
        }
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection psdCon) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(serverSession, "Session is null.");
        Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

        serverSession.getSecSignId();
        // Without parameters nothing is deleted and no error is raised.
        if (getParamCount() > 0) {
            if (getParamCount() >= 1) {
                final UserContingentDao ctnService = new UserContingentDao(ctx, getRequestContext());
                // load contingent that is managed
                final UserContingent c = ctnService.findByUser(serverSession.getSecSignId(), psdCon);
                if (c == null) {
                    throw new RestException("User '" + serverSession.getUserName()
                            + "' got no user contingent to manage and is not allowed to delete someone" +
                            " from a contingent", 403);
                }
                // The first parameter is a comma-separated list of user names; "a,b" gives two
                // removals in that order.
                final String[] toRemove = getParamAt(0).split(",");

                final UsrCntngntAssignDao as = new UsrCntngntAssignDao(ctx, getRequestContext());
                // Match filter reused for each entry: only the user id changes per iteration, and
                // the contingent stays the caller's own.
                final UsrCntngntAssign usrAssignment = new UsrCntngntAssign();
                usrAssignment.setUserContingentId(c.getId());
                for (final String remove : toRemove) {
                    final SecSignID myId = findSecSignIdInOrg(remove, true, ctx, psdCon);
                    // The caller cannot remove their own assignment; the check compares the user
                    // id id of both SecSign IDs.
                    if (myId.getUserIdId().equals(serverSession.getSecSignId().getUserIdId())) {
                        throw new RestException(
                                "You can't remove yourself from the contingent because you are the admin.");
                    }

                    usrAssignment.setUserIdID(myId.getUserIdId());
                    // Each entry must delete exactly one row. A user not assigned to this
                    // contingent gives count 0 and aborts the loop after earlier entries were
                    // already deleted.
                    final long count = as.deleteMatching(usrAssignment, psdCon);
                    if (count != 1) {
                        throw new RestException("Contingent delete count is " + count
                                + " but should only be 1");
                    }
                }
            }
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // Renders result, as set by handleRequest, with the user_contingent_manage_user template.
        return renderMap(result, "user_contingent_manage_user", true);
    }

    /**
     * Runs a UserOrgKey through a new ActionRunner and does not catch anything itself.
     */
    private final void removeAssignment(final Long confirmingPersonId, final Long secSignIdId,
                                        final RequestContext ctx, final Connection psdCon) {
        // A new runner is made for each confirmed user, and the action runs on the same psdCon as
        // the confirmation update.
        final ActionRunner daoMan = new ActionRunner(ctx);
        daoMan.run(new UserOrgKey(confirmingPersonId, secSignIdId), psdCon);
    }

}

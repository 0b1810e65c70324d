/*
 * Serves the logged-in user's signature contingent over REST. A read with one URL parameter
 * returns one of three views and stops: tenantuserrestri gives the tenant's user counts and
 * restrictions, packages gives the contingent the user belongs to with its packages, and
 * managedcontingent gives the contingent the user administers. Otherwise an invitecode parameter
 * moves the user into the matching contingent, and in the same request an emailaddresstoinvite
 * parameter mails the managed contingent's invite code and records the send. An update either
 * confirms a switch under Manage, or joins, enters the own contingent, leaves or regenerates the
 * invite code. DELETE is refused, and getEmptyHtml picks the page template.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * User contingent handling.
 */
public class UserContingentHandler extends RestRequest {

    /**
     * Reads and updates are accepted; deletes are in any case refused by handleDelete.
     */
    private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void handleRequest(RequestContext req, Connection con)
        throws SQLException, ServiceException, RestException {
        // Fails with NullPointerException before any DAO work if the session, its SecSignID or its
        // user id is missing, since the branches below dereference them.
        Objects.requireNonNull(serverSession, "Session is null.");
        Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

        UserContingentDao userContingentDao_DAO = DaoFactory.getDao(UserContingentDao.class);
        UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        ContingentPackageDao contingentPackageAssigner = DaoFactory.getDao(ContingentPackageDao.class);

        // In the tenant view, getTenantDetails rejects an org without a parent with 400 before any
        // counting. Its map then gains a header with the active SecSignID count, the open
        // invitations and the maximum user number.
        if (hasUrlParams() && getParamCount() == 1 && "tenantuserrestri".equals(getParamAt(0))) {
            result = getTenantDetails(getOrgId(), req, con);

            Long maxUsers =
                DaoFactory.getDao(MaxUserNumberDao.class).getOrgRestriction(getOrgId(), con).getMaxUsers();
            long openInvites = DaoFactory.getDao(SignUpInviteDao.class).countInvites(getOrgId(), con);
            long userNumber = DaoFactory.getDao(UserIdManager.class).countActiveSecSignIds(getOrgId(), con);

            Map<String, Object> usersData = new HashMap<>();
            usersData.put("headerusernumber", userNumber);
            usersData.put("headeropeninvitations", openInvites);
            // A null maximum is replaced by the translated text that also serves as the package
            // prefix, so the header always carries a value.
            usersData.put("headermaxusernumber", maxUsers != null ? maxUsers : translateWith("71000566"));

            result.put("ucdetailsheader", usersData);
            // Returning here skips the invitation email block at the end of the method.
            return;
        } else if (hasUrlParams()
            && getParamCount() == 1
            && "packages".equals(getParamAt(0))) {
            /*
             * Get the contingent assignment of the current login user
             */
            UsrCntngntAssign assignResult = usrCntngntAssignDao.getAssignByUserId(serverSession.getUserIdObject().getId(), con);

            /*
             * Get the contingent of the current organization
             */
            UserContingent contingentResult = userContingentDao_DAO.findByOrgId(getOrgId(), con);

            result = new HashMap<>();

            // Tenant orgs need an org-level contingent and other orgs need the user's own
            // assignment. If the required one is missing, only istenantcontingent is returned; for
            // example, a non-tenant org with no assignment yields istenantcontingent "false"
            // alone.
            if ((OrgDao.isTenant(getOrgId(), con) && contingentResult == null)
                ||
                (!OrgDao.isTenant(getOrgId(), con) && assignResult == null)) {
                result.put("istenantcontingent", OrgDao.isTenant(getOrgId(), con) ? "true" : "false");
                return;
            }

            String managerUsername;
            UserContingent userContingent;
            // The org-level contingent wins whenever it exists, even for a non-tenant org whose
            // user also has an assignment.
            if (contingentResult != null) {
                userContingent = contingentResult;
            } else {
                // Holds because reaching this branch means there is no org-level contingent, which
                // the check above only lets through for a non-tenant org with an assignment.
                assert assignResult != null;
                userContingent = userContingentDao_DAO.findById(assignResult.getUserContingentId(), con);

                // The contingent's admin must belong to the contingent's org, otherwise the
                // request fails with 500. The manager's name is reported only when the manager is
                // someone other than the logged-in user.
                SecSignID managerSecSignID =
                    DaoFactory.getDao(PasswordService.class).findByUserId(userContingent.getAdmin(), con);
                if (!userContingent.getOrgId().equals(managerSecSignID.getOrgId())) {
                    Logger.logError("UserContingent OrgId "
                        + userContingent.getOrgId()
                        + " does not equal manager OrgId "
                        + managerSecSignID.getOrgId());
                    throw new RestException("OrgId mismatch of contingent and manager", 500);
                }
                if (!serverSession.getSecSignId().getId().equals(managerSecSignID.getId())) {
                    managerUsername = managerSecSignID.getUserName();
                    result.put("managerusername", managerUsername);
                }
            }

            // Both sources of the contingent are checked against the logged-in user's org, so a
            // contingent from another org ends in 500.
            if (!userContingent.getOrgId()
                               .equals(serverSession.getSecSignId().getOrgId())) {
                Logger.logError("UserContingent OrgId "
                    + userContingent.getOrgId()
                    + " does not equal loggedin secsignid OrgId "
                    + serverSession.getSecSignId().getOrgId());
                throw new RestException("OrgId mismatch of contingent and user", 500);
            }

            // Only an assignment can be unconfirmed. With an org-level contingent, assignResult is
            // not consulted and the package details are returned.
            if (contingentResult == null && !assignResult.getConfirmed()) {
                result.put("invitationpending", Boolean.TRUE);
            } else {
                result.put("usercontingent", Boolean.TRUE);
                result.put("usercontingentid", userContingent.getId());

                // Package details use the translated prefix and no taxes, the same call the
                // managed view makes.
                String prefix = translateWith("71000566");
                boolean withTaxes = false;
                List<?> packagesOfUser = contingentPackageAssigner.getPackageDetails(
                    userContingent.getId(),
                    prefix,
                    withTaxes,
                    con
                );
                result.put("packages", packagesOfUser);
                result.put("isTenant", OrgDao.isTenant(getOrgId(), con));
                // istenantcontingent is "true" only when the org-level contingent was used.
                result.put("istenantcontingent", contingentResult != null ? "true" : "false");
            }
            return;

        } else if (hasUrlParams()
            && getParamCount() == 1
            && "managedcontingent".equals(getParamAt(0))) {
            /*
             * Get user contingent that the current user manages
             */
            UserContingent userContingent = userContingentDao_DAO.findByUser(serverSession.getSecSignId(), con);

            result = new HashMap<>();

            // The managed contingent is looked up by the logged-in SecSignID, and a user who
            // administers none gets 403.
            if (userContingent == null) {
                throw new RestException(
                    "User '"
                        + serverSession.getUserName()
                        + "' got no user contingent to manage.",
                    403
                );
            }

            result.put("managerusername", serverSession.getSecSignId().getUserName());
            result.put("invitecode", userContingent.getInvitecode());
            // confirmrequired is sent as the string form of the Boolean, matching the string
            // counts below.
            result.put("confirmrequired", userContingent.getConfirmRequired().toString());
            // The user counts come from countConfirmed called with TRUE and with FALSE, and are
            // sent as strings.
            result.put(
                "numberofusers",
                String.valueOf(usrCntngntAssignDao.countConfirmed(
                    userContingent.getId(),
                    Boolean.TRUE,
                    con
                ))
            );
            result.put(
                "numberofunconfirmedusers",
                String.valueOf(usrCntngntAssignDao.countConfirmed(
                    userContingent.getId(),
                    Boolean.FALSE,
                    con
                ))
            );

            String prefix = translateWith("71000566");
            boolean withTaxes = false;
            List<?> packagesOfUser = contingentPackageAssigner.getPackageDetails(
                userContingent.getId(),
                prefix,
                withTaxes,
                con
            );
            result.put("packages", packagesOfUser);
            // Here the tenant flag comes from the contingent's own tenant id, not from the org.
            result.put("istenantcontingent", userContingent.getTenantId() != null ? "true" : "false");
            return;
        } else if (hasRequestParam("invitecode")) {
            /*
             * Use invitecode to join a user contingent
             */
            String invitecode = getRequestParam(new String[]{"invitecode"});

            // The lookup is by example with only the invite code set. Exactly one match is
            // required, so an unknown code, or one shared by several contingents, fails.
            if (invitecode != null) {
                UserContingent userContingent = new UserContingent();
                userContingent.setInvitecode(invitecode);
                List<?> userContingentList = userContingentDao_DAO.findMatching(userContingent, con);

                if (userContingentList.size() != 1) {
                    throw new RestException("Invitation code is invalid.");
                }

                // A contingent of another org is refused with 500 before any assignment changes.
                if (!((UserContingent)userContingentList.get(0))
                    .getOrgId()
                    .equals(serverSession.getSecSignId().getOrgId())) {
                    Logger.logError("UserContingent OrgId "
                        + ((UserContingent)userContingentList.get(0)).getOrgId()
                        + " does not equal loggedin secsignid OrgId "
                        + serverSession.getSecSignId().getOrgId());
                    throw new RestException("OrgId mismatch of contingent and user", 500);
                }

                // An example holding only the user id finds every assignment of that user.
                UsrCntngntAssign assign = new UsrCntngntAssign();
                assign.setUserIdID(serverSession.getUserIdObject().getId());

                List<?> assignList = usrCntngntAssignDao.findMatching(assign, con);

                if (!assignList.isEmpty()) {
                    Logger.logInfo("The user is already invited to a signature contingent with ID "
                        + ((UsrCntngntAssign)assignList.get(0)).getUserContingentId()
                        + ". Will leave this contingent to join the contingent with ID "
                        + ((UserContingent)userContingentList.get(0)).getId());

                    // An existing assignment is removed first, and the delete must hit exactly one
                    // row. With two rows the request fails after the delete has already run.
                    long result = usrCntngntAssignDao.deleteMatching(assign, con);

                    if (result != 1) {
                        throw new RestException("Can't leave contingent because the delete count is " + result);
                    }
                }

                assign = new UsrCntngntAssign();
                assign.setUserIdID(serverSession.getUserIdObject().getId());
                assign.setUserContingentId(((UserContingent)userContingentList.get(0)).getId());
                // The new assignment starts confirmed only when the contingent needs no
                // confirmation; otherwise the packages view reports invitationpending for this
                // user.
                assign.setConfirmed(!((UserContingent)userContingentList.get(0)).getConfirmRequired());

                try {
                    usrCntngntAssignDao.insertAssignment(assign, con, false);
                } catch (ServiceException | MaxLengthException | DatabaseException e) {
                    throw new RestException("Can't insert user into new contingent", e);
                }

                Logger.logInfo(" User "
                    + serverSession.getSecSignId()
                                 .getUserName()
                    + " has joined the contingent with ID "
                    + ((UserContingent)userContingentList.get(0)).getId()
                    + ". ConfirmIsRequired: "
                    + ((UserContingent)userContingentList.get(0)).getConfirmRequired()
                                                                 .booleanValue());
            }
        }

        // This is a plain if, not an else-if. After an invitecode join in the same request this
        // block still runs, while the three views above have already returned.
        if (hasRequestParam("emailaddresstoinvite")) {
            /*
             * to send an invitation e-mail with the invite code
             */
            UserContingent userContingent = userContingentDao_DAO.findByUser(serverSession.getSecSignId(), con);

            // Any result built so far is replaced, and a user who manages no contingent gets 403.
            result = new HashMap<>();

            if (userContingent == null) {
                throw new RestException(
                    "User '"
                        + serverSession.getUserName()
                        + "' got no user contingent to manage.",
                    403
                );
            }

            String emailAddr = getRequestParam(new String[]{"emailaddresstoinvite"});

            // The only address check is the presence of an at sign; a missing address also fails
            // with 400.
            if (emailAddr == null || !emailAddr.contains("@")) {
                throw new RestException("Given email is not valid", 400);
            }

            Logger.logSevere("Sending invitation email for user contingent of "
                + serverSession.getUserName()
                + " to "
                + emailAddr);

            String returnURL;
            try {
                // The link points back at this resource with the URL-encoded invite code, which
                // the invitecode branch of the read path consumes. UTF-8 is a charset every Java
                // runtime must support, so the catch below only satisfies the checked signature.
                returnURL = getBaseUrl()
                    + "/rest/v2/UserContingent?invitecode="
                    + URLEncoder.encode(userContingent.getInvitecode(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RestException("Can't encode url", 500, e);
            }
            // Placeholder values for email pattern 61. The invite code fills OTP, the same URL
            // fills both link keys, and the sender's SecSignID name fills both name keys.
            Map<String, String> wrapTagKeys = new HashMap<>();
            wrapTagKeys.put("OTP", userContingent.getInvitecode());
            wrapTagKeys.put("SECSIGNID", serverSession.getSecSignId().getUserName());
            wrapTagKeys.put("USER_NAME", serverSession.getSecSignId().getUserName());
            wrapTagKeys.put("OTP_RETURN_URL", returnURL);
            wrapTagKeys.put("OTP_LINK", returnURL);

            try {
                // A send that reports false and an EmailPatternException both end in 500.
                if (!EmailPatternUtils.createBuilderWithAddress(61, emailAddr, getOrgId())
                    .addPatterns(wrapTagKeys)
                    .send(getLanguageCode(), con)) {
                    throw new RestException("Can't send email", 500);
                }
            } catch (EmailPatternException e) {
                throw new RestException("Can't send email", 500, e);
            }

            // After the mail is sent, a use record of type 19 is written for the logged-in
            // SecSignID with the client IP and the service path.
            SecSignIdUseDao useDao = DaoFactory.getDao(SecSignIdUseDao.class);
            InetAddress addr = getClientAddress();
            String clientIpAddr = addr != null ? addr.getHostAddress() : null;
            String languageCode = getLanguageCode();
            SecSignIDUse use = new SecSignIDUse();
            use.setSecSignIdId(serverSession.getSecSignId()
                                          .getId());
            use.setSecSignIDUseTypeId(19L);
            use.setServiceIpAddr(clientIpAddr);
            use.setServiceType("/rest/v2/UserContingent");
            use.setBrowserUserAgent(languageCode);

            // A failed insert gives 500 even though the email has already gone out.
            try {
                useDao.insertUse(use, con);
            } catch (ServiceException | ConcurrencyException e) {
                throw new RestException("Could not log the sending of an e-mail in the database",
                    500,
                    e);
            }
        }
    }

    @Override
    protected void handleUpdate(RequestContext req, Connection con) throws SQLException, ServiceException, RestException {
        Objects.requireNonNull(serverSession, "Session is null.");
        Objects.requireNonNull(serverSession.getSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(serverSession.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(serverSession.getUserIdObject().getId(), "UserIdId in session is null.");

        // The first URL parameter is matched without regard to case, so "manage" also selects this
        // branch.
        if (hasUrlParams()
            && getParamCount() >= 1
            && getParamAt(0).equalsIgnoreCase("Manage")) {
            /*
             * Manage a user contingent
             */

            UserContingentDao userContingentDAO = DaoFactory.getDao(UserContingentDao.class);
            // The contingent administered by the logged-in SecSignID must exist, otherwise 403,
            // even when no switch is requested.
            UserContingent userContingent = userContingentDAO.findByUser(serverSession.getSecSignId(), con);

            result = new HashMap<>();

            if (userContingent == null) {
                throw new RestException(
                    "User '"
                        + serverSession.getUserName()
                        + "' got no user contingent to manage.",
                    403
                );
            }

            // Only Manage/Confirmswitch performs a change; Manage alone just answers with the
            // empty result.
            if (getParamCount() == 2 && getParamAt(0).equalsIgnoreCase("Manage") && getParamAt(1).equalsIgnoreCase("Confirmswitch")) {
                userContingentDAO.confirmSwitch(serverSession.getSecSignId(), con);
            }
        } else {
            // Only the first present parameter acts, in the order invitecode, enterowncontingent,
            // leave, regenerateinvitecode. For the three flags any non-null value, FALSE included,
            // selects the branch, and with none of them nothing changes.
            String invitecode = getRequestParam(new String[]{"invitecode"});
            Boolean leave = getBooleanFirst(new String[]{"leave"});
            Boolean enterOwnContingent = getBooleanFirst(new String[]{"enterowncontingent"});
            Boolean regenerateInvitecode = getBooleanFirst(new String[]{"regenerateinvitecode"});

            if (invitecode != null) {
                /*
                 * use invit code to join the contingent
                 */
                UserContingent userContingent = new UserContingent();
                userContingent.setInvitecode(invitecode);
                UserContingentDao userContingentDao_DAO = DaoFactory.getDao(UserContingentDao.class);
                List<?> userContingentList = userContingentDao_DAO.findMatching(userContingent, con);

                // Here an invalid code explicitly carries status 400.
                if (userContingentList.size() != 1) {
                    throw new RestException("Invitation code is invalid.", 400);
                }

                if (!((UserContingent)userContingentList.get(0))
                    .getOrgId()
                    .equals(serverSession.getSecSignId().getOrgId())) {
                    Logger.logError("UserContingent OrgId "
                        + ((UserContingent)userContingentList.get(0)).getOrgId()
                        + " does not equal loggedin secsignid OrgId "
                        + serverSession.getSecSignId().getOrgId());
                    throw new RestException("OrgId mismatch of contingent and user", 500);
                }

                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
                UsrCntngntAssign assign = new UsrCntngntAssign();

                assign.setUserIdID(serverSession.getUserIdObject().getId());
                // Any previous assignment of the user is removed before joining.
                usrCntngntAssignDao.deleteMatching(assign, con);
                // Unlike the read-side join, the delete count is not checked, so a user without
                // any assignment can join as well.
                assign.setUserContingentId(((UserContingent)userContingentList.get(0)).getId());
                assign.setConfirmed(!((UserContingent)userContingentList.get(0)).getConfirmRequired());

                try {
                    usrCntngntAssignDao.insertAssignment(assign, con, false);
                } catch (ServiceException | MaxLengthException | DatabaseException e) {
                    throw new RestException("Can't insert user into new contingent: " + e.getMessage(), e);
                }
            } else if (enterOwnContingent != null) {
                // Finds contingents whose admin is the logged-in user id. Exactly one must exist,
                // else 400.
                UserContingent userContingent = new UserContingent();
                userContingent.setAdmin(serverSession.getUserIdObject().getId());
                UserContingentDao userContingentDao_DAO = DaoFactory.getDao(UserContingentDao.class);
                List<?> userContingentList = userContingentDao_DAO.findMatching(userContingent, con);

                if (userContingentList.size() != 1) {
                    throw new RestException("User is not an admin of a contingent", 400);
                }

                if (!((UserContingent)userContingentList.get(0))
                    .getOrgId()
                    .equals(serverSession.getSecSignId().getOrgId())) {
                    Logger.logError("UserContingent OrgId "
                        + ((UserContingent)userContingentList.get(0)).getOrgId()
                        + " does not equal loggedin secsignid OrgId "
                        + serverSession.getSecSignId().getOrgId());
                    throw new RestException("OrgId mismatch of contingent and user", 500);
                }

                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
                UsrCntngntAssign assign = new UsrCntngntAssign();

                assign.setUserIdID(serverSession.getUserIdObject().getId());
                // Any previous assignment of the user is removed before joining.
                usrCntngntAssignDao.deleteMatching(assign, con);
                assign.setUserContingentId(((UserContingent)userContingentList.get(0)).getId());
                // Entering one's own contingent never waits for confirmation.
                assign.setConfirmed(Boolean.TRUE);

                try {
                    usrCntngntAssignDao.insertAssignment(assign, con, false);
                } catch (ServiceException | MaxLengthException | DatabaseException e) {
                    throw new RestException("Can't insert user into own contingent", e);
                }
            } else if (leave != null) {
                UsrCntngntAssignDao usrCntngntAssignDao = DaoFactory.getDao(UsrCntngntAssignDao.class);
                UsrCntngntAssign assign = new UsrCntngntAssign();
                assign.setUserIdID(serverSession.getUserIdObject().getId());
                // Leaving must remove exactly one row; a user with no assignment gets 500 with the
                // count 0.
                long result = usrCntngntAssignDao.deleteMatching(assign, con);
                if (result != 1) {
                    throw new RestException("Can't delete user from contingent because delete count is not 1 but " + result, 500);
                }
            } else if (regenerateInvitecode != null) {
                // The new invite code is produced by UserContingentManager for the logged-in
                // SecSignID, and result is not reassigned.
                ServiceLocator.getInstance().getService(UserContingentManager.class).regenerateInviteCode(serverSession.getSecSignId());
            }
        }
    }

    @Override
    protected void handleDelete(RequestContext req, Connection con)
        throws SQLException, ServiceException, RestException {
        // Every delete fails here, whatever its parameters.
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        StringBuilder sb = null;
        // Uses the same Manage test as handleUpdate, so the manage page is chosen exactly where
        // the manage update applies.
        if (hasUrlParams()
            && getParamCount() >= 1
            && getParamAt(0).equalsIgnoreCase("Manage")) {
            sb = getPattern("user-contingents/usercontingentmanage.html");
        } else {
            sb = getPattern("user-contingents/usercontingentdetails.html");
        }
        return sb;
    }

    /**
     * Gets Tenant details
     *
     * @param orgId     - organization id
     * @param con       - database connection
     * @return Detailed info about tenant
     */
    private final Map<String, Object> getTenantDetails(
        Long orgId, RequestContext req, Connection con)
        throws RestException {

        // Only an org with a parent org counts as a tenant here; any other org gets 400 before the
        // manager is called.
        if (!OrgDao.hasParentOrg(orgId)) {
            throw new RestException("Can only get details on a tenant", 400);
        }

        String prefix = translateWith("71000566");

        return ServiceLocator.getInstance()
                             .getService(UserContingentManager.class)
                             .getTenantUserRestrictions(orgId, prefix);
    }

}

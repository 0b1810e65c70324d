/*
 * Handles two REST commands for SecSign IDs. A GET whose second path parameter is
 * "requestrestorecode" creates a restoration code for the ID named in the first parameter, marks
 * that ID as temporary, returns account information with the code and mails a restore link. A POST
 * "create" builds a new user from request parameters: it derives a username from the email
 * address, saves an ID profile, creates the user and links the profile, stores the ticket id as
 * extra person data, sets groups, activates the status, mails the user and asks for a signing
 * certificate. Both paths first check the caller's right to create SecSign IDs, and each puts its
 * map into the inherited result.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

public class SecSignIdRequestHandler extends RestRequest {

    /**
     * Returns all allowed Http Requests.
     *
     * @return a set with allowed Http Requests
     */

    private static final Set<Integer> GET_AND_POST_METHODS = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return (GET_AND_POST_METHODS);
    }

    @Override
    protected void handleRequest(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        // The command is the second path parameter and the ID is the first, e.g. a path ending in
        // "alice.0042/requestrestorecode"; without any parameters the request fails before either
        // is read.
        if (!hasUrlParams())
            throw wrongParameterCount();
        String cmd = getParamAt(1);
        // The comparison ignores case, so "RequestRestoreCode" is accepted as well; any other
        // command gives the unknown-parameter error.
        if ("requestrestorecode".equalsIgnoreCase(cmd)) {
            String secsignid = getParamAt(0);
            result = activateRestoration(secsignid, restm, pConn);
        } else
            throw unknownParameter();
    }

    /**
     * Creates a restoration code for a SecSign ID and sends the restore link by email.
     *
     * @param secsignid the SecSign ID.
     * @param config    the request context
     * @param pConn     Database connection
     * @return Map with the account information and the restore code
     * @throws RestException, ServiceException, SQLException
     */
    private final Map<String, Object> activateRestoration(@NotNull final String secsignid,
                                                          RequestContext config, Connection pConn)
            throws RestException, ServiceException, SQLException {
        final Map<String, Object> infoMap;

        // Check access right of the caller
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + serverSession.getUserName()+ "' is not allowed to request a restoration code.",
                    403);
        }

        Objects.requireNonNull(secsignid, "Can't create the restore code because the username is null");
        // Boolean.TRUE.equals treats a null setting like false, so an organisation that never set
        // this option also gets the 500 error.
        if (!Boolean.TRUE.equals(ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(getOrgId()).getActivateRestoratn())) {
            throw new RestException("Expiring restoration codes need to be enabled in the user configurations for this option to function.",
                    500);
        }

        final String intention = " because a restoration was requested for the user by: " + serverSession.getUserName();
        Logger.logSevere("Activating Restoration and Updating ID Profile for " + secsignid + intention);

        // The profile is looked up from the loaded SecSign ID, so the ID must load first; a
        // missing profile ends the request with 500 before any code is created.
        final SecSignID secSignID = loadSecSignId(secsignid, config, pConn);
        final IdProfile profile = loadIdProfileForId(secSignID, config);
        if (profile == null) {
            Logger.logError("Could not get account/profile information.");
            throw new RestException("Could not get account/profile information for " + secsignid,
                    500);
        }

        Logger.logSevere("Updating ID Profile for '" + secsignid + "'");
        final String rstCode;
        final boolean update = true;

        // Create restore code
        InetAddress address = null;
        try {
            // The code is created for the user name stored on the loaded ID rather than for the
            // path string; the flags, the always-true update value and the null address are passed
            // unchanged.
            rstCode = getAuthService().createRestoreCode(secSignID.getUserName(), getOrgId()
                    , true, true, update, null, address, pConn);
        } catch (EmailPatternException ex) {
            int errorCode = 9000000;
            String[] args = null;
            // Error code 17 from the pattern service becomes 6500000 with the user name as message
            // argument; every other EmailPatternException becomes 9000000 without arguments, and
            // the original stays attached as cause.
            if (ex.getErrorCode() == 17) {
                errorCode = 6500000;
                args = new String[]{secSignID.getUserName()};
            }
            throw new RestException(ex.getMessage(), errorCode,
                    args, ex);
        }
        // Both values are set before getRestorationInfo is called, so the information gathered
        // from this object can include the new code and the temporary flag.
        secSignID.setRestoreCode(rstCode);
        secSignID.setIsTempAccount(Boolean.TRUE);

        // Get info
        infoMap = getRestorationInfo(secSignID, config, pConn);
        // Overwrites any "restorecode" entry that getRestorationInfo may already have put into the
        // map.
        infoMap.put("restorecode", rstCode);

        //send restore link to email-address
        final String linkToRestoreCode = buildRestoreLink(secsignid, rstCode, config, pConn).toString();
        sendActivationEmail(secSignID, linkToRestoreCode, pConn);

        return infoMap;
    }

    private final void sendActivationEmail(SecSignID pSecSignID, final String linkToRestoreCode,
                                           Connection pConn) throws RestException {
        // ACTIVATION_LINK is the only placeholder filled for pattern 74.
        final Map<String, String> params = new HashMap<>();
        params.put("ACTIVATION_LINK", linkToRestoreCode);
        try {
            EmailPatternUtils.createBuilder(74, getOrgId())
                    .addSecSignRecipient(pSecSignID)
                    .addPatterns(params)
                    .send(pConn);
        } catch (Exception ex) {
            // Any failure while building or sending is caught, logged with its stack trace and
            // handed to revokeRights with the original message, rather than being rethrown here.
            Logger.logStackTraceWithMessage(ex, "Cannot send email to SecSign ID '"
                    + pSecSignID.getUserName() + "'");
            revokeRights("Cannot send email to SecSign ID '" + pSecSignID.getUserName()
                    + "'. Wrong email address in users profile? (Original error message: "
                    + ex.getMessage() + ").");
        }
    }

    private final StringBuilder buildRestoreLink(final String pSecSignId, String rstCode,
                                                 RequestContext config, Connection pConn) {
        // The query parameters are appended in a fixed order, secsignid, restorecode and then
        // idserverurl, each value as given.
        final String idServer = this.getIdServerUrl(getOrgId(), config, pConn);
        final String urlPrefix = config.getUrlBuilder().getScheme() + "://";
        final StringBuilder b = new StringBuilder(urlPrefix);
        b.append("restore?");
        b.append("secsignid=").append(pSecSignId);
        b.append("&restorecode=").append(rstCode);
        b.append("&idserverurl=").append(idServer);
        return b;
    }

    /**
     * Handles an Http "POST" Request. Supports the command "create".
     *
     * @param restm The {@link RequestContext}
     * @param pConn The DB Connection
     * @throws SQLException, ServiceException
     */
    @Override
    protected void handleUpdate(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        if (!hasUrlParams()) {
            throw wrongParameterCount();
        }
        // Unlike the GET command, this command is the first path parameter; "create" matches in
        // any letter case and anything else gives the unknown-parameter error.
        String cmd = getParamAt(0);
        if (cmd.equalsIgnoreCase("create")) {
            result = createSbdUser(restm, pConn);
        } else {
            throw unknownParameter();
        }
    }

    /**
     * The name of a new SecSign ID made from its email address (see generateUniqueUsername).
     */
    public static String createSecSignIdName(String email, Long orgid, RequestContext config, Connection pConn)
            throws RestException {
        // Delegates directly, so the same random-suffix scheme and error wrapping apply.
        return generateUniqueUsername(email, orgid, config, pConn);
    }

    /**
     * Generates a username from the email address that is not yet in use.
     *
     * @param email The email address from the user data. Mandatory
     * @return The new username
     */
    public static String generateUniqueUsername(String email, Long orgid, RequestContext config, Connection pConn)
            throws RestException {

        final String nameprefix = email.split("@")[0];
        // %04d pads the random number to four digits, so nextInt(10000) yields suffixes from
        // "0000" to "9999"; for example, 42 gives "anna.berg.0042".
        String namepattern = nameprefix + ".%04d";
        String username = namepattern;

        try {
            Random rand = new Random();
            // Each pass draws a new suffix and calls isUsernameUsedAcrossOrgs; because &&
            // short-circuits, registerUsername runs only when that check returns true.
            do {
                username = String.format(namepattern, rand.nextInt(10000));
            } while (!(OrgTenantUtils.isUsernameUsedAcrossOrgs(username, orgid, false, pConn) &&
                    registerUsername(username, orgid, config, pConn)));
        } catch (RestException | EmailPatternException ex) {
            // Only RestException and EmailPatternException from the checks are wrapped here, as a
            // 500 error with the original kept as cause.
            throw new RestException("Failed to check the username for availability.", 500, ex);
        }

        return username;
    }

    /**
     * Registers the given username for creating user accounts.
     *
     * @param username The String Username
     * @return always true
     */
    private static boolean registerUsername(String username, Long orgid, RequestContext config, Connection pConn) throws EmailPatternException, RestException {
        // Failure shows only as an exception, which generateUniqueUsername turns into a 500 error.
        config.getAuthService().reserveUsername(username, orgid, pConn);
        return true;
    }

    /**
     * Creates a new SBD User from the HTTP Request parameters
     * firstname, lastname, email, department and sdticketid.
     *
     * @param config The {@link RequestContext}
     * @param pConn  Database connection
     * @return Map with the generated username under "sbd_kennung"
     * @throws RestException
     */
    private final Map<String, Object> createSbdUser(final RequestContext config,
                                                    Connection pConn)
            throws RestException {
        final Map<String, Object> resultMap;
        // This is the same data right as the restoration command, and it is checked before any
        // request parameter is read.
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + serverSession.getUserName()
                    + "' is not allowed to create secsignid.",
                    403);
        }

        final String firstname = getRequestParam("firstname");
        final String lastname = getRequestParam("lastname");
        final String email = getRequestParam("email");
        final String department = getRequestParam("department");
        final String sdTicketId = getRequestParam("sdticketid");
        // Carries the creating session user's name into createSecSignIdUser together with the
        // value 7.
        final NamedNumber showReason = new NamedNumber(7,
                "The user was created by: " + serverSession.getUserName());

        try {
            // Rejects the request with 400 when StringUtil.allBlank holds for the five values; the
            // email address is checked again on its own just below.
            if (StringUtil.allBlank(email, lastname, firstname, department, sdTicketId)) {
                throw new RestException("Cannot create a SBD user without an email address, firstname, "
                        + "lastname, department, and SD-Ticket-ID.",
                        400);
            }

            // ensure that email address is lowercase
            final String emailAddr = email == null ? null : email.toLowerCase();
            if (StringUtil.isNullOrEmpty(emailAddr)) {
                throw new RestException("Cannot create a SBD user without an email address.",
                        400);
            }

            final String secsignid = generateUniqueUsername(emailAddr, getOrgId(), config, pConn);
            final Long orgId = getOrgId();

            // Create and save the ID profile
            final IdProfile idProfile = buildIdProfile((Collection) null);
            // The profile is saved before the user exists, so it is tied to the user id only after
            // creation, further below.
            DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(config, getRequestContext());
            duplCheckConfDao.saveIdProfile(idProfile, null, orgId, pConn);

            // create the user
            new UserIdManager(config, getRequestContext()).createSecSignIdUser(
                    secsignid
                    , null
                    , orgId
                    , idProfile
                    , true
                    , null
                    , null
                    , showReason
                    , pConn);
            // The organisation name is looked up for the log message only.
            Logger.logInfo("Created SecSign ID with username '" + secsignid
                    + "' in org '" + config.getOrgName(orgId, pConn) + "'.");

            resultMap = new HashMap<>();
            resultMap.put("sbd_kennung", secsignid);

            // The new user is read back to get its user id, which the profile link, the groups,
            // the status and the certificate steps below all use.
            SecSignID lSecSignId = findSecSignId(secsignid,
                    orgId, true, config, pConn);

            IdProfileDao ipdao = new IdProfileDao(config, getRequestContext());
            // An otherwise empty IdProfile that holds only the new user id is handed to
            // updateIdProfile together with the saved profile.
            IdProfile setflags = new IdProfile();
            setflags.setUserIdId(lSecSignId.getUserIdId());

            ipdao.updateIdProfile(idProfile, setflags, pConn);

            final PersonDataTypeDao persondatatypeDao = new PersonDataTypeDao(config, getRequestContext());
            // Gets or creates the "sd_ticket_id" data type for this organisation; a null id stops
            // the creation before the ticket value is stored.
            final Long personDataTypeId = persondatatypeDao.getOrCreateId(pConn, "sd_ticket_id", orgId, true);
            if (personDataTypeId == null) {
                throw serverError("Failed to create a personDataType for the new custom value!");
            }
            // The ticket id is stored as a one-element value array under that data type for the
            // new username.
            DaoFactory.getDaoWithContext(PasswordService.class, getRequestContext()).setExtPersonDataValues(secsignid, getOrgId(), personDataTypeId.intValue(), new String[]{sdTicketId}, pConn);

            // Groups are updated from the loaded user's id, and the returned response goes
            // straight to checkPkiResponse.
            final UserRoleResponse response = updateUserGroups(lSecSignId, pConn);
            checkPkiResponse(response);

            // Runs after all user, profile and group writes and before the status lookup below.
            evictCache();

            // Make sure the new SecSign ID is activated.
            UserStatusService uss = DaoFactory.getDaoWithContext(UserStatusService.class, getRequestContext());
            UserStatus userStatus = uss.getUserStatus(pConn, lSecSignId.getUserIdId());
            // Status 1 is applied only when the current type differs, so a user already at 1 gets
            // no extra status change; the reason text is stored as given.
            if (userStatus.getUserStatusTypeId().intValue() != 1) {
                DaoFactory.getDaoWithContext(UserStatusService.class, getRequestContext()).applyStatus(pConn, userStatus, 1L,
                        "SBD-Nutzer Erstanlage", lSecSignId.getUserIdId(), null);
            }
            // Pattern 11 is sent only when the saved profile has an email address, and both
            // SECSIGNID and USER_NAME receive the new username.
            if (StringUtil.hasText(idProfile.getEmailAddress())) {
                final Map<String, String> params = new HashMap<>();
                params.put("SECSIGNID", secsignid);
                params.put("USER_NAME", secsignid);
                try {
                    EmailPatternUtils.createBuilder(11, orgId)
                            .addSecSignRecipient(lSecSignId)
                            .addPatterns(params)
                            .send(pConn);
                } catch (Exception ex) {
                    // Mail failures are logged and handed to revokeRights rather than being
                    // rethrown here, so the creation itself is not rolled back by them.
                    Logger.logStackTraceWithMessage(ex, "Cannot send email to SecSign ID '"
                            + secsignid + "'");
                    revokeRights("Cannot send email to SecSign ID '" + secsignid
                            + "'. Wrong email address in users profile? (Original " +
                            "error message: " + ex.getMessage() + ").");
                }
            }
            Logger.logInfo("Successfully created the SecSign ID '" + secsignid
                    + "' in org '" + config.getOrgName(orgId, pConn) + "'.");
            Logger.logSevere("Attempting to auto generate a certificate for user " + secsignid);

            final UserSignUnitService userSignUnitService = ServiceLocator.getInstance().getService(UserSignUnitService.class);
            // Called last, once the user is complete; the server session fills both session
            // arguments, and the client address is passed along.
            userSignUnitService.ensureSuitableSignUnitForClient(
                    orgId,
                    secsignid,
                    lSecSignId.getUserIdId(),
                    null,
                    serverSession,
                    serverSession,
                    getClientAddress());
        } catch (Exception e) {
            // Any failure is thrown as RestException
            Logger.logStackTrace(e);
            // Any exception from the try block is reported as a new RestException with the message
            // prefixed; the status is 400 for an EmailPatternException and 500 for anything else.
            int lErrorCode = 500;
            if (e instanceof EmailPatternException) {
                lErrorCode = 400;
            }
            throw new RestException("SecSign ID cannot be created: " +
                    e.getMessage(),
                    lErrorCode,
                    e);
        }
        // Reached only when the try block completed, so resultMap has been assigned.
        return resultMap;
    }

    /**
     * Update the userroles of the user
     *
     * @param secSignId
     * @param pConn
     * @return {@link UserRoleResponse} the response for the user group
     * changes.
     * @throws ServiceException
     * @throws SQLException
     * @throws RestException
     */
    private final UserRoleResponse updateUserGroups(final SecSignID secSignId,
                                                    final Connection pConn)
            throws ServiceException, SQLException, RestException {
        // Because this is a set, an id that arrives from several sources below is sent only once.
        final Set<Long> userGroupIds = new HashSet<>();

        try {
            for (UserGroup group : DaoFactory.getDao(UserGroupDao.class)
                    .findGroupsOfUser(secSignId.getUserIdId(), false, false, pConn)) {
                // A current group is kept unless its name is null or equals "Anonymous" ignoring
                // case; a null name also leads to the Anonymous warning.
                if (group.getName() != null && !group.getName().equalsIgnoreCase("Anonymous")) {
                    userGroupIds.add(group.getId());
                } else {
                    Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. "
                            + "Ignore this group to remove user as a member.");
                }
            }
        } catch (SQLException ex) {
            // Only a SQLException from the lookup is turned into a 500 RestException here; other
            // exceptions pass through unchanged.
            Logger.logError("Cannot get usergroups of user with id '"
                    + secSignId.getUserIdId() + "'");
            throw new RestException("User groups of user cannot be read: "
                    + ex.getMessage(), 500, ex);
        }

        //check if caller of rest defined his own usergroups
        Set<Long> allSetIdTypes = collectCustomGroupIds(getOrgId(), pConn);
        String[] certGroupNames = null;
        // When collectCustomGroupIds returns any id, only those ids are added and certGroupNames
        // stays null; otherwise the groups for login type 1 are added and the three default
        // signature group names are sent.
        if (allSetIdTypes != null && !allSetIdTypes.isEmpty()) {
            userGroupIds.addAll(allSetIdTypes);
        } else {
            for (UserGroup group : UserGroupLoginUtils.getUserGroupsForLoginType(getOrgId(), pConn, Long.valueOf(1L))) {
                userGroupIds.add(group.getId());
            }

            // default signature groups
            certGroupNames = new String[]{
                    DefaultUserGroupName.SIGNATURE_GROUP_LOCAL_ADVANCED_SIGNATURE.getDescription(),
                    DefaultUserGroupName.SIGNATURE_GROUP_SIGNATURE_VERFIFICATION.getDescription(),
                    DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT.getDescription()
            };
        }

        // For example, existing groups {4, 9} plus request groups {9, 12} give an array holding 4,
        // 9 and 12, in no fixed order.
        final Long[] finalUserGroupIds = userGroupIds.toArray(new Long[0]);

        final UserRoleRequest userRequests = new UserRoleRequest();
        userRequests.setUserIdId(secSignId.getUserIdId());
        userRequests.setUserGroupIds(finalUserGroupIds);
        userRequests.setCertGroupNames(certGroupNames);
        userRequests.setOrgId(getOrgId());

        // Any failure of the role update, checked or not, becomes a 500 RestException carrying the
        // cause.
        try {
            final UserRoleDao urDao = DaoFactory.getDao(UserRoleDao.class);
            return urDao.updateUserRoles(pConn, userRequests);
        } catch (Exception ex) {
            throw new RestException("User groups of user cannot be updated: "
                    + ex.getMessage(), 500, ex);
        }
    }

    /**
     * Get all custom UserGroup-Ids for a given OrgId that are referenced by
     * the parameters "grouptemplateid" and "usergroupid" of the REST call.
     *
     * @param orgId
     * @return
     */
    private final Set<Long> collectCustomGroupIds(@NotNull Long orgId, Connection pConn) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Can't get all custom userGroupIds because the orgId is null");

        // With neither parameter present an empty set is returned, which makes updateUserGroups
        // fall back to the default groups.
        if (!hasRequestParam("usergroupid") && !hasRequestParam("grouptemplateid")) {
            return new HashSet<>();
        }
        Set<Long> customGroupIds = new HashSet<>();
        final List<Long> groupTemplateIds = getLongList("grouptemplateid");

        //get all groups of the group templates
        if (CollectionUtils.isNotEmpty(groupTemplateIds)) {
            final GroupTemplateDao groupTemplateDao = DaoFactory.getDao(GroupTemplateDao.class);
            for (Long id : groupTemplateIds) {
                // Each template id is resolved within the given organisation and all of its group
                // ids are merged; for example, template 5 holding {10, 11} plus usergroupid [11,
                // 12] yields {10, 11, 12}.
                customGroupIds.addAll(groupTemplateDao.getGroupTemplate(id, orgId, pConn).getUserGroupIdSet());
            }
        }
        //get all separate groups
        List<Long> userGroupIds = getLongList("usergroupid");
        if (CollectionUtils.isNotEmpty(userGroupIds)) {
            customGroupIds.addAll(userGroupIds);
        }
        return customGroupIds;
    }

    @Override
    protected void handleDelete(RequestContext restm, Connection pConn)
            throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

}

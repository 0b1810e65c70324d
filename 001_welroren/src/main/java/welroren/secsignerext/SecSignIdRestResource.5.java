package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * REST resource for SecSign ID related services.
 */
public class SecSignIdRestResource extends UserResource {

        /**
         * Verifies if TOTP is allowed to be used for the specified SecSign ID
         *
         * @param id         Name of the SecSign ID
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the SecSign ID name and whether TOTP is allowed
         * @throws RestException If the SecSign ID cannot be loaded
         */
        private Map<String, Object> checkTotpAllowed(final String id, final RequestContext sessionInfo, final Connection connection) throws RestException {
                final SecSignID secSignId = this.loadSecSignId(id, sessionInfo, connection);
                // TOTP counts as allowed exactly when a TOTP secret with text is stored.
                final boolean totpAllowed = StringUtil.hasText(secSignId.getTotpSecret());
                Logger.logNotice("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + id + "'.");
                final Map<String, Object> data = new HashMap<String, Object>();
                // Echoes the requested name as given, not the name stored on the loaded ID.
                data.put("secsignid", id);
                data.put("totpallowed", totpAllowed);
                return data;
        }

        /**
         * Gets the usage history of the specified SecSign ID. If the request parameter 'timespan'
         * is given, only the uses of the last days are read (default -14).
         *
         * @param id         The SecSign ID
         * @param connection DB connection according to the specified REST data source
         * @return the history data
         * @throws SQLException     in case of an illegal database operation
         * @throws ServiceException if generic error occurs during this operation
         */
        private Map<String, Object> getHistory(final SecSignID id, RequestContext sessionInfo, Connection connection) throws SQLException, ServiceException {

                Logger.logInfo("Get history of secsign id '" + id + "'");

                Date timespan = null;

                if (hasRequestParam("timespan")) {
                        int days = -14;
                        try {
                                days = Integer.parseInt(getRequestParam("timespan"));
                                // Positive input is negated, so "14" and "-14" both select the
                                // last 14 days. Zero stays zero.
                                if (days > 0) {
                                        days = days * -1;
                                }
                        } catch (Exception e) {
                                // On a parse failure days keeps its initial -14.
                                Logger.logError("Could not decode specified timespan '" + getRequestParam("timespan") + "'. Using -14 as default.");
                        }

                        // Example: 'timespan=30' becomes -30 here. Without the parameter timespan
                        // stays null and the whole history is read.
                        timespan = DateUtils.addDays(days);
                }

                return buildHistory(timespan, id, sessionInfo, connection);
        }

        /**
         * Create history data based on specified timespan, secsignId, RequestContext and Connection,
         * which includes:
         * <ul>
         * <li>one entry per SecSign ID use, keyed by the id of the use</li>
         * <li>the statistics: login count, last login date and the start of the statistics</li>
         * </ul>
         * If no uses are found within the timespan, the whole history is read.
         *
         * @param timespan    the timespan
         * @param id          the secSignId
         * @param sessionInfo the RequestContext
         * @param connection  the Connection
         * @return the history data
         * @throws SQLException     in case of an illegal database operation
         * @throws ServiceException if generic error occurs during this operation
         */
        private Map<String, Object> buildHistory(final Date timespan, final SecSignID id, RequestContext sessionInfo, Connection connection) throws SQLException, ServiceException {
                SecSignIdUseDao dao = new SecSignIdUseDao(sessionInfo, this.getRequestContext());
                // The measured time covers only the database query.
                long t1 = System.currentTimeMillis();

                List<SecSignIDUse> usesList = dao.findByIdAndDate(id.getId(), timespan, connection);
                long t2 = System.currentTimeMillis();

                Logger.logSevere("History for '" + id.getUserName() + "' took " + (t2 - t1) + "ms.");

                final Map<String, Object> data = new HashMap<String, Object>();

                int loginCount = 0;
                Date lastLogin = null;
                Date oldestDate = null;

                // With no uses and no timespan, the result holds only statistics: count 0, last
                // login null, stattime null.
                if (!usesList.isEmpty()) {
                        for (SecSignIDUse entry : usesList) {
                                // Uses are keyed by their id in the same map that also holds the
                                // "statistics" entry.
                                data.put(entry.getId().toString(), this.toSecSignIdUseMap(entry));
                                Date cDate = entry.getCreatedDate();

                                int typeId = entry.getSecSignIDUseTypeId().intValue();

                                // Only use types 3 and 28 count as logins and feed the last-login
                                // date.
                                if (typeId == 3 || typeId == 28) {
                                        loginCount++;

                                        if (lastLogin == null || cDate.after(lastLogin)) {
                                                lastLogin = cDate;
                                        }
                                }


                                // The oldest date is taken over all uses, not only logins.
                                if (oldestDate == null || cDate.before(oldestDate)) {
                                        oldestDate = cDate;
                                }
                        }
                } else if (timespan != null) {
                        // No use inside the timespan: read again without a date limit. The
                        // recursion ends after one step because the second call passes null. The
                        // statistics then start at the oldest use found instead of at the
                        // requested date.
                        return buildHistory(null, id, sessionInfo, connection);
                }

                // The statistics start at the requested date if one was given, else at the oldest
                // use read.
                Date statsFrom = timespan;

                if (statsFrom == null) {
                        statsFrom = oldestDate;
                }

                final Map<String, Object> statistics = new HashMap<String, Object>();
                statistics.put("logincount", Integer.valueOf(loginCount));
                statistics.put("lastlogindate", lastLogin);
                statistics.put("stattime", statsFrom);

                data.put("statistics", statistics);

                return data;
        }

        /**
         * Updates the status of a user.
         *
         * @param userName   User's name
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the user status
         */
        protected void updateStatus(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // Parsed before any rights check: a missing or non-numeric 'status' throws
                // NumberFormatException instead of a RestException.
                final int newStatusId = Integer.parseInt(this.getRequestParam("status"));
                final String justification = StringUtil.nullToEmpty(this.getRequestParam("justification"));
                // Holders of the general status right may set any status here. Others need the
                // unblock right for status 1 and the block right for status 2. Status 3 passes
                // this block and is checked separately below. Every other value is rejected.
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatus")) {
                        if (newStatusId == 1 && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID")) {
                                throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        } else if (newStatusId == 2 && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockSecSignID")) {
                                throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        } else if (newStatusId != 1 && newStatusId != 2 && newStatusId != 3) {
                                throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        }
                }
                Logger.logInfo("Update user status for secsignid  '" + userName + "' to " + UserStatus.getUserStatusAsString(newStatusId) + ".");

                // locking irrevocably needs its own right

                if (newStatusId == 3
                        && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to lock a secsign id irrecovably.", 403);
                }


                // Load SecSignID bean
                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);

                // -------------------------------------------------
                // Load current status of the user
                // -------------------------------------------------
                final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                // The current status is read before changing it and handed to changeUserStatus.
                final UserStatus userStatusBean = userStatusService.getUserStatus(connection, secSignID.getUserIdId());

                this.changeUserStatus(secSignID.getUserIdId(), secSignID, userStatusBean, newStatusId, justification, sessionInfo, connection);


        }

        /**
         * Locks a user; based on a given extern guid.
         *
         * @param guid       The extern guid.
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the status, no or more than one
         *                       SecSign ID matches the guid or the update fails
         */
        private void updateStatusByGuid(final String guid, RequestContext sessionInfo, Connection connection) throws RestException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);
                }
                Logger.logInfo("Update user status for a secsignid with guid '" + guid + "'.");
                final SecSignIdBl bl = new SecSignIdBl(sessionInfo, this.getRequestContext());

                try {
                        // The lookup is restricted to the caller's current organisation.
                        final SecSignID[] ids = bl.findByExtGuid(guid, this.getCurrentOrgId(), connection);
                        if (ids == null || ids.length < 1) {
                                throw new RestException("Did not find a SecSign ID for given GUID", 404);
                        }
                        // An ambiguous GUID locks nobody.
                        if (ids.length > 1) {
                                throw new RestException("Found " + ids.length + " SecSign IDs via GUID with value " + guid + ".", 409);
                        }

                        Logger.logInfo("Found secsignid '" + ids[0].getUserName() + "' for guid '" + guid + "'.");

                        this.getAuthService().lockUser(ids[0], this.getSessionUserId(), null, null,
                                "user locked via an external guid", connection);

                } catch (Exception e) {
                        // This catch also takes the 404 and 409 RestExceptions thrown above, so
                        // they reach the caller wrapped with status 500 and their message
                        // appended.
                        throw new RestException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
                }
        }

        /**
         * Activates a secsign id for intern use.
         *
         * @param id           The SecSignID of the secsign id.
         * @param skipFourEyes True to activate the user directly, false to apply the four eyes principle
         *                     if needed.
         * @param connection   DB connection according to the specified REST data source
         * @throws RestException If the number of active users cannot be checked or the status update fails
         */
        private void setInternStatus(SecSignID id, boolean skipFourEyes, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (skipFourEyes) {
                        final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                        final UserStatus userStatusBean = userStatusService.getUserStatus(connection, id.getUserIdId());

                        final boolean isOnBlack = false;
                        final Long currentUser = this.getSessionUserId();
                        this.applyUserStatus(id.getUserIdId(), id, userStatusBean, 1, "intern user", currentUser, currentUser, isOnBlack, sessionInfo, connection);
                        // Pending status shadows of the user in this organisation are removed
                        // after the status is applied, so no older request remains to be
                        // confirmed.
                        new UserStatusShadowDao(sessionInfo, this.getRequestContext()).deleteShadowsByUserIdAndOrgId(id.getUserIdId(), this.getCurrentOrgId(), connection);
                } else {

                        //check four-eyes principle only if user is allowed to change user status
                        long userCount = -1;
                        // The active-user count is only read when the caller may change user
                        // status. Otherwise it stays -1.
                        if (this.hasRightFor("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", sessionInfo, connection)) {
                                // check if only one user is active in the org, then there is no four-eyes principle
                                final AllSecSignIdUseDao restrictiveSecSignIdUseDao = new AllSecSignIdUseDao(sessionInfo, this.getRequestContext());
                                try {
                                        AllSecSignIDUse searchCriteria = new AllSecSignIDUse();
                                        // Counts users with status type 1 in the current
                                        // organisation.
                                        searchCriteria.setUserStatusTypeId(1L);
                                        searchCriteria.setOrgId(this.getCurrentOrgId());

                                        userCount = restrictiveSecSignIdUseDao.countSecSignIdUsers(searchCriteria, connection);
                                } catch (Exception e1) {
                                        final RestException e = new RestException("Cannot check number of SecSign ID user in system: " + e1.getMessage(), 500, e1);
                                        throw e;
                                }
                        }
                        // Four eyes only applies when the caller holds the status right and at
                        // least two users are active. Without the right, userCount stays -1, so
                        // the user is activated directly.
                        if (this.hasRightFor("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", sessionInfo, connection)
                                && userCount >= 2) {
                                // enforce four eyes principle
                                this.changeUserStatus(id.getUserIdId(), id, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", sessionInfo, connection);
                        } else {
                                // no four-eyes principle
                                final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                                final UserStatus userStatusBean =
                                        userStatusService.getUserStatus(connection, id.getUserIdId());

                                final boolean isOnBlack = false;
                                final Long currentUser = this.getSessionUserId();
                                // Same direct activation as in the skipFourEyes branch.
                                this.applyUserStatus(id.getUserIdId(), id, userStatusBean, 1, "intern user", currentUser, currentUser, isOnBlack, sessionInfo, connection);
                                new UserStatusShadowDao(sessionInfo, this.getRequestContext()).deleteShadowsByUserIdAndOrgId(id.getUserIdId(), this.getCurrentOrgId(), connection);
                        }
                }
        }

        /**
         * Enables restoration for a secsign id.
         *
         * @param userName   User's name
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If user is not allowed to enable restoration or user does not exist
         */
        private Map<String, Object> enableRestoration(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // A user may always enable restoration for their own login name (compared ignoring
                // case). Other IDs need the enableRestoration right.
                if (!userName.equalsIgnoreCase(this.currentUser.getLoginName()) && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.enableRestoration")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to enable restoration for a secsign id.", 403);
                }
                return this.createRestoration(this.loadSecSignId(userName, sessionInfo, connection), true, sessionInfo, connection);
        }

        /**
         * Creates a restoration. Creates and returns a fresh restoration code.
         *
         * @param secSignId  User's secSignId
         * @param enable     whether the returned map also contains the restoration info
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If the device cannot be verified or the restoration cannot be updated
         */
        private Map<String, Object> createRestoration(final SecSignID secSignId, final boolean enable, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // The device is verified before the profile or restore code is touched, so a
                // failed check changes nothing.
                DeviceTokenHelper.verifyDevice(secSignId, "SecSignIdDevice", this.getRequestParam("accesstoken"), this.currentUser, connection);
                String restoreEmail = this.getRequestParam("email");

                String restorecode = this.getRequestParam("restorecode");
                // Boolean.parseBoolean gives false for a missing value or anything other than
                // "true" (any case), which disables restoration.
                final boolean useMailServer = Boolean.parseBoolean(this.getRequestParam("enable"));
                // checkEmail is always true from here. The caller's enable flag decides whether
                // restoration info is added to the result.
                return this.updateRestoration(secSignId, restoreEmail, restorecode, useMailServer, true, enable, sessionInfo,
                        connection);
        }

        /**
         * Updates the restoration for a SecSign ID.
         *
         * @param secSignId          User's secSignId
         * @param emailAddress       New email address (used for restore code)
         * @param restoreCode        Restore code previously sent via e-mail
         * @param requiresMailServer True to enable, false to disable the restoration
         * @param checkEmail         Update the e-mail address of the profile if it differs?
         * @param insertOnEmpty      Add the restoration info to the returned map?
         * @param connection         DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If the profile cannot be updated or the restore code cannot be created
         */
        private Map<String, Object> updateRestoration(final SecSignID secSignId, final String emailAddress, final String restoreCode,
                                                      final boolean requiresMailServer, final boolean checkEmail, final boolean insertOnEmpty, RequestContext sessionInfo,
                                                      Connection connection) throws RestException, SQLException, ServiceException {

                if (requiresMailServer) {
                        Logger.logInfo("Enable restoration for secsignid '" + secSignId + "'.");
                } else {
                        Logger.logInfo("Disable restoration for secsignid '" + secSignId + "'.");
                }

                /*
                 * Update e-mail address in SecSign ID profile
                 */
                if (checkEmail && !StringUtil.isNullOrEmpty(emailAddress) && !StringUtil.equalsIgnoreCaseNullable(loadIdProfile(secSignId.getUserName(), true, sessionInfo, connection).getEmailAddress(), emailAddress)) {
                        // Runs only for a non-empty address that differs, ignoring case, from the
                        // stored one. The old profile carries only the user id, used to select the
                        // row to update.
                        final IdProfile oldProfile = new IdProfile();
                        oldProfile.setUserIdId(secSignId.getUserIdId());
                        final IdProfile newProfile = new IdProfile();
                        newProfile.setEmailAddress(emailAddress);
                        // A changed address is always stored as unverified.
                        newProfile.setEmailAddressVerifd(Boolean.FALSE);
                        try {
                                DaoFactory.<IdProfileDao>getDao(IdProfileDao.class).updateProfile(newProfile, oldProfile, connection);
                        } catch (DatabaseException e) {
                                throw new RestException("Cannot update id profile of SecSignID '" + secSignId.getUserName() + "': " + e.getMessage(), e);
                        }
                }

                try {
                        final boolean createNew = true;
                        final Long userGroupId = secSignId.getOrgId();

                        final String newCode = this.getAuthService().createRestoreCode(secSignId.getUserName(), userGroupId, requiresMailServer, false, createNew,
                                restoreCode, null, connection);
                        // Set on the bean before getRestorationInfo reads it below.
                        secSignId.setRestoreCode(newCode);
                        secSignId.setIsTempAccount(Boolean.TRUE);

                        final Map<String, Object> data;
                        if (insertOnEmpty) {
                                data = this.getRestorationInfo(secSignId, sessionInfo, connection);
                        } else {
                                data = new HashMap<String, Object>();
                        }

                        // Put last, so it replaces any "restorecode" entry from
                        // getRestorationInfo.
                        data.put("restorecode", newCode);
                        return data;
                } catch (EmailPatternException e) {
                        Logger.logStackTrace(e);
                        // Default message key. Error code 17 switches to another key that takes
                        // the SecSign ID name as argument.
                        int msgKey = 9000000;
                        String args[] = null;
                        // error code 17: special message naming the SecSign ID
                        if (e.getErrorCode() == 17) {
                                msgKey = 6500000;
                                args = new String[]{secSignId.getUserName()};
                        }
                        throw new RestException(e.getMessage(), msgKey, args, e);
                }

        }

        /**
         * Resets the user ID data of the SecSign ID identified by the specified name.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If the user doesn't exist or the reset fails
         */
        protected void resetUserIdData(String userName, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);
                this.resetUserIdDataForUserId(secSignID.getUserIdId(), sessionInfo, connection);
        }

        /*
         * ----------------------------- <LOGIN METHODS> -----------------------------
         */

        /**
         * Checks if current user is allowed to update login methods and verifies and stores the
         * new login methods if user is allowed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update login methods or user doesn't exist
         */
        private void checkAndUpdateLoginMethods(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update login type.", 403);
                }

                this.updateLoginMethods(userName, sessionInfo, connection);
        }

        /**
         * Extracts selected user groups and sets them for the SecSign ID identified by the specified name.
         * Note that this action is skipped if no user groups are left in order to prevent that all user groups are removed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws SQLException  in case of an illegal database operation
         * @throws RestException If the current user groups of the user cannot be read
         */
        private void updateLoginMethods(final String userName, RequestContext sessionInfo, Connection connection)
                throws SQLException, RestException, ServiceException {
                Logger.logInfo("Update user login method for SecSign ID '" + userName
                        + "'.");

                // One selected login method may map to several groups. Duplicates are merged when
                // added to the set below.
                List<Long> loginMethods = this.getLongList("loginmethodselection");
                List<String> groups = new LinkedList<String>();
                for (Long loginMethod : loginMethods) {
                        for (final UserGroup group : UserGroupLoginUtils.getUserGroupsForLoginType(this.getCurrentOrgId(), connection, loginMethod)) {
                                groups.add(group.getName());
                        }
                }

                UserGroupDao userGroupDao = new UserGroupDao(sessionInfo, this.getRequestContext());

                final SecSignID id = this.loadSecSignId(userName, sessionInfo, connection);
                List<UserGroup> oldGroups;
                Set<String> oldGroupsNames = new HashSet<>();
                try {
                        oldGroups = userGroupDao.findGroupsOfUser(id.getUserIdId(), false, false, connection);
                        for (UserGroup group : oldGroups) {
                                // 'Anonymous' (any case) and unnamed groups are left out, so they
                                // are not submitted again.
                                if (group.getName() != null && !group.getName().equalsIgnoreCase("Anonymous")) {
                                        oldGroupsNames.add(group.getName());
                                } else {
                                        Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                                }
                        }
                } catch (ServiceException e) {
                        Logger.logError("Cannot get usergroups of user with id '" + id.getUserIdId() + "'");
                        throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
                }


                List<String> allLoginMethods = new LinkedList<>();
                List<UserGroup> allUserGroups = UserGroupLoginUtils.getAllUserGroups(this.getCurrentOrgId(), connection);
                if (!allUserGroups.isEmpty()) {
                        for (UserGroup group : allUserGroups) {
                                allLoginMethods.add(group.getName());
                        }
                }
                // Every login-type group of the organisation is removed from the user's current
                // groups, so groups unrelated to login methods survive and only the selected login
                // groups are added back. Example: current {Staff, LoginA}, all login groups
                // {LoginA, LoginB}, selection giving {LoginB} results in {Staff, LoginB}. The
                // removal here is case-sensitive, unlike the 'Anonymous' check above.
                allLoginMethods.forEach(oldGroupsNames::remove);
                oldGroupsNames.addAll(groups);

                // An empty result skips the update, so a user is never left without any group. An
                // empty selection for a user holding only login groups therefore changes nothing.
                if (CollectionUtils.isNotEmpty(oldGroupsNames)) {
                        ServiceLocator.getInstance().getService(UserGroupService.class).updateUserGroups(id.getUserIdId(), oldGroupsNames, false, true,
                                this.getCurrentOrgId(), this.getRequestContext());
                }
        }

        /*
         * ------------------------------ </LOGIN METHODS> -------------------
         */

        /*
         * ---------------------------- <LOGIN TYPES> ----------------------
         */

        /**
         * Checks if current user is allowed to update login type and verifies and stores the
         * new login type if user is allowed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update login type, user doesn't exist
         *                       or login type is null
         */
        private void checkAndUpdateLoginType(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update login type.", 403);
                }

                this.updateLoginType(userName, this.getCurrentOrgId(), sessionInfo, connection);
        }

        /**
         * Extracts selected login type and sets it for the SecSign ID identified by the specified
         * name. Fails if no login type is specified.
         *
         * @param userName   Name of the user who's login type shall be updated
         * @param orgId      Organisation ID for which login type shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException    If user doesn't exist, login type is missing or cannot be parsed
         * @throws ServiceException If the login type cannot be stored
         */
        private void updateLoginType(String userName, Long orgId, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                Logger.logInfo("Update user login type for SecSign ID '" + userName + "'.");

                final String loginTypeParam = this.getRequestParam("logintype",
                        "userlogintype");

                // A missing or empty login type is rejected with 400 before the SecSign ID is
                // looked up.
                if (StringUtil.isNullOrEmpty(loginTypeParam)) {
                        throw new RestException("Cannot update login type as no login type was specified for SecSignID '" + userName + "'.", 400);
                }

                Integer loginType = null;
                try {
                        // Non-numeric input, including surrounding whitespace, gives 400.
                        loginType = Integer.valueOf(loginTypeParam);
                } catch (NumberFormatException e) {
                        throw new RestException("Cannot parse login type (" + loginTypeParam + ") of SecSignID '" + userName + "': " + e.getMessage(), 400, e);
                }

                final SecSignID id = this.findSecSignIdForOrg(userName, orgId, true, sessionInfo, connection);
                try {
                        DaoFactory.<SecSignIdBl>getDao(SecSignIdBl.class).updateLoginType(id, loginType, connection);
                } catch (EmailPatternException e) {
                        // Rethrown as ServiceException, not as RestException.
                        throw new ServiceException("Cannot update login type of SecSignID '" + userName + "'", e);
                }
        }

        /*
         * ------------------------ </LOGIN TYPES> ---------------------
         */

        /*
         * --------------------------- <EXTENDED DATA> ----------------------
         */

        /**
         * Checks if current user is allowed to update extended data and updates the value if user
         * is allowed.
         *
         * @param userName   Name of the user for which ext data shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update ext data, user doesn't exist or
         *                       ext data type is null
         */
        private void updateExtData(final String userName, RequestContext sessionInfo,
                                   Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtData")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update extended data.", 403);
                }
                String extDataType = this.getRequestParam("extdatatype");
                final String[] values = listToArray(this.getStringList("extdata"));

                if (StringUtil.isNullOrEmpty(extDataType)) {
                        throw new RestException("Cannot update ext data for for secsignid '" + userName + "'. No ext data type was given.", 400);
                }

                /*
                 * Remove prefix 'ExtPersonData.' from string if necessary.
                 */
                if (extDataType.startsWith("ExtPersonData.")) {
                        // 14 is the length of "ExtPersonData.", so "ExtPersonData.foo" becomes
                        // "foo".
                        extDataType = extDataType.substring(14);
                }

                Logger.logInfo("Update user ext data '" + extDataType + "' for secsignid '" + userName + "'.");

                final SecSignIdBl secSignIdBl = new SecSignIdBl(sessionInfo, this.getRequestContext());

                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);

                //check personDataTypeName
                final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(sessionInfo, this.getRequestContext());
                final PersonDataType extPsnDataType = personDataTypeDao.findByName(extDataType, connection);
                if (extPsnDataType == null) {
                        throw itemNotFound("personDataType", (Object) extDataType);
                }
                int extensionId = extPsnDataType.getId().intValue();

                //check if is multi valued
                if (PersonDataTypeDao.isMultiValued(extPsnDataType.getId())) {
                        // Multi-valued types go through storeExtValues with the extension id as
                        // type. That method only accepts 11, 12 and 14 to 17 and rejects every
                        // other id as an unknown parameter.
                        storeExtValues(userName, extensionId, values, sessionInfo, connection);
                } else {
                        // A null array comes from an empty or missing 'extdata' list (see
                        // listToArray) and deletes the value.
                        if (values == null) { // Delete specified ext data
                                secSignIdBl.deleteExtPersonData(userName, this.getCurrentOrgId(), extensionId, connection);
                        } else { // Update ext data with specified value
                                // All values are validated before any is written, so one invalid
                                // value leaves the stored data untouched.
                                for (String value : values) {
                                        this.validateExtPersonData(secSignID.getUserIdId(), extPsnDataType, value, sessionInfo, connection);
                                }
                                try {
                                        secSignIdBl.setExtPersonDataValues(userName, this.getCurrentOrgId(), extensionId, values, connection);
                                } catch (DatabaseException e) {
                                        Logger.logStackTraceWithMessage(e, "Cannot update ext data '" + extDataType + "'");
                                        throw serverErrorWithCause("Cannot update ext '" + extDataType + "'", e);
                                }
                        }
                }
        }

        /**
         * Null or empty input gives null, which callers treat as "delete the value". Otherwise a
         * new array holding the same elements is returned.
         */
        private static String[] listToArray(List<String> items) {
                return !CollectionUtils.isNotEmpty(items) ? null
                        : new ArrayList<String>(items).toArray(new String[0]);
        }

        /**
         * Updates or sets the external username for the SecSign ID identified by the specified
         * name within the organization of the then logged in REST user.
         *
         * @param userName   Name of the user for which username shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the external username
         */
        protected void updateExtLoginName(final String userName, RequestContext sessionInfo,
                                          Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update external signme login name.", 403);
                }

                this.updateExtValue(userName, 12, sessionInfo, connection);
        }

        /**
         * Updates or sets the external-GUID for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the guid shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the external guid
         */
        protected void updateExtGuid(final String userName, RequestContext sessionInfo,
                                     Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtGUID")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update external guid.", 403);
                }

                this.updateExtValue(userName, 11, sessionInfo, connection);
        }

        /**
         * Updates or sets the person id for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the person id shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the person id
         */
        protected void updateExtPersonId(final String userName, RequestContext sessionInfo,
                                         Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update person id.", 403);
                }

                this.updateExtValue(userName, 14, sessionInfo, connection);
        }

        /**
         * Updates or sets the customer id for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the customer id shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the customer id
         */
        protected void updateExtCustomerId(final String userName, RequestContext sessionInfo,
                                           Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update customer id.", 403);
                }

                this.updateExtValue(userName, 15, sessionInfo, connection);
        }

        /**
         * Updates or sets a new eppn shibboleth. The given SecSignID identified by the given name will be used.
         * The rights to change it can be managed via rights 'welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth'.
         *
         * @param userName   The name of the secsign id.
         * @param connection The connection to work with.
         * @throws RestException If user is not allowed to update the external eppn
         */
        protected void updateExtEppn(final String userName, RequestContext sessionInfo,
                                     Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update external eppn.", 403);
                }

                this.updateExtValue(userName, 16, sessionInfo, connection);
        }

        /**
         * Updates or sets the employee number for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the employee number shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update external employee number
         */
        protected void updateExtEmployeeNumber(final String userName, RequestContext sessionInfo,
                                               Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update external employee number.", 403);
                }

                this.updateExtValue(userName, 17, sessionInfo, connection);
        }

        /**
         * Updates or sets the external value of the given type for the SecSignID identified by the
         * given name. The values are read from the request parameter belonging to the type.
         *
         * @param secSignIdName The name of the secsign id.
         * @param type          The type of the ext value.
         * @param connection    The connection to work with.
         * @throws RestException If the type is unknown or the values cannot be stored
         */
        protected void updateExtValue(final String secSignIdName, int type, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final String paramName;

                // Maps the ext type to its request parameter. The accepted types must match the
                // switch in storeExtValues.
                switch (type) {
                        case 12:
                                paramName = "extusername";
                                break;
                        case 11:
                                paramName = "extguid";
                                break;
                        case 14:
                                paramName = "extpersonid";
                                break;
                        case 15:
                                paramName = "extcustomerid";
                                break;
                        case 16:
                                paramName = "exteppnshibboleth";
                                break;
                        case 17:
                                paramName = "extemployeeno";
                                break;
                        default:
                                throw unknownPostedParameter();
                }

                final List<String> values = this.getStringList(paramName);
                // An empty or missing parameter list becomes null and therefore removes the value.
                this.storeExtValues(secSignIdName, type, listToArray(values), sessionInfo, connection);
        }

        /**
         * Stores the external values.
         *
         * @param secSignIdName The name of the secsign id.
         * @param type          The type of the ext value to add.
         * @param values        The values.
         * @throws RestException If the type is unknown, a shadow entry with the same value waits for
         *                       confirmation or the values cannot be stored
         */
        private void storeExtValues(final String secSignIdName, int type, String[] values, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final String name; // name for output
                final String allowedRightName; // right name

                // Extract ext value name and right name
                switch (type) {
                        case 12:
                                name = "user/login name";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                                break;
                        case 11:
                                name = "guid";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                                break;
                        case 14:
                                name = "person id";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                                break;
                        case 15:
                                name = "customer id";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                                break;
                        case 16:
                                name = "eppn shibboleth";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                                break;
                        case 17:
                                name = "employee number";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                                break;
                        default:
                                // Unknown extension value
                                throw this.unknownPostedParameter();
                }

                Logger.logInfo("Update user external '" + name + "' for secsignid '" + secSignIdName + "'.");

                final SecSignIdBl secSignIdBl = new SecSignIdBl(sessionInfo, this.getRequestContext());
                // Loading the ID first makes an unknown name fail before anything is written.
                final SecSignID secSignID = this.loadSecSignId(secSignIdName, sessionInfo, connection);

                final PersonDataType extExtensionValue = this.loadPersonDataType(secSignID.getUserIdId(), type, values, sessionInfo, connection);

                // With the right, changes are not written directly but queued as shadow entries
                // that wait for confirmation.
                if (this.hasRightFor(allowedRightName, sessionInfo, connection)) {

                        ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(sessionInfo, this.getRequestContext());

                        //only if new secsignid has unique extField
                        if (ArrayUtils.isNotEmpty(values)) {
                                // For unique ext fields, a pending shadow with the same value is
                                // only accepted if it belongs to this same SecSign ID (name
                                // compared ignoring case). A shadow of any other ID gives 409.
                                if (extExtensionValue.getUniqueValue()) {
                                        for (String value : values) {
                                                SecSignID matchedUserOfShadow = extPersonDataShadowDao.findShadowByValue(value, type, this.getCurrentOrgId(), connection);
                                                if (matchedUserOfShadow != null) {
                                                        if (!matchedUserOfShadow.getUserName().equalsIgnoreCase(secSignIdName)) {
                                                                throw new RestException("Cannot update SecSignID because ext " + name + " shadow entry '" + value + "' already exists and waits for confirmation.", 409);
                                                        }
                                                }
                                        }
                                }
                        }

                        try {
                                final ExtPersonData extPersonData = secSignIdBl.getExtPersonDataForSecSignId(secSignIdName, this.getCurrentOrgId(), Long.valueOf((long) type), connection);

                                ExtPersonData extPsnData;
                                UserId selectedUserId;
                                // Without an existing ext record, a placeholder holding one empty
                                // string is created, so the shadow entries have a record to refer
                                // to.
                                if (extPersonData == null) {
                                        UserIdManager userIdManager = new UserIdManager(sessionInfo, this.getRequestContext());

                                        UserId userIdWithPsnData = userIdManager.getUserIdWithDetails(secSignID.getUserIdId(), connection);
                                        this.updateUserId(userIdWithPsnData);

                                        //create new ExtPersonDataBean
                                        selectedUserId = userIdWithPsnData;

                                        final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(sessionInfo, this.getRequestContext());
                                        extPsnData = extPersonDataDao.createExtPersonData(selectedUserId.getPersonId(), (long) type, new String[]{""},
                                                this.getCurrentOrgId(), connection);

                                } else {
                                        extPsnData = extPersonData;
                                }

                                /*
                                 * Update shadow table
                                 */
                                if (ArrayUtils.isNotEmpty(values)) {
                                        // One UPDATE shadow per value. With no values, a single
                                        // DELETE shadow is written instead.
                                        for (String value : values) {
                                                this.addExtPersonDataShadow(value, extPsnData, secSignIdName, connection);
                                        }
                                } else {
                                        this.addExtPersonDataShadow(null, extPsnData, secSignIdName, connection);
                                }
                        } catch (DatabaseException e) {
                                throw this.serverErrorWithCause("Cannot store ext person data of SecSignID '" + secSignIdName + "' in shadow table", e);
                        }
                }
                // otherwise the values are stored directly without a shadow entry
                else {
                        if (ArrayUtils.isEmpty(values)) { // Delete specified ext data
                                secSignIdBl.deleteExtPersonData(secSignIdName, this.getCurrentOrgId(), type, connection);
                        } else { // Update ext data with specified value
                                try {
                                        secSignIdBl.setExtPersonDataValues(secSignIdName, this.getCurrentOrgId(), type, values, connection);
                                } catch (DatabaseException e) {
                                        throw new RestException("Cannot update ext " + name + ": " + e.getMessage(), 500, e);
                                }
                        }
                }

                // Runs after both the shadow path and the direct path, but not when an exception
                // is thrown.
                this.evictCache();
        }

        /**
         * Adds a new secsignId-ExtPersonData shadow entry
         *
         * @param extValue   The extValue of ExtPersonData, null to remove it
         * @param extPsnData The ES ExtPersonData
         * @param userName   The secSignIdName if exists
         * @param connection The connection to work with
         * @throws RestException If another update of the ext person data waits for confirmation
         */
        private void addExtPersonDataShadow(String extValue, ExtPersonData extPsnData, String userName,
                                            Connection connection) throws
                RestException, DatabaseException, ServiceException, SQLException, MaxLengthException {
                // Uses RequestContext.current(), as this method gets no session context.
                final ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(RequestContext.current(), this.getRequestContext());
                final ExtPersDatShadow extPersDatShadow = extPersonDataShadowDao.createShadow(extPsnData);
                extPersDatShadow.setShadowCreatedBy(this.getSessionUserId());
                extPersDatShadow.setShadowOrgId(this.getCurrentOrgId());
                extPersDatShadow.setShadowDateCreated(new Date());
                // A null value becomes a DELETE shadow with no content. Any other value becomes an
                // UPDATE carrying that value.
                if (null == extValue) {
                        extPersDatShadow.setShadowActionType(ActionType.DELETE);
                        extPersDatShadow.setContent(null);
                } else {
                        extPersDatShadow.setShadowActionType(ActionType.UPDATE);
                        extPersDatShadow.setContent(extValue);
                }
                // persist shadow
                try {
                        // A constraint violation means a shadow for this record is already
                        // pending, so it is reported as a 409 conflict.
                        extPersonDataShadowDao.saveShadow(extPersDatShadow, connection);
                } catch (SQLIntegrityConstraintViolationException e) {
                        throw new RestException("Cannot update ext person data of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, e);
                }
        }

        /*
         * --------------------------- </EXTENDED DATA> ---------------------
         */

        /*
         * --------------------------- <BBS & EXPORT DATA> --------------------
         */

        /**
         * Sets BBS and export data to null for the SecSign ID
         * identified by the specified name.
         *
         * @param userName   Name of user for which BBS and export data shall be removed
         * @param connection DB connection according to the specified REST data source
         * @return an empty map
         * @throws RestException If user is not allowed update BBS or export data, user doesn't exist
         *                       exceptions are thrown which occur while committing
         *                       changes to the database
         */
        protected Map<String, Object> updateBbsExportData(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData")) {
                        throw new RestException("User '" + this.currentUser.getUserName() + "' is not allowed to update bbs data and export data.", 403);
                }

                // The response map is returned empty in every branch.
                final Map<String, Object> response = new HashMap<String, Object>();

                // With the right, a DELETE shadow with both BBS export dates cleared is queued for
                // confirmation. Without it, the user is reactivated directly.
                if (this.hasRightFor("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", sessionInfo, connection)) {
                        Logger.logSevere("Store idprofile for secsignid '" + userName + "' in shadow database table.");

                        IdProfile idProfile = this.loadIdProfile(userName, false, sessionInfo, connection);

                        /*
                         * Store idProfile in shadow table
                         */
                        final ProfileShadowDao profileShadowDao = new ProfileShadowDao(sessionInfo, this.getRequestContext());
                        final IdProfileShadow shadow = profileShadowDao.createShadow(idProfile);

                        shadow.setShadowOrgId(this.getCurrentOrgId());
                        shadow.setShadowCreatedBy(this.getSessionUserId());
                        shadow.setShadowDateCreated(new Date());
                        shadow.setShadowActionType(ActionType.DELETE);
                        shadow.setBbsExportDate1(null);
                        shadow.setBbsExportDate2(null);

                        try {
                                profileShadowDao.saveShadow(shadow, connection);
                        } catch (DatabaseException e) {
                                throw this.serverErrorWithCause("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", e);
                        } catch (SQLIntegrityConstraintViolationException e) {
                                // A pending shadow for this profile blocks a second one.
                                throw new RestException("Cannot update id profile of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, e);
                        }
                } else {
                        SecSignID secSignId = this.loadSecSignId(userName, sessionInfo, connection);
                        this.reactivateUser(secSignId, this.getSessionUserId(), null, sessionInfo, connection);
                }

                return response;
        }

        /*
         * --------------------------- </BBS & EXPORT DATA> ---------------------
         */
}

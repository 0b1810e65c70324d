package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

public class SecSignIdRestResource extends UserResource
{
    private static final String SECSIGNID_DATARIGHT = "welroren.secsignid.rest.v1.SecSignId";

    private static final String CREATE_ADMIN_SECSIGNID_DATARIGHT = SECSIGNID_DATARIGHT + ".createSecSignIdAsAdmin";
    private static final String CREATE_ADMIN_SECSIGNID_ORG_DATARIGHT = SECSIGNID_DATARIGHT + ".createSecSignIdAsAdminInDifferentOrg";

    private static final String SYSADMIN_GROUP_NAME = "SysAdmin";

    public static final String PARAM_STATUS = "status";
    private static final String PARAM_DATEFROM = "datefrom";
    private static final String PARAM_DATEUNTIL = "dateuntil";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_SECSIGNID = "secsignid";
    private static final String PARAM_NEWPWD = "newpwd";
    private static final String PARAM_NEWUSERPWD = "newuserpwd";
    private static final String PARAM_GROUPS_TO_ADD = "groupsToAdd";
    private static final String PARAM_SUPPRESS_CREATED_MAIL = "suppressmail";

    private UserConfig userConfig;

    /**
     * Creates a new secsign id as admin, optionally in another org and assigned to a user group.
     */
    private final Map<String, Object> createAdminSecSignId(final Long requestOrgId,
                                                           final Long userGroupId,
                                                           final RequestContext requestContext,
                                                           final Connection connection)
            throws RestException, SQLException, ServiceException
    {
        String loggingName;
        Long newUserOrgId;

        if (!hasDataRight(CREATE_ADMIN_SECSIGNID_DATARIGHT))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create "
                    + "secsignid and set the new secsign id as admin.", 403);
        }

        newUserOrgId = null == requestOrgId ? getOrgId() : requestOrgId;

        loggingName = "Admin/Internal user";

        if (!(newUserOrgId.equals(getOrgId())))
        {
            if (!hasDataRight(CREATE_ADMIN_SECSIGNID_ORG_DATARIGHT))
            {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create "
                        + "secsignid in another org and set the new secsign id as admin.", 403);
            }

            loggingName = "Admin for another org";
        }

        String userId = getRequestParam(PARAM_SECSIGNID);
        String externalUserGuid = getRequestParam("extguid");
        Map<String, Object> resultMap = createSecSignId(userId, newUserOrgId, null, null, externalUserGuid,
                new NamedNumber(10, "User was created with a usergroup/userrole. (" + loggingName + ")"),
                requestContext, connection);

        Logger.logSevere("Update user '" + userId + "' and set characteristics for 'intern' users "
                + "by assign to usergroup with ID '" + userGroupId + "'.");

        SecSignID newUser = findSecSignIdForOrg(userId, newUserOrgId, true, requestContext, connection);


        UserGroupDao userGroupDao = new UserGroupDao(requestContext, getRequestContext());
        UserRoleDao userRoleDao = new UserRoleDao(requestContext, getRequestContext());

        if (null != userGroupId)
        {
            UserGroup selectedUserGroup;

            try
            {
                selectedUserGroup = userGroupDao.findById(userGroupId, newUserOrgId, connection);
            }
            catch (Exception e)
            {
                throw new RestException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
            }

            if (null == selectedUserGroup)
            {
                throw new RestException("No usergroup found with id '" + userGroupId + "'.", 400);
            }

            addUserToGroup(selectedUserGroup, newUser.getUserIdId(), requestContext, connection);
        }

        if (!(newUserOrgId.equals(getOrgId())))
        {
            Long sysAdminUserGroupId = userGroupDao.findByName(SYSADMIN_GROUP_NAME, newUserOrgId, connection);

            if (null == sysAdminUserGroupId)
            {
                Logger.logWarning("The org with ID '" + newUserOrgId + "' does not have a " + SYSADMIN_GROUP_NAME + " usergroup. "
                        + "Create a new group.");

                UserGroup sysAdminUserGroup = new UserGroup();
                sysAdminUserGroup.setOrgId(newUserOrgId);
                sysAdminUserGroup.setName(SYSADMIN_GROUP_NAME);

                try
                {
                    userGroupDao.insert(sysAdminUserGroup, connection);
                }
                catch (DatabaseException | ServiceException | SQLException e)
                {
                    throw new RestException("Cannot create " + SYSADMIN_GROUP_NAME + " group in org with ID '"
                            + newUserOrgId + "': " + e.getMessage(), 500, e);
                }
            }

            if (null == userGroupId
                    || !userGroupId.equals(sysAdminUserGroupId))
            {
                try
                {
                    userRoleDao.assignUser(newUser.getUserIdId(), connection);
                }
                catch (ServiceException | SQLException | DatabaseException e)
                {
                    throw new RestException("Cannot add user to " + SYSADMIN_GROUP_NAME + " group in org with ID '"
                            + newUserOrgId + "': " + e.getMessage(), 500, e);
                }
            }
        }

        if (hasParam("logintype")
                || hasParam("userlogintype"))
        {
            setInternUserCharacteristics(userId, newUserOrgId, requestContext, connection);
        }

        SecSignIdBl secSignIdBl = new SecSignIdBl(requestContext, getRequestContext());

        Logger.logSevere("User will be sent an email with generated password to activate user '" + newUser + "'.");
        {
            String explicitUserPassword = getRequestParam(PARAM_NEWUSERPWD);

            String userPassword = StringUtil.hasText(explicitUserPassword)
                    ? explicitUserPassword
                    : getAuthService().generatePassword(userId, 2, getOrgId(), connection);

            try
            {
                secSignIdBl.setInitialPassword(newUser, userPassword, connection);
            }
            catch (Exception e)
            {
                throw new RestException("The password cannot be updated for '" + userId + "' to sent an email: "
                        + e.getMessage(), 500, e);
            }

            try
            {
                EmailPatternUtils.createBuilder(9, newUserOrgId)
                        .addRecipient(newUser)
                        .addTag("SECSIGNID", userId)
                        .addTag("USER_NAME", userId)
                        .addTag("USER_PASSWORD", userPassword)
                        .send(connection);
            }
            catch (Exception e)
            {
                Logger.logStackTraceWithMessage(e, "Cannot send email to SecSign ID '" + userId + "'");

                String errorMessage = "Cannot send email to SecSign ID '" + userId + "'. "
                        + "Wrong email address in users profile? "
                        + "(Original error message: " + e.getMessage() + ").";
                addMessage(errorMessage);
            }
        }

        // finish user set-up
        finishUserSetup(newUser, !newUserOrgId.equals(getOrgId()), requestContext, connection);

        return resultMap;
    }

    /**
     * Creates a new secsign id
     *
     * @param userId            the name / id of the created user
     * @param newUserOrgId      the ID of the org the user is created in
     * @param certChain         the certificate of the user
     * @param receivedIdProfile the profile of the user
     * @param externalUserGuid  the external user guid
     * @param contactType       the reason why the user should be created
     * @param requestContext    the request context
     * @param connection        the database connection
     * @return a map that containes the userId
     * @throws RestException if the user can't be created
     */
    private final Map<String, Object> createSecSignId(String userId,
                                                      Long newUserOrgId,
                                                      byte[] certChain,
                                                      IdProfile receivedIdProfile,
                                                      String externalUserGuid,
                                                      NamedNumber contactType,
                                                      RequestContext requestContext,
                                                      Connection connection)

            throws RestException
    {
        Map<String, Object> resultMap = null;

        try
        {
            if (StringUtil.isNullOrEmpty(userId))
            {
                throw new RestException("Cannot create a SecSignID with empty username.", 400);
            }

            // lower case the loginname
            userId = userId.toLowerCase();

            if (StringUtil.isNullOrEmpty(userId))
            {
                throw new RestException("Cannot create a SecSignID with empty username.", 400);
            }

            if (null == newUserOrgId)
            {
                Logger.logSevere("Org ID of new user is null. Get the session/hostname org ID.");
                newUserOrgId = getOrgId();
            }

            // check if the user is the first created account
            boolean isFirstAccount = false;
            long numberOfAccounts = countSecSignIds(connection);

            if (numberOfAccounts < 1)
            {
                numberOfAccounts = countActiveSecSignIds(connection);
                if (numberOfAccounts < 1)
                {
                    isFirstAccount = true;
                }
            }

            Logger.logInfo("Create" + (isFirstAccount ? " the first" : "") + " secsign id with new name '" + userId + "'.");

            // process id profile
            IdProfile idProfile = null == receivedIdProfile
                    ? buildIdProfile((Collection) null)
                    : receivedIdProfile;

            IdProfileSync sync = new IdProfileSync(requestContext, getRequestContext());
            sync.sync(idProfile, null, newUserOrgId, connection);

            boolean accountIsActive = false;
            Long creatingUserId = getSessionUserId();

            // create login name and account
            getAuthService().createAccount(userId, null, newUserOrgId, idProfile, accountIsActive, certChain, false,
                    externalUserGuid, creatingUserId, contactType, connection);

            Logger.logInfo("Created SecSign ID with username '" + userId + "' in org '" +
                    requestContext.getOrgName(newUserOrgId, connection) + "'.");

            resultMap = new HashMap<>();
            resultMap.put(PARAM_SECSIGNID, userId);

            // To set the id profile we need the user id id, but we get it only
            // after the creation of the user. Thus, we load
            // it afterwards and set the id profile.
            SecSignID currentUser = findSecSignIdForOrg(userId, newUserOrgId, true, requestContext, connection);

            // merge the id profile into a potentially existing profile
            IdProfileDao idProfileDao = new IdProfileDao(requestContext, getRequestContext());

            IdProfile filter = new IdProfile();
            filter.setUserIdId(currentUser.getUserIdId());

            idProfileDao.merge(idProfile, filter, connection);

            // updating/adding shipping address
            JsonObject json = getJsonRequest().getJsonPayload();

            if (null != json
                    && json.hasKey("shippingaddress"))
            {
                JsonObject shippingAddress = json.getJsonObject("shippingaddress");

                String co = shippingAddress.getString("co");
                String address1 = shippingAddress.getString("address1");
                String address2 = shippingAddress.getString("address2");
                String zipCode = shippingAddress.getString("zip");
                String city = shippingAddress.getString("city");
                String countryIso = shippingAddress.getString("country");

                if (StringUtil.hasText(address1)
                        || StringUtil.hasText(zipCode)
                        || StringUtil.hasText(city))
                {
                    // Have legit input => update/add shipping address
                    UserIdManager userIdManager = new UserIdManager(requestContext, getRequestContext());

                    Person person = loadPersonTable(currentUser.getUserIdId(), requestContext, connection);

                    ContactDao contactService = new ContactDao(requestContext, getRequestContext());

                    Contact contact = person.getContact(ContactType.typeIdTwo);

                    if (null == contact)
                    {
                        // Create
                        contact = new Contact();
                        contact.setPerson(person);
                        contact.setContactTypeId(ContactType.typeIdTwo);
                    }

                    // Set values
                    contact.setCo(co);
                    contact.setAddress1(address1);
                    contact.setAddress2(address2);
                    contact.setZipCode(zipCode);
                    contact.setCity(city);
                    contact.setCountryId(userIdManager.getCountryId(countryIso, connection));

                    // Save
                    if (null == contact.getId()) // Insert?
                    {
                        contactService.insert(contact, connection);
                        Logger.logSevere("Inserted contact " + contact + " for " + "SecSignID '" + userId + "'");
                    }
                    else
                    {
                        contactService.update(contact, connection);
                        Logger.logSevere("Updated contact " + contact + " for " + "SecSignID '" + userId + "'");
                    }
                }
            }

            // ext person data
            String extPersonId = getRequestParam("extpersonid");

            SecSignIdBl secSignIdBl = new SecSignIdBl(requestContext, getRequestContext());

            if (null != extPersonId)
            {
                loadPersonDataType(currentUser.getUserIdId(), 14, new String[]{extPersonId}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 14, new String[]{extPersonId}, connection);
            }

            // ext customer data
            String extCustomerId = getRequestParam("extcustomerid");

            if (null != extCustomerId)
            {
                loadPersonDataType(currentUser.getUserIdId(), 15, new String[]{extCustomerId}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 15, new String[]{extCustomerId}, connection);
            }

            // ext Shibboleth ID
            String extPersonValue = getRequestParam("exteppnshibboleth");

            if (null != extPersonValue)
            {
                loadPersonDataType(currentUser.getUserIdId(), 16, new String[]{extPersonValue}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 16, new String[]{extPersonValue}, connection);
            }

            // ext employee number
            String extEmployeeNo = getRequestParam("extemployeeno");

            if (null != extEmployeeNo)
            {
                loadPersonDataType(currentUser.getUserIdId(), 17, new String[]{extEmployeeNo}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 17, new String[]{extEmployeeNo}, connection);
            }
            // add user groups according to the request paras
            if (hasParam(PARAM_GROUPS_TO_ADD))
            {
                List<String> groupsToAdd = getStringList(PARAM_GROUPS_TO_ADD);
                if (!groupsToAdd.isEmpty())
                {
                    ServiceLocator.getInstance().getService(IdProfileService.class).addMembers(currentUser.getUserIdId(), groupsToAdd,
                            true, false, newUserOrgId, getRequestContext());
                }
            }

            if (hasParam("loginMethod"))
            {
                List<String> groupsToAdd = new LinkedList<>();
                for (Long loginMethod : getLongList("loginMethod"))
                {
                    for (UserGroup group : UserGroupLoginUtils.getUserGroupsForLoginType(getOrgId(), connection, loginMethod))
                    {
                        groupsToAdd.add(group.getName());
                    }
                }
                if (!groupsToAdd.isEmpty())
                {
                    ServiceLocator.getInstance().getService(IdProfileService.class).addMembers(currentUser.getUserIdId(), groupsToAdd,
                            true, false, newUserOrgId, getRequestContext());
                }
            }

            // create password
            String password = getRequestParam(PARAM_NEWPWD);
            boolean generatepwd = Boolean.parseBoolean(getRequestParam("generatepwd"));

            if (generatepwd
                    && StringUtil.isNullOrEmpty(password))
            {
                password = getAuthService().generatePassword(userId, 2, newUserOrgId, connection);
            }

            if (StringUtil.hasText(password))
            {
                setPassword(currentUser, password, 2, newUserOrgId, connection);

                try
                {
                    secSignIdBl.updateLoginType(currentUser, 2, connection);
                }
                catch (EmailPatternException ee)
                {
                    throw toHttpException("Cannot update login type of SecSignID '" + userId + "'", ee);
                }
            }

            // some more specialities if the created account is for the first
            // superadmin
            if (isFirstAccount
                    && StringUtil.hasText(password))
            {
                SecSignID whereId = new SecSignID();
                whereId.setUserIdId(currentUser.getUserIdId());
                SecSignID newId = new SecSignID();
                newId.setResetPassword(false);

                // disable initial password reset flag
                try
                {
                    secSignIdBl.updateMatching(newId, whereId, connection);
                }
                catch (Exception e)
                {
                    Logger.logStackTraceWithMessage(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }

            UserConfig userConfig = loadUserConfig(newUserOrgId, requestContext);

            // set default value to send created mail to user.
            boolean sendMail;

            String restoreCode = getRequestParam("restorecode");

            if (isFirstAccount)
            {
                // for the first user account the flag is read from the settings
                sendMail = requestContext.getSettings().isSendCreatedMailEnabled();
            }
            else
            {
                sendMail = ObjectUtils.isTrue(userConfig.getSendCreatedMail())
                        || (StringUtil.isNullOrEmpty(restoreCode)
                        && !StringUtil.isNullOrEmpty(password));
            }

            // the request may suppress the created mail, but not for the first user account
            if (!isFirstAccount
                    && hasParam(PARAM_SUPPRESS_CREATED_MAIL)
                    && Boolean.parseBoolean(getRequestParam(PARAM_SUPPRESS_CREATED_MAIL)))
            {
                sendMail = false;
            }

            // activate restoration if configured, a restore code is given or the profile has an email address
            if (ObjectUtils.isTrue(userConfig.getActivateRestoratn())
                    || (!StringUtil.isNullOrEmpty(restoreCode))
                    || (!StringUtil.isNullOrEmpty(idProfile.getEmailAddress())))
            {
                String reason = "";

                if (userConfig.getActivateRestoratn())
                {
                    reason = " because "
                            + "automatically activation restoration is enabled by user config for org '" + userConfig.getOrgId() + "'.";
                }
                else if (null != idProfile.getEmailAddress())
                {
                    reason = " because "
                            + "an email address (" + idProfile.getEmailAddress() + ") is found in user profile.";
                }

                Logger.logInfo("Activating Restoration and Updating ID Profile for " + userId + reason);

                resultMap.putAll(activateRestoration(currentUser, idProfile.getEmailAddress(), restoreCode,
                        true, false, true, requestContext, connection));
            }

            if (sendMail
                    && StringUtil.hasText(idProfile.getEmailAddress()))
            {
                String mailAddress = new SecSignIdBl(requestContext, getRequestContext()).getEmailAddress2(currentUser, connection);

                String oneTimePassword = new UserIdOtpDao(requestContext, getRequestContext()).generateOtpForCreateUserMail(currentUser.getUserIdId(), mailAddress, newUserOrgId, connection);

                Map<String, String> replace = new HashMap<>();
                replace.put("SECSIGNID", userId);
                replace.put("USER_NAME", userId);
                replace.put("USER_PASSWORD", password);
                replace.put("ID_SERVER_SERVICE_NAME", loadName(newUserOrgId, connection));
                replace.put("ID_SERVER_URL", UrlBuilder.forOrg(newUserOrgId).path(LoginRequestFactory.getLoginPath()).param("otp", oneTimePassword).build());

                try
                {
                    EmailPatternUtils.createBuilder(9, newUserOrgId)
                            .addRecipient(currentUser)
                            .addTags(replace)
                            .send(connection);
                }
                catch (Exception e)
                {
                    Logger.logStackTraceWithMessage(e, "Cannot send email to SecSign ID '" + userId + "'");

                    String errorMessage = "Cannot send email to SecSign ID '" + userId + "'. "
                            + "Wrong email address in users profile? (Original error message: " + e.getMessage() + ").";
                    addMessage(errorMessage);
                }
            }

            // final logging
            Logger.logInfo("Successfully created the SecSign ID '" + userId + "' in org '" +
                    requestContext.getOrgName(newUserOrgId, connection) + "'.");
        }
        catch (JsonException e)
        {
            throw new RestException("SecSign ID shall be created but posted json data could not be parsed: " +
                    e.getMessage(), 400, e);
        }
        catch (Exception e)
        {
            int statuscode;
            if (e instanceof EmailPatternException)
            {
                statuscode = 400;
            }
            else
            {
                statuscode = 500;
            }

            throw new RestException("SecSign ID cannot be created: " + e.getMessage(), statuscode, e);
        }

        return resultMap;
    }

    private final Map<String, Object> createFirstUserSecSignId(RequestContext requestContext, Connection connection)
            throws RestException, SQLException, ServiceException
    {
        Map<String, Object> resultMap = null;

        String userId = getRequestParam(PARAM_SECSIGNID);
        String externalUserGuid = getRequestParam("extguid");

        try
        {
            Long newUserOrgId = getOrgId();

            resultMap = createSecSignId(userId, newUserOrgId, null, null, externalUserGuid,
                    new NamedNumber(10, "First user in SecSign ID server"), requestContext, connection);

            if (hasParam("logintype"))
            {
                setInternUserCharacteristics(userId, newUserOrgId, requestContext, connection);
            }
        }
        catch (RestException e)
        {
            SecSignIdWebServerRequest.clearStatistics();
            throw e;
        }

        return resultMap;
    }

    /**
     * Renders the content of the list.
     *
     * @return the HTML code
     * @see welroren.secsignerext.UserResource#renderUserList()
     */

    @Override
    @SuppressWarnings("unchecked")
    protected StringBuilder renderUserList()
    {
        final StringBuilder elem = new StringBuilder();

        // Registring patterns
        elem.append(getPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        elem.append(getPattern("pattern/pattern_secsignid_create_secsignid.html"));
        elem.append(getPattern("pattern/pattern_secsignid_list_dialogs.html"));
        elem.append(getPattern("pattern/pattern_secsignid_list.html"));

        // Processing meta data
        Map<String, String> replace = toStringMap((Map<String, Object>) null);

        Object overallCount = result.get("overallResultCount");
        if (null == overallCount)
        {
            replace.put("%meta%", String.valueOf(0));
        }
        else
        {
            replace.put("%meta%", String.valueOf(overallCount));
        }

        putConfigPlaceholders(replace, userConfig);

        Map<String, String> searchValue = toStringMap((Map<String, Object>) null);

        String doNotSortValue = "0";
        searchValue.put("%listpattern%", getSimpleClassName().toLowerCase());
        searchValue.put("%statusvalue%", doNotSortValue);
        searchValue.put("%datefrom%", "");
        searchValue.put("%dateuntil%", "");
        searchValue.put("%name-pattern%", "");

        if (hasParam(PARAM_STATUS))
        {
            searchValue.put("%statusvalue%", escapeHtml(getRequestParam(PARAM_STATUS)));
        }

        if (hasParam(PARAM_DATEFROM))
        {
            searchValue.put("%datefrom%", escapeHtml(getRequestParam(PARAM_DATEFROM)));
        }

        if (hasParam(PARAM_DATEUNTIL))
        {
            searchValue.put("%dateuntil%", escapeHtml(getRequestParam(PARAM_DATEUNTIL)));
        }

        if (hasParam(PARAM_NAME))
        {
            searchValue.put("%name-pattern%",
                    getRequestParam(PARAM_NAME).replaceAll("[<>/'\"]", ""));
        }

        fillListParams(searchValue, result);

        searchValue.put("%block-secsignid-value%", String.valueOf(result.get("blockSecSignID")));
        searchValue.put("%unblock-secsignid-value%", String.valueOf(result.get("unblockSecSignID")));

        // Headline of the page
        elem.append(getPattern("pattern/pattern_listview_start.html"));

        elem.append(getPattern("pattern/pattern_secsignid_listhead.html"));

        if (result.isEmpty())
        {
            elem.append(getPattern("pattern/pattern_listview_empty.html"));

            StringUtil.replacePatterns(elem, replace);
        }
        else
        {
            StringUtil.replacePatterns(elem, replace);

            List<String> list = new ArrayList<String>(result.keySet());

            StringBuilder item = getPattern("pattern/pattern_secsignid_listitem.html");

            // - repeat for each item
            Iterator<String> i = list.iterator();

            while (i.hasNext())
            {
                String key = i.next();
                Object data = result.get(key);

                if (data instanceof HashMap)
                {
                    StringBuilder replaceValue;

                    Map<String, Object> attr = (Map<String, Object>) data;
                    String secSignID = (String) attr.get("name");

                    Map<String, String> replaceMap = toStringMap((Map<String, Object>) attr.get("idprofile"));

                    replaceMap.put("%details_url%", getPackagePath() + '/' + StringUtil.urlEncode(secSignID));

                    replaceMap.put("%itemresturl%", getPackagePath() + '/' + StringUtil.urlEncode(secSignID));

                    Map<String, Object> status = (Map<String, Object>) attr.get("status");
                    mergeStringMap(replaceMap, status);

                    replaceMap.put("%shadowuserstatus%",
                            Boolean.toString(null != status.get("shadow") || null != attr.get("shadow")));

                    replaceValue = new StringBuilder(item);
                    StringUtil.replacePatterns(replaceValue, replaceMap);

                    replaceMap = Collections.singletonMap("%secsignid%", secSignID);

                    StringUtil.replaceDelimitedPatterns(replaceValue, replaceMap, null, null, true, false);
                    elem.append(replaceValue);
                }
            }
        }

        // Bottom of the list
        elem.append(getPattern("pattern/pattern_listview_end.html"));

        /*
         * replace all pattern defined via this class
         */
        StringUtil.replacePatternsFlagged(elem, searchValue, false);

        return elem;
    }

    private static String escapeHtml(String value)
    {
        if (null == value)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

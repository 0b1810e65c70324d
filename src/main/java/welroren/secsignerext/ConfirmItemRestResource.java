package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.Pin;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * ConfirmationResource which will return the open confirmation items, confirm a confirmation item or delete it
 */
public class ConfirmItemRestResource extends SecSignIdRestResource
{
    /** identifier for idprofile changes on profile shadow table */
    private static final String IDPROFILE = "idprofile";

    /**
     * identifier for idprofile shadow entries to be confirmed for mobile phone number changes only
     */
    private static final String IDPROFILE_MOBNUM = "idprofile_mobnum";

    /**
     * identifier - used in combination with {@link #IDPROFILE} - for idprofile shadow entries to be confirmed for
     * password letter request
     */
    private static final String IDPROFILE_PWDLETTER = "idprofile_pwdletter";

    /** identifier for ext person data items */
    private static final String EXTDATA = "extdata";

    /** identifying string for person data (name, birth data, organization etc.) */
    private static final String PERSON = "person";

    /** identifying string for contact data */
    private static final String CONTACT = "contact";

    /** identifying string for mobile device shadow items */
    private static final String DEVICES = "devices";

    /** identifier for user status items to be confirmed */
    private static final String USERSTATUS = "userstatus";

    /** identifier for secsign id status items to be confirmed */
    private static final String SECSIGNIDSTATUS = "secsignidstatus";

    /**
     * identifier for secsignid_autolocksecsignid items
     */
    private static final String SECSIGNIDAUTOLOCK = "autolocksecsignid";

    /** identifier for secsignid items */
    private static final String SECSIGNID = "secsignid";

    /** key for entry migration in secsignid shadow table */
    private static final String SECSIGNID_MIGRATION = "migration";

    /** key for entry export bbs in profile shadow table */
    private static final String SECSIGNID_EXPORTBBS = "exportbbs";

    /**
     * Key for deletion grace period entries in the secsignid shadow table. Its value holds the
     * nested editdltgraceperiod and deletedltgraceperiod maps.
     */
    private static final String DLT_GRACE_PERIOD = "dltgraceperiod";

    /** array of all item types to be shown to the user for confirmation */
    private static final String[] itemTypes = {IDPROFILE, IDPROFILE_MOBNUM, IDPROFILE_PWDLETTER, PERSON, CONTACT,
            DEVICES, EXTDATA, SECSIGNIDSTATUS, USERSTATUS, SECSIGNIDAUTOLOCK, SECSIGNID, SECSIGNID_MIGRATION,
            SECSIGNID_EXPORTBBS, DLT_GRACE_PERIOD};

    /**
     * @inheritDoc
     */
    @Override
    protected void handleRequest(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException
    {
        // This check runs before any loader, so a caller without the right gets 403 before any
        // shadow table is read. In particular, the status-3 cleanup in loadUserStatusItems does
        // not happen then.
        if (!hasDataRight("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems"))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of items and actions to be confirmed.", HttpServletResponse.SC_FORBIDDEN);
        }

        // userstatus changes
        Map<String, Map<String, Object>> userStatus = this.loadUserStatusItems(context, connection);
        if (!userStatus.isEmpty())
        {
            // get yields null for sections the loader left out, so each of the three keys ends up
            // in result, either as a map or as null.
            this.result.put(SECSIGNIDSTATUS, userStatus.get(SECSIGNIDSTATUS));
            this.result.put(USERSTATUS, userStatus.get(USERSTATUS));
            this.result.put(SECSIGNIDAUTOLOCK, userStatus.get(SECSIGNIDAUTOLOCK));
        }
        else
        {
            // add an emtpy user status section
            this.result.put(SECSIGNIDSTATUS, null);
            this.result.put(USERSTATUS, null);
            this.result.put(SECSIGNIDAUTOLOCK, null);
        }

        // idprofile changes
        Map<String, Map<String, Object>> idProfileMap = this.loadIdProfileItems(context, connection);
        if (!idProfileMap.isEmpty())
        {
            // putAll only adds the sections that passed their checks. Keys missing from
            // idProfileMap are not set at all here, unlike the explicit nulls in the else branch.
            this.result.putAll(idProfileMap);
        }
        else
        {
            // add an empty idProfile section
            this.result.put(IDPROFILE, null);
            this.result.put(IDPROFILE_MOBNUM, null);
            this.result.put(IDPROFILE_PWDLETTER, null);
            this.result.put(SECSIGNID_EXPORTBBS, null);

        }

        // person data changes
        Map<String, Object> personMap = this.loadPersonItems(context, connection);
        this.result.put(PERSON, personMap);

        // contact/address changes
        Map<String, Object> contactMap = this.loadContactItems(context, connection);
        this.result.put(CONTACT, contactMap);

        // mobile device changes
        Map<String, Object> deviceMap = this.loadDeviceItems(context, connection);
        this.result.put(DEVICES, deviceMap);

        Map<String, Object> extdataMap = this.loadExtDataItems(context, connection);
        this.result.put(EXTDATA, extdataMap);

        // secsignid items
        Map<String, Map<String, Object>> secSignIdMap = this.loadSecSignIdItems(context, connection);
        if (!secSignIdMap.isEmpty())
        {
            this.result.put(SECSIGNID, secSignIdMap.get(SECSIGNID));
            this.result.put(SECSIGNID_MIGRATION, secSignIdMap.get(SECSIGNID_MIGRATION));
            this.result.put(DLT_GRACE_PERIOD, secSignIdMap.get(DLT_GRACE_PERIOD));
        }
        else
        {
            // add an empty secsignid section
            this.result.put(SECSIGNID, null);
            this.result.put(SECSIGNID_MIGRATION, null);
            this.result.put(DLT_GRACE_PERIOD, null);
        }
    }

    /**
     * Load the confirmation items waiting for update of user SecSign ID data from shadow table
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return A map with the keys [{@link #SECSIGNID}], [{@link #SECSIGNID_MIGRATION}] and [{@link #DLT_GRACE_PERIOD}]
     * and map values with the secsignid as key and a map with db field name as key and property values as map value.
     * @throws ServiceException 500
     */
    @NotNull
    private final Map<String, Map<String, Object>> loadSecSignIdItems(final RequestContext context, final Connection connection)
        throws ServiceException, SQLException
    {
        final Map<String, Map<String, Object>> result = new HashMap<>();
        // Without any of the three rights nothing is read and an empty map is returned.
        // handleRequest turns that into null sections.
        if (this.hasAnyRight(ApiMethodNames.passwordResetMethods) ||
            this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId") ||
            this.hasDataRight("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod"))
        {
            final SecSignIdShadowDao ssiDao = new SecSignIdShadowDao(context, this.getRequestContext());
            final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());

            // now load all open secsign id confirmation items from shadow table
            final List<SecSignIDShadow> shadowList = ssiDao.getShadowsByOrgId(this.getOrgId3(), connection);
            final Map<String, Object> resetsMap = new HashMap<>();
            final Map<String, Object> migrationsMap = new HashMap<>();
            final Map<String, Object> editGraceMap = new HashMap<>();
            final Map<String, Object> deleteGraceMap = new HashMap<>();

            for (final SecSignIDShadow shadow : shadowList)
            {
                final Map<String, Object> shadowMap = toSecSignIdMap(shadow);
                shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                shadowMap.put("shadowcreatedsecsignid", shadow.getSecSignID());
                shadowMap.put("secsignidid", shadow.getSecSignIdId());

                // The current values are loaded for every shadow. They are added under the same
                // keys with an "old-" prefix so the page can show old and new side by side.
                final SecSignID secSignId = ssiBl.findById(shadow.getSecSignIdId(), connection);
                final Map<String, Object> oldProperties = this.toSecSignIdMap(secSignId);
                shadowMap.putAll(this.prefixKeys("old-", oldProperties));

                // Classification order matters. Grace period actions win over the migration flag,
                // and migration wins over the password reset flag. A shadow matching none of them
                // is logged and dropped after its lookups have already run.
                if (ActionType.EDIT_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()))
                {
                    // The grace period maps use the raw user name as key, so a null name becomes a
                    // null key. Shadows with equal names overwrite each other, keeping only the
                    // last.
                    editGraceMap.put(shadow.getUserName(), shadowMap);
                }
                else if (ActionType.DELETE_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()))
                {
                    deleteGraceMap.put(shadow.getUserName(), shadowMap);
                }
                else if (shadow.isMigration())
                {
                    shadowMap.put("newsecsignidusername", shadow.getNewUserName());
                    // String.valueOf turns a null user name into the key "null". Equal names
                    // overwrite each other, so only the last shadow per name is shown.
                    migrationsMap.put(String.valueOf(shadow.getUserName()), shadowMap);
                }
                else if (Boolean.TRUE.equals(shadow.getResetPassword()))
                {
                    // password reset waiting for confirmation
                    resetsMap.put(String.valueOf(shadow.getUserName()), shadowMap);
                }
                else
                {
                    // ignore this secsignid
                    Logger.logWarning("Found a secsignid shadow entry which is neither a migration nor a password reset " +
                                      "for secsignid '" + shadow.getUserName() + "'.");
                }
            }

            // now check if we have items to be shown
            if (this.checkSecSignIds(ApiMethodNames.passwordResetMethods, context, connection) &&
                this.hasAnyRight(ApiMethodNames.passwordResetMethods))
            {
                // Resets are published only when the secsign id check passes and a reset right is
                // held. Otherwise the key stays absent, and handleRequest stores null for it.
                result.put(SECSIGNID, resetsMap);
            }

            if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", context, connection) &&
                this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId"))
            {
                result.put(SECSIGNID_MIGRATION, migrationsMap);
            }

            if (this.checkSecSignId("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, connection) &&
                this.hasDataRight("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod"))
            {

                // The grace period section is nested one level deeper than the others, as
                // editdltgraceperiod and deletedltgraceperiod, each mapping a user name to its
                // shadow map. getEmptyHtml reads exactly these two keys.
                final Map<String, Object> dltGraceData = new HashMap<>();
                dltGraceData.put("editdltgraceperiod", editGraceMap);
                dltGraceData.put("deletedltgraceperiod", deleteGraceMap);

                result.put(DLT_GRACE_PERIOD, dltGraceData);
            }
        }

        return result;
    }

    /**
     * Load the confirmation items waiting for update or delete for a contact
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with key 'editcontact' and value as a map with person id as key and a map with db field
     * name as key and property values as map value. The second map key is 'deletecontact' with the same structure
     * @throws SQLException can't access to the database
     * @throws ServiceException 500
     */
    private final Map<String, Object> loadContactItems(final RequestContext context, final Connection connection)
        throws SQLException, ServiceException
    {
        Map<String, Object> result = null;
        final boolean idProfileUpdateAllowed = this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData") ||
                                               this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData");
        final boolean contactDeleteAllowed = this.hasDataRight("welroren.secsignid.rest.v1.User.deleteUserContact") ||
                                               this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteUserContact");
        if (idProfileUpdateAllowed || contactDeleteAllowed)
        {
            final ContactDao contactDao = new ContactDao(context, this.getRequestContext());
            final ContactShadowDao dao = new ContactShadowDao(context, this.getRequestContext());
            final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
            final PersonMapper personMapper = new PersonMapper(context, this.getRequestContext());
            final UserIdManager manager = new UserIdManager(context, this.getRequestContext());

            final List<ContactShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);
            final Map<String, Map<String, Object>> editMap = new HashMap<>();
            final Map<String, Map<String, Object>> deleteMap = new HashMap<>();
            for (final ContactShadow shadow : dataList)
            {
                final Map<String, Object> shadowMap = this.toContactMap(shadow, connection);
                shadowMap.put("contactid", shadow.getContactId());
                shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                shadowMap.put("secsignid", shadow.getSecSignId());

                // find the secsign id of the affected person
                final SecSignID id = ssiBl.findByPersonId(shadow.getPersonId(), connection);
                if (id == null)
                {
                    // no secsign id found - show the name of the person instead
                    final Person person;
                    try
                    {
                        person = personMapper.findById(shadow.getPersonId(), connection);
                        final UserId userId = manager.getUserIdByPersonId(person.getId(), connection);
                        this.checkUserId(userId);

                        // replace the affected secsign user
                        shadowMap.put("affectedsecsignid",
                                      StringUtil.nullToEmpty(person.getFirstName()) + " " + StringUtil.nullToEmpty(person.getLastName()));
                        shadowMap.put("affectedprofile", UserResource.buildUserUrl(userId.getId()));
                    }
                    catch (final Exception e)
                    {
                        // Any failure resolving the person or userid is only logged. The contact
                        // entry is still listed, just without affectedsecsignid and
                        // affectedprofile.
                        Logger.logStackTrace(e);
                    }
                }
                else
                {
                    shadowMap.put("affectedsecsignid", id);
                    shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(id));
                }

                final Contact contact = contactDao.findById(shadow.getContactId(), connection);
                final Map<String, Object> oldProperties = this.toContactMap(contact, connection);
                shadowMap.putAll(this.prefixKeys("old-", oldProperties));

                // now put the shadows for edit and delete
                if (ActionType.DELETE.equals(shadow.getShadowActionType()))
                {
                    deleteMap.put(String.valueOf(shadow.getPersonId()), shadowMap);
                }
                else
                {
                    // Contact shadows are keyed by person id. Several contact shadows of one
                    // person with the same action keep only the last one.
                    editMap.put(String.valueOf(shadow.getPersonId()), shadowMap);
                }
            }

            // From here on the result is a map even when both checks below fail. Without either
            // right the method returns null instead.
            result = new HashMap<>();
            // The edit list follows the person data check and the delete list follows the contact
            // deletion check. This is independent of which of the two rights opened this branch.
            if (this.checkSecSignIds(ApiMethodNames.userPersonDataMethods, context, connection))
            {
                result.put("editcontact", editMap);
            }

            if (this.checkSecSignIds(ApiMethodNames.contactDeletionMethods, context, connection))
            {
                result.put("deletecontact", deleteMap);
            }
        }

        return result;
    }

    /**
     * Load the confirmation items waiting for update
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with person id as key and a map with db field name as key and property values as map value.
     * @throws SQLException can't access to the database
     * @throws ServiceException 500
     * @throws RestException 500
     */
    private final Map<String, Object> loadPersonItems(final RequestContext context, final Connection connection)
        throws SQLException, ServiceException, RestException
    {
        Map<String, Object> result = null;
        // Returns null, not an empty map, when the check fails or the update right is missing.
        if (!this.checkSecSignIds(ApiMethodNames.userPersonDataMethods, context, connection))
        {
            return result;
        }

        // allow to view person data shadow entries only with the update right
        final boolean idProfileUpdateAllowed = this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData") ||
                                               this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData");
        if (idProfileUpdateAllowed)
        {
            final PersonMapper personMapper = new PersonMapper(context, this.getRequestContext());
            final PersonShadowDao dao = new PersonShadowDao(context, this.getRequestContext());
            final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
            final UserIdManager manager = new UserIdManager(context, this.getRequestContext());

            final List<PersonShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);
            final Map<String, Object> updateMap = new HashMap<>();
            for (final PersonShadow shadow : dataList)
            {
                final Long useridId;
                final SecSignID id = ssiBl.findByPersonId(shadow.getPersonId(), connection);
                if (id != null)
                {
                    useridId = id.getUserIdId();
                }
                else
                {
                    // no secsign id exist, find userid by person id
                    final UserId userIdCheck = new UserId();
                    userIdCheck.setPersonId(shadow.getPersonId());
                    final List<UserId> useridList = manager.findMatching(userIdCheck, connection);
                    if (!useridList.isEmpty())
                    {
                        // When the person has several userids, the first one returned is used for
                        // display and for the old values.
                        useridId = useridList.get(0).getId();
                    }
                    else
                    {
                        // One person shadow without any userid aborts the whole listing with a
                        // server error, not only this entry.
                        throw serverErrorWithCause("Found a person shadow entry to be confirmed by no userid", null);
                    }
                }

                final Map<String, Object> shadowMap = this.toPersonMap(shadow, useridId, connection);
                shadowMap.put("personid", shadow.getPersonId());
                shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                shadowMap.put("secsignid", shadow.getSecSignId());

                if (id == null)
                {
                    shadowMap.put("affectedsecsignid",
                                  StringUtil.nullToEmpty(shadow.getFirstName()) + " " +
                                  StringUtil.nullToEmpty(shadow.getLastName()));
                    shadowMap.put("affectedprofile", UserResource.buildUserUrl(useridId));

                }
                else
                {
                    shadowMap.put("affectedsecsignid", id);
                    shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(id));
                }

                final Person person = personMapper.getPersonWithDetails(connection, shadow.getPersonId(), false);
                final Map<String, Object> oldProperties = this.toPersonMap(person, useridId, connection);
                shadowMap.putAll(this.prefixKeys("old-", oldProperties));

                updateMap.put(String.valueOf(shadow.getPersonId()), shadowMap);
            }

            result = updateMap;
        }

        return result;
    }

    /**
     * Load the confirmation items waiting for update or delete from mobile device shadow table.
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with mobile device id as key and a map with db field name as key and property values
     * as map value.
     * @throws SQLException can't access to the database
     * @throws ServiceException 500
     */
    private final Map<String, Object> loadDeviceItems(final RequestContext context, final Connection connection)
        throws ServiceException, SQLException
    {
        if (!this.checkSecSignIds(ApiMethodNames.mobileDeviceMethods, context, connection))
        {
            return null;
        }

        Map<String, Object> result = null;
        if (this.hasAnyRight(ApiMethodNames.mobileDeviceMethods))
        {
            final MobileDeviceShadowDao dao = new MobileDeviceShadowDao(context, this.getRequestContext());
            final PasswordService applicationBl = new PasswordService(context, this.getRequestContext());
            final List<MobDeviceShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);

            final Map<String, Object> updateMap = new HashMap<>();
            for (final MobDeviceShadow shadow : dataList)
            {
                // Shadows the admin may not act on are left out rather than failing the listing.
                // The same check blocks their confirmation in confirmMobileDevices.
                if (!this.hasMobileDeviceRight(shadow, context, connection))
                {
                    // skip this shadow entry if user is not allowed to update this devices
                    continue;
                }

                final Map<String, Object> shadowMap = this.toMobileDeviceMap(shadow);
                shadowMap.put("mobiledeviceid", shadow.getMobileDeviceId());
                shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                shadowMap.put("secsignid", shadow.getSecSignId());

                // load the affected secsign id for display
                final SecSignID id = applicationBl.findByUserId(shadow.getUserIdId(), connection);
                shadowMap.put("affectedsecsignid", id);
                shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(id));

                // One entry per mobile device id; a later shadow for the same device replaces an
                // earlier one.
                updateMap.put(String.valueOf(shadow.getMobileDeviceId()), shadowMap);
            }

            result = updateMap;
        }

        return result;
    }

    /**
     * Load the confirmation items waiting for update from userstatus shadow table
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with the keys [{@link #SECSIGNIDSTATUS}], [{@link #SECSIGNIDAUTOLOCK}] and
     * [{@link #USERSTATUS}] and value as a map with id as key and a map with db field name as key and property values
     * as map value.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     */
    @NotNull
    private final Map<String, Map<String, Object>> loadUserStatusItems(final RequestContext context,
                                                                       final Connection connection)
        throws SQLException, ServiceException
    {
        if (this.hasAnyRight(ApiMethodNames.userStatusMethods))
        {
            final UserStatusShadowDao dao = new UserStatusShadowDao(context, this.getRequestContext());
            final List<UserStatusShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);

            final Map<String, Map<String, Object>> result = new HashMap<>();
            final Map<String, Object> normalUserMap = new HashMap<>();
            final Map<String, Object> secsignidMap = new HashMap<>();
            final Map<String, Object> secsignidAutoLock = new HashMap<>();

            // With no shadows all three maps stay empty and the returned map is empty, which
            // handleRequest turns into null sections.
            if (!dataList.isEmpty())
            {
                final UserIdManager manager = new UserIdManager(context, this.getRequestContext());
                final PinDao pinDao = new PinDao(context, this.getRequestContext());
                final UserStatusService userStatusService = new UserStatusService(context, this.getRequestContext());
                for (final UserStatusShadow shadow : dataList)
                {
                    final Map<String, Object> shadowMap = this.toUserStatusMap(shadow, context, connection, false);
                    shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                    shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                    shadowMap.put("secsignid", shadow.getSecSignId());

                    boolean isSecSignidStatus = false;
                    if (shadow.getAffectedSecSignId() == null)
                    {
                        // shadow entry contains no secsignid as affected user
                        // determine now if the current admin has rights for this status type
                        final UserId userId;
                        try
                        {
                            userId = manager.getUserIdWithDetails(shadow.getUserIdId(), connection);
                            this.checkUserId(userId);

                            final Person person = userId.getPerson();
                            // Shadows without an affected SecSign ID are filtered by userid type.
                            // Type 4 needs the PIN account status right, type 1 the user status
                            // right and type 17 the SecSign ID status right. Any other type passes
                            // with only the userStatusMethods right checked above.
                            if ((userId.getUserIdTypeId().longValue() == 4L &&
                                 !this.hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus")) ||
                                (userId.getUserIdTypeId().longValue() == 1L &&
                                 !this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserStatus")) ||
                                (userId.getUserIdTypeId().longValue() == 17L &&
                                 !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatus")))
                            {
                                continue;
                            }

                            // replace the affected secsign user
                            if (userId.getUserIdTypeId().longValue() == 4L)
                            {
                                final Pin pin = pinDao.getPinByUserId(connection, userId.getId());
                                shadowMap.put("affectedsecsignid", pin.getExtAccountName());
                                shadowMap.put("affectedprofile", PinAccountRestResource.buildUserUrl(pin.getId()));
                            }
                            else
                            {
                                if (person != null)
                                {
                                    shadowMap.put("affectedsecsignid",
                                                  StringUtil.nullToEmpty(person.getFirstName()) + " " + StringUtil.nullToEmpty(person.getLastName()));
                                }
                                else
                                {
                                    shadowMap.put("affectedsecsignid", userId.toString());
                                }
                                shadowMap.put("affectedprofile", UserResource.buildUserUrl(userId.getId()));
                            }
                        }
                        catch(final Exception e)
                        {
                            // A failure to load the userid is only logged. Processing goes on with
                            // the status lookup, and the entry can still be listed, without
                            // affectedsecsignid and affectedprofile.
                            Logger.logStackTrace(e);
                        }
                    }
                    else
                    {
                        isSecSignidStatus = true;
                        if (!this.hasUserStatusRight(shadow, context, connection))
                        {
                            continue;
                        }

                        // add the secsignid as affected user and profile path
                        shadowMap.put("affectedsecsignid", shadow.getAffectedSecSignId());
                        shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(shadow.getAffectedSecSignId()));
                    }

                    // The current status is loaded for every shadow that got this far, including
                    // those whose userid lookup failed above.
                    final UserStatus status = userStatusService.getUserStatusByUserId(connection, shadow.getUserIdId());
                    if (status.getUserStatusTypeId().longValue() == UserStatus.REVOKED)
                    {
                        // user is irrevocably locked, the shadow entry is obsolete and gets deleted
                        Logger.logError("Found a userstatus shadow entry fur irrecoverably locked user with userID '" +
                                        shadow.getUserIdId() + "'. Will delete entry.");
                        // Listing has a side effect here. A shadow whose user already holds status
                        // type 3 is deleted for the current organization and never shown. Type 3
                        // is the status that hasUserStatusRight ties to the lockIrrevocably right.
                        dao.deleteShadowsByUserIdAndOrgId(shadow.getUserIdId(), this.getOrgId3(), connection);
                        continue;
                    }

                    // add old user status to show both values in the gui
                    final Map<String, Object> oldProperties = this.toUserStatusMap(status, context, connection, false);
                    shadowMap.putAll(this.prefixKeys("old-", oldProperties));

                    if (isSecSignidStatus)
                    {
                        // A shadow whose creator equals the affected userid is treated as an
                        // automatic lock for inactivity. It goes to SECSIGNIDAUTOLOCK instead of
                        // SECSIGNIDSTATUS.
                        if (ObjectUtils.nullSafeEquals(shadow.getShadowCreatedBy(), shadow.getUserIdId()))
                        {
                            // secsignid was locked automatically because it is too long inactive
                            secsignidAutoLock.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                        }
                        else
                        {
                            secsignidMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                        }
                    }
                    else
                    {
                        normalUserMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                    }
                }
            }

            // check if the current session has a valid credential to view secsignid entries
            if (!secsignidMap.isEmpty() &&
                this.checkSecSignIds(ApiMethodNames.secSignIdStatusMethods, context, connection))
            {
                result.put(SECSIGNIDSTATUS, secsignidMap);
            }

            // Auto-locked entries are gated by their own check on
            // lockInactiveSecSignIdAutomatically, not by secSignIdStatusMethods.
            if (!secsignidAutoLock.isEmpty() &&
                this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", context, connection))
            {
                result.put(SECSIGNIDAUTOLOCK, secsignidAutoLock);
            }

            if (!normalUserMap.isEmpty() &&
                this.checkSecSignIds(ApiMethodNames.userPinAccountStatusMethods, context, connection))
            {
                result.put(USERSTATUS, normalUserMap);
            }

            return result;
        }

        // Without any user status right, no table is read.
        return Collections.emptyMap();
    }

    /**
     * Load the confirmation items waiting for update from ext person data shadow table
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with ext person data id as key and a map with db field name as key and property values
     * as map value.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 500 if the current value cannot be read
     */
    private final Map<String, Object> loadExtDataItems(final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // Returns null when the check fails or no external identity right is held, and an empty
        // map when there are simply no shadows.
        if (!this.checkSecSignIds(ApiMethodNames.externalIdentityMethods, context, connection))
        {
            return null;
        }

        if (this.hasAnyRight(ApiMethodNames.externalIdentityMethods))
        {
            final ExtPersonDataShadowDao dao = new ExtPersonDataShadowDao(context, this.getRequestContext());
            final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, this.getRequestContext());
            final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
            final UserIdManager manager = new UserIdManager(context, this.getRequestContext());
            final PersonMapper personMapper = new PersonMapper(context, this.getRequestContext());

            final List<ExtPersDatShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);
            final Map<String, Object> updateMap = new HashMap<>();
            if (!dataList.isEmpty())
            {
                for (final ExtPersDatShadow shadow : dataList)
                {
                    final int dataType = shadow.getPersonDataTypeId().intValue();
                    // Unknown data types fail this check, with a warning logged in
                    // hasExtPersonDataRight, and are skipped without further notice.
                    if (!this.hasExtPersonDataRight(dataType, context, connection))
                    {
                        continue;
                    }

                    final Map<String, Object> shadowMap = toBaseMap(shadow);
                    final Long personId = shadow.getPersonId();
                    final int typeId = shadow.getPersonDataTypeId().intValue();

                    // the display type is the part of the type name starting at the first blank
                    final String typeName = PersonDataType.getPersonDataTypeAsString(dataType);
                    // The display type keeps the leading blank, so a name "X Y" gives " Y". A name
                    // without a blank makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException, failing the whole listing.
                    final String type = typeName.substring(typeName.indexOf(' '));

                    shadowMap.put("extdataid", shadow.getExtPersonDataId());
                    shadowMap.put("personid", shadow.getPersonId());
                    shadowMap.put("content", shadow.getContent());
                    shadowMap.put("type", type);
                    shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                    shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                    shadowMap.put("secsignid", shadow.getSecSignId());

                    final SecSignID id = ssiBl.findByPersonId(shadow.getPersonId(), connection);
                    String oldContent = null;
                    if (id == null)
                    {
                        // no secsign id found - show the name of the person instead
                        final Person person = personMapper.findById(personId, connection);
                        final UserId userId = manager.getUserIdByPersonId(personId, connection);
                        this.checkUserId(userId);
                        shadowMap.put("affectedsecsignid",
                                      StringUtil.nullToEmpty(person.getFirstName()) + " " + StringUtil.nullToEmpty(person.getLastName()));
                        shadowMap.put("affectedprofile", UserResource.buildUserUrl(userId.getId()));

                        // Without a SecSign ID the old value comes straight from the ext person
                        // data table. A missing row leaves old-content null.
                        final List<ExtPersonData> entries = extPersonDataDao.findByPersonAndType(personId, typeId, connection);
                        final ExtPersonData entry = entries.isEmpty() ? null : entries.get(0);
                        if (entry != null)
                        {
                            oldContent = entry.getContent();
                        }
                        shadowMap.put("old-content", oldContent);
                    }
                    else
                    {
                        shadowMap.put("affectedsecsignid", id);
                        shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(id));
                        final ExtPersonData data;
                        try
                        {
                            final Long orgId = id.getOrgId();
                            data = ssiBl.getExtPersonDataForSecSignId(id.getUserName(), orgId, (long) typeId, connection);
                        }
                        catch (final DatabaseException e)
                        {
                            // A DatabaseException while reading the current value turns the whole
                            // listing into a 500.
                            throw new RestException("Cannot get current value from ext person data table for SecSign ID '" + id +
                                                    "' with type " + shadow.getExtPersonDataId() + ": " + e.getMessage(),
                                                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
                        }
                        shadowMap.put("old-content", data.getContent());
                    }

                    updateMap.put(String.valueOf(shadow.getExtPersonDataId()), shadowMap);
                }
            }

            return updateMap;
        }

        return null;
    }

    /**
     * Load the confirmation items waiting for update from idprofile changes in profile shadow table
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns a map with the keys [{@link #IDPROFILE}], [{@link #IDPROFILE_PWDLETTER}],
     * [{@link #IDPROFILE_MOBNUM}] and [{@link #SECSIGNID_EXPORTBBS}] and value as a map with id as key and a map with
     * db field name as key and property values as map value.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     */
    @NotNull
    private final Map<String, Map<String, Object>> loadIdProfileItems(final RequestContext context,
                                                                      final Connection connection)
        throws SQLException, ServiceException
    {
        final Map<String, Map<String, Object>> result = new HashMap<>();
        if (this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData") ||
            this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber") ||
            this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData"))
        {
            final IdProfileDao idProfileDao = new IdProfileDao(context, this.getRequestContext());
            final ProfileShadowDao dao = new ProfileShadowDao(context, this.getRequestContext());
            final PasswordService secSignIdBl = new PasswordService(context, this.getRequestContext());
            final List<IdProfileShadow> dataList = dao.getShadowsByOrgId(this.getOrgId3(), connection);

            final Map<String, Object> changeMap = new HashMap<>();
            final Map<String, Object> mobileNumberMap = new HashMap<>();
            final Map<String, Object> pinletterMap = new HashMap<>();
            final Map<String, Object> exportBbsMap = new HashMap<>();
            if (!dataList.isEmpty())
            {
                for (final IdProfileShadow shadow : dataList)
                {
                    final Map<String, Object> shadowMap = IdProfileDao.toMap(shadow);
                    shadowMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                    shadowMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                    shadowMap.put("secsignid", shadow.getSecSignId());

                    // now load the secsignid of the affected user
                    final SecSignID secSignID = secSignIdBl.findById(shadow.getUserIdId(), connection);
                    shadowMap.put("affectedsecsignid", secSignID);
                    shadowMap.put("affectedprofile", SecSignIdRestResource.buildUserUrl(secSignID));

                    // In the profile shadow table a DELETE action stands for a BBS data export.
                    // Such entries get no old- values and no sendpwdletter flag.
                    if (ObjectUtils.nullSafeEquals(ActionType.DELETE, shadow.getShadowActionType()))
                    {
                        // data export as exportbbs action
                        exportBbsMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                    }
                    else
                    {
                        // determine the kind of profile change
                        final boolean isMobileOnly = ObjectUtils.nullSafeEquals(ActionType.UPDATE_MOBILE_NR,
                                                                                shadow.getShadowActionType());
                        // Both PASSWORD_LETTER and PASSWORD_RESET land in the password letter
                        // group, and this test wins over the mobile-only one.
                        final boolean isPinLetter = ObjectUtils.nullSafeEquals(ActionType.PASSWORD_LETTER,
                                                                               shadow.getShadowActionType()) ||
                                                    ObjectUtils.nullSafeEquals(ActionType.PASSWORD_RESET,
                                                                               shadow.getShadowActionType());

                        // load the same data as old values to be shown in gui
                        final IdProfile dbIdProfile = idProfileDao.findBySecSignId(secSignID, connection);
                        final Map<String, Object> oldProperties = IdProfileDao.toMap(dbIdProfile);
                        shadowMap.putAll(this.prefixKeys("old-", oldProperties));
                        shadowMap.put("sendpwdletter", isPinLetter);

                        if (isPinLetter)
                        {
                            // password letter requested
                            pinletterMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                        }
                        else if (isMobileOnly)
                        {
                            // change is only the mobile number
                            mobileNumberMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                        }
                        else
                        {
                            // put shadow map into group required for normal changes
                            changeMap.put(String.valueOf(shadow.getUserIdId()), shadowMap);
                        }
                    }
                }
            }

            // check if the admin is allowed to see the changes from idProfile shadow
            if ((!changeMap.isEmpty() || !pinletterMap.isEmpty()) &&
                this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", context, connection) &&
                 this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData"))
            {
                // Both maps are published together when either one has entries, so one of them may
                // be an empty map. Both need the same idprofile right.
                result.put(IDPROFILE, changeMap);
                result.put(IDPROFILE_PWDLETTER, pinletterMap);
            }

            // check if admin is allowed to see profile changes for mobile number
            if (!mobileNumberMap.isEmpty() &&
                this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", context, connection) &&
                (this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData") ||
                 this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber")))
            {
                // The mobile number group needs the check on the mobile phone method and either
                // the idprofile right or the mobile number right.
                result.put(IDPROFILE_MOBNUM, mobileNumberMap);
            }

            if (!exportBbsMap.isEmpty() &&
                this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", context, connection) &&
                this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData"))
            {
                // Export entries are published only with the BBS export check and right, even
                // though the idprofile right alone would allow confirming them in handleUpdate.
                result.put(SECSIGNID_EXPORTBBS, exportBbsMap);
            }
        }

        return result;
    }

    /**
     * Confirm a confirmation item and cause change of instance data
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 - if the rights are missing
     */
    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection)
        throws SQLException, ServiceException, RestException
    {
        // The request must carry the item type at position 0 and the id at position 1.
        if (!this.hasUrlParams())
        {
            throw this.wrongParameterCount();
        }

        // The type is lower-cased before the switch, so the case labels must be lower case. Every
        // case parses idParam with Long.valueOf, so a non-numeric id ends in
        // NumberFormatException.
        final String typeParam = this.getParamAt(0).toLowerCase();
        final String idParam = this.getParamAt(1);
        final Long userId = this.getSessionUserId();
        // Logged at severe level for every confirm attempt, before any right is checked.
        Logger.logSevere("Confirm item from shadow table '" + typeParam + "' with id " + idParam + " by user '" +
                         CurrentUser.getUserName() + "'");

        switch (typeParam)
        {
            case USERSTATUS:
            case SECSIGNIDSTATUS:
            case "secsignid_autolocksecsignid":
                this.confirmUserStatus(Long.valueOf(idParam), context, connection);
                break;

            case PERSON:
                this.confirmPersonData(Long.valueOf(idParam), context, connection);
                break;

            case CONTACT:
                this.confirmContactData(Long.valueOf(idParam), context, connection);
                break;

            case IDPROFILE:
            case IDPROFILE_MOBNUM:
            case IDPROFILE_PWDLETTER:
                this.confirmIdProfile(Long.valueOf(idParam), context, connection);
                break;

            case SECSIGNID:
            case "secsignid_migration":
                this.confirmSecSignId(Long.valueOf(idParam), context, connection);
                break;

            // Export confirmation needs either the idprofile right or the BBS export right.
            case "secsignid_exportbbs":
                // check if the user has right for profile data export
                final boolean idProfileAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData") ||
                                                 this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData");
                if (!idProfileAllowed)
                {
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update idprofile data.",
                                            HttpServletResponse.SC_FORBIDDEN);
                }

                // check for the pending profile data export for this user
                final Long orgId = this.getOrgId3();
                final ProfileShadowDao profileShadowDao = new ProfileShadowDao(context, this.getRequestContext());
                final List<IdProfileShadow> shadowList = profileShadowDao.getShadowsByUserIdAndOrgId(Long.valueOf(idParam), orgId, connection);
                // With no pending profile shadow this case ends without error and without any
                // change.
                if (!shadowList.isEmpty())
                {
                    final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
                    for (final IdProfileShadow shadow : shadowList)
                    {
                        // This check runs per shadow, so shadows earlier in the list may already
                        // have been reactivated and deleted when a later one fails here with 409.
                        if (shadow.getShadowCreatedBy().equals(userId))
                        {
                            throw new RestException("Cannot confirm BBS data export because it has to be done by another user for the 4 eyes principle",
                                                    HttpServletResponse.SC_CONFLICT);
                        }

                        // Only DELETE-typed shadows, which are the export requests, are accepted.
                        // Any other pending profile action for this user makes the confirmation
                        // fail with 400.
                        if (!ActionType.DELETE.equals(shadow.getShadowActionType()))
                        {
                            throw new RestException("Cannot confirm BBS data export because the action type '" + shadow.getShadowActionType() +
                                                    "' is wrong. The type must be '" + ActionType.DELETE + "'",
                                                    HttpServletResponse.SC_BAD_REQUEST);
                        }

                        // load the affected secsign id and reactivate it
                        final SecSignID secSignID = ssiBl.findById(shadow.getUserIdId(), connection);
                        this.reactivateUser(secSignID, shadow.getShadowCreatedBy(), userId, context, connection);

                        // now delete the shadow entry
                        final long result = profileShadowDao.deleteShadowsByUserIdAndOrgId(shadow.getUserIdId(), orgId, connection);
                        if (result != 1)
                        {
                            // recheck to make sure delete was successfull
                            throw new RestException("Could not delete confirmation item for '" + typeParam + "' with id '" + idParam + "'. Deleted " + result + " entries",
                                                    HttpServletResponse.SC_BAD_REQUEST);
                        }
                    }
                }
                break;

            case EXTDATA:
                this.confirmExtPersonData(Long.valueOf(idParam), context, connection);
                break;

            case DEVICES:
                this.confirmMobileDevices(Long.valueOf(idParam), context, connection);
                break;

            // confirmSecSignId picks the grace period branch by the shadow's action type, so this
            // case and the SECSIGNID case share one code path.
            case DLT_GRACE_PERIOD:
                this.confirmSecSignId(Long.valueOf(idParam), context, connection);
                break;

            default:
                throw this.unknownParameter();
        }
    }

    /**
     * Method to handle HTTP DELETE requests by removing the confirmation item from shadow table
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if the user has no necessary rights
     */
    @Override
    protected void handleDelete(final RequestContext context, final Connection connection)
        throws SQLException, ServiceException, RestException
    {
        // The right is checked before the parameters, so an unauthorized caller gets 403 even with
        // malformed parameters.
        if (!this.hasDataRight("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem"))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of items and actions to be confirmed.", HttpServletResponse.SC_FORBIDDEN);
        }

        if (!this.hasUrlParams())
        {
            throw this.wrongParameterCount();
        }

        final String itemType = this.getParamAt(0).toLowerCase();
        final String itemId = this.getParamAt(1);
        switch (itemType)
        {
            case USERSTATUS:
            case SECSIGNIDSTATUS:
            case "secsignid_autolocksecsignid":
                final UserStatusShadowDao statusDao = new UserStatusShadowDao(context, this.getRequestContext());
                // Removes every status shadow of the user in the current organization.
                statusDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case IDPROFILE:
            case "secsignid_exportbbs":
                final ProfileShadowDao profileDao = new ProfileShadowDao(context, this.getRequestContext());
                // Both types remove every profile shadow of the user in the organization, whatever
                // its action.
                profileDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case IDPROFILE_MOBNUM:
                final ProfileShadowDao mobileDao = new ProfileShadowDao(context, this.getRequestContext());
                // Only UPDATE_MOBILE_NR entries of the user are removed; other pending profile
                // actions stay.
                mobileDao.deleteShadowByUserIdAndOrgIdAndAction(Long.valueOf(itemId), this.getOrgId3(), ActionType.UPDATE_MOBILE_NR, connection);
                break;

            case IDPROFILE_PWDLETTER:
                final ProfileShadowDao pinLetterDao = new ProfileShadowDao(context, this.getRequestContext());
                // Only PASSWORD_LETTER entries are removed. PASSWORD_RESET entries, listed in the
                // same group, stay.
                pinLetterDao.deleteShadowByUserIdAndOrgIdAndAction(Long.valueOf(itemId), this.getOrgId3(), ActionType.PASSWORD_LETTER, connection);
                break;

            case PERSON:
                final PersonShadowDao personDao = new PersonShadowDao(context, this.getRequestContext());
                personDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case CONTACT:
                final ContactShadowDao contactDao = new ContactShadowDao(context, this.getRequestContext());
                contactDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case DEVICES:
                final MobileDeviceShadowDao deviceDao = new MobileDeviceShadowDao(context, this.getRequestContext());
                deviceDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case EXTDATA:
                final ExtPersonDataShadowDao extpersdatDao = new ExtPersonDataShadowDao(context, this.getRequestContext());
                extpersdatDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            case SECSIGNID:
            case "secsignid_migration":
            case DLT_GRACE_PERIOD:
                final SecSignIdShadowDao secsignidDao = new SecSignIdShadowDao(context, this.getRequestContext());
                // All SecSign ID shadows of the user in the organization go, so migrations, resets
                // and grace period changes are removed together.
                secsignidDao.deleteShadowsByUserIdAndOrgId(Long.valueOf(itemId), this.getOrgId3(), connection);
                break;

            default:
                throw this.unknownParameter();
        }
    }

    /**
     * Confirm a userstatus  change
     * @param userId The id of the secsign id to be confirmed
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if user has no rights to change status
     */
    private final void confirmUserStatus(final Long userId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        if (!this.hasAnyRight(ApiMethodNames.userStatusMethods))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update a user status.", HttpServletResponse.SC_FORBIDDEN);
        }

        final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
        final UserIdManager manager = new UserIdManager(context, this.getRequestContext());

        // check for pending userstatus change for this user in current organization
        final UserStatusShadowDao shadowDao = new UserStatusShadowDao(context, this.getRequestContext());
        final List<UserStatusShadow> shadowList = shadowDao.getShadowsByUserIdAndOrgId(userId, this.getOrgId3(), connection);
        // An empty list is an error here, thrown at the end as a server error. The other confirm
        // methods simply do nothing when no shadow exists.
        if (!shadowList.isEmpty())
        {
            final Long sessionUserId = this.getSessionUserId();
            final UserStatusService service = new UserStatusService(context, this.getRequestContext());
            for (final UserStatusShadow shadow : shadowList)
            {
                // The creator may never confirm their own change; this is checked before any right
                // or data is touched, and answers 409.
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    throw new RestException("Cannot confirm userstatus because it has to be done by another user for the 4 eyes principle",
                                            HttpServletResponse.SC_CONFLICT);
                }

                if (shadow.getAffectedSecSignId() != null)
                {
                    // the status is for a secsign id
                    if (!this.hasUserStatusRight(shadow, context, connection))
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update status of a secsign id.",
                                                 HttpServletResponse.SC_FORBIDDEN);
                    }
                }
                else
                {
                    // not a secsign id status - check the userid-type to have the necessary right
                    try
                    {
                        final UserId userIdData = manager.getUserIdWithDetails(shadow.getUserIdId(), connection);
                        this.checkUserId(userIdData);

                        if (userIdData.getUserIdTypeId().longValue() == 4L)
                        {
                            // check if the status of a PIN account is allowed to be changed by current admin
                            if (!this.hasDataRight("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus"))
                            {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update status of a PIN account.", HttpServletResponse.SC_FORBIDDEN);
                            }
                        }
                        else if (userIdData.getUserIdTypeId().longValue() == 1L)
                        {
                            if (!this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserStatus"))
                            {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update status of a user.", HttpServletResponse.SC_FORBIDDEN);
                            }
                        }
                        else if (userIdData.getUserIdTypeId().longValue() == 17L)
                        {
                            if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatus"))
                            {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update status of a SecSign ID user.", HttpServletResponse.SC_FORBIDDEN);
                            }
                        }
                    }
                    catch(final Exception e)
                    {
                        // The catch also covers the RestExceptions thrown inside the try. A
                        // missing right on this branch therefore surfaces as the error from
                        // serverErrorWithCause, not as the 403 built above.
                        throw this.serverErrorWithCause("Could not get userid to change user status", e);
                    }
                }

                // get the current status to add it as old value
                final int newStatus = shadow.getUserStatusTypeId().intValue();
                // A missing description is passed on as an empty string.
                final String statusInfo = (shadow.getStatusDescription() != null) ? shadow.getStatusDescription() : "";
                final SecSignID secSignID = ssiBl.findById(userId, connection);
                final UserStatus oldUserStatus = service.getUserStatusByUserId(connection, userId);

                this.applyUserStatus(shadow.getUserIdId(), secSignID, oldUserStatus, newStatus, statusInfo, shadow.getShadowCreatedBy(),
                                     this.getSessionUserId(),
                                     true, context, connection);

                // delete shadow entry
                final long result = shadowDao.deleteShadowsByUserIdAndOrgId(shadow.getUserIdId(), shadow.getShadowOrgId(), connection);
                if (result != 1)
                {
                    // recheck to make sure delete was successfull
                    throw new RestException("Could not delete confirmation item for 'UserStatus' with id '" +
                                            userId + "'. Deleted " + result + " entries", HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
        else
        {
            // no shadow entry for this user existing
            throw this.serverErrorWithCause("Did not find an entry for userstatus with id '" + userId + "' waiting for user confirmation", null);
        }
    }

    /**
     * Confirm a person data field change
     * @param personId The id of the person whose data change is to be confirmed
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if user has no right to update person data
     */
    private final void confirmPersonData(final Long personId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // validate the necessary right for the current servlet method
        if (!this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData") &&
            !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person data.",
                                    HttpServletResponse.SC_FORBIDDEN);
        }

        // check for pending person data change in current organization
        final PersonShadowDao shadowDao = new PersonShadowDao(context, this.getRequestContext());
        final List<PersonShadow> shadowList = shadowDao.getShadowsByUserIdAndOrgId(personId, this.getOrgId3(), connection);
        if (!shadowList.isEmpty())
        {
            final UserIdManager manager = new UserIdManager(context, this.getRequestContext());
            final PersonMapper personDao = new PersonMapper(context, this.getRequestContext());
            final Long sessionUserId = this.getSessionUserId();

            for (final PersonShadow shadow : shadowList)
            {
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    throw new RestException("Cannot confirm person data change because it has to be done by another user for the 4 eyes principle",
                                            HttpServletResponse.SC_CONFLICT);
                }

                // check the userid type to have the necessary rights for the person data change
                final UserId userIdData = manager.getUserIdByPersonId(shadow.getPersonId(), connection);
                // Userid types other than 1 and 17 pass with only the method-level right checked
                // at entry.
                if (userIdData.getUserIdTypeId().longValue() == 1L)
                {
                    // check if person data is allowed to be changed by current admin
                    if (!this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData"))
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person data of user.", HttpServletResponse.SC_FORBIDDEN);
                    }
                }
                else if (userIdData.getUserIdTypeId().longValue() == 17L)
                {
                    if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"))
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person data of a SecSign ID user.", HttpServletResponse.SC_FORBIDDEN);
                    }
                }

                this.checkUserId(userIdData);

                // condition to select the person to be updated
                final Person condition = new Person();
                condition.setId(shadow.getPersonId());

                // apply the changed db details to a new instance after shadow entry was verified to be correct
                final Person personDbDetails = new Person();
                BaseDao.copyAttributes(shadow, personDbDetails);

                // now set the list of attribute to be updated explicitly, because all fields can be empty
                final List<String> toBeNull = new ArrayList<>();
                if (personDbDetails.getTitle() == null) { toBeNull.add("title"); }
                if (personDbDetails.getFirstName() == null) { toBeNull.add("firstname"); }
                if (personDbDetails.getMiddleName() == null) { toBeNull.add("middlename"); }
                if (personDbDetails.getLastName() == null) { toBeNull.add("lastname"); }
                if (personDbDetails.getEmail() == null) { toBeNull.add("email"); }
                if (personDbDetails.getGenderTypeId() == null) { toBeNull.add("genderTypeId"); }
                if (personDbDetails.getBirthPlace() == null) { toBeNull.add("birthPlace"); }
                if (personDbDetails.getBirthDate() == null) { toBeNull.add("birthDate"); }
                if (personDbDetails.getBirthFamilyName() == null) { toBeNull.add("birthFamilyName"); }
                if (personDbDetails.getNationality() == null) { toBeNull.add("nationality"); }
                if (personDbDetails.getOrganizationName() == null) { toBeNull.add("organizationName"); }
                if (personDbDetails.getOrganizationUnit() == null) { toBeNull.add("organizationUnit"); }
                if (!toBeNull.isEmpty())
                {
                    personDbDetails.setUpdateNullAttributes(toBeNull.toArray(new String[0]));
                }

                try
                {
                    // A DatabaseException becomes a server error before the shadow is deleted, so
                    // the entry stays pending.
                    personDao.updateMatching(personDbDetails, condition, connection);
                }
                catch(final DatabaseException e)
                {
                    throw this.serverErrorWithCause("Cannot update idprofile data that was waiting for user confirmation", e);
                }

                // changed values written to table, now delete shadow entry
                final long result = shadowDao.deleteShadowsByUserIdAndOrgId(shadow.getPersonId(), this.getOrgId3(), connection);
                if (result != 1)
                {
                    // recheck to make sure delete was successfull
                    throw new RestException("Could not delete confirmation item for Person with id '" + personId + "'. Deleted " +
                                            result + " entries", HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Confirm a a address/contact data field change
     * @param contactId The id of the contact shadow data to be confirmed
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 - if the user is not allowed to change contact data
     */
    private final void confirmContactData(final Long contactId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // validate the necessary right for the current servlet method
        if (!this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData") &&
            !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update contact data.", HttpServletResponse.SC_FORBIDDEN);
        }

        // check for pending contact change in current organization
        final ContactShadowDao contactShadowDao = new ContactShadowDao(context, this.getRequestContext());
        final List<ContactShadow> shadowList = contactShadowDao.getShadowsByUserIdAndOrgId(contactId, this.getOrgId3(), connection);
        if (!shadowList.isEmpty())
        {
            final Long sessionUserId = this.getSessionUserId();
            final UserIdManager manager = new UserIdManager(context, this.getRequestContext());
            final ContactDao contactDao = new ContactDao(context, this.getRequestContext());
            for (final ContactShadow shadow : shadowList)
            {
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    throw new RestException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle",
                                             HttpServletResponse.SC_CONFLICT);
                }

                // check the userid type to have the necessary rights for the contact data change
                final UserId userIdData = manager.getUserIdByPersonId(shadow.getPersonId(), connection);
                // Userid types other than 1 and 17 pass with only the method-level right checked
                // at entry.
                if (userIdData.getUserIdTypeId().longValue() == 1L)
                {
                    // check if person data is allowed to be changed by current admin
                    if (!this.hasDataRight("welroren.secsignid.rest.v1.User.updateUserPersonData"))
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person data of user.", HttpServletResponse.SC_FORBIDDEN);
                    }
                }
                else if (userIdData.getUserIdTypeId().longValue() == 17L)
                {
                    if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"))
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person data of a SecSign ID user.", HttpServletResponse.SC_FORBIDDEN);
                    }
                }
                this.checkUserId(userIdData);

                // condition to select the contact to be changed
                final Contact condition = new Contact();
                condition.setId(shadow.getContactId());

                // DELETE removes the contact row. Every other action is treated as an update with
                // the shadow's values.
                if (ActionType.DELETE.equals(shadow.getShadowActionType()))
                {
                    contactDao.deleteMatching(condition, connection);
                }
                else
                {
                    // apply the changed db details to a new instance after shadow entry was verified to be correct
                    final Contact contact = new Contact();
                    BaseDao.copyAttributes(shadow, contact);

                    // now set the list of attribute to be updated explicitly, because all fields can be empty
                    final List<String> updateNulls = ContactDao.getMissingAttributes(contact);
                    if (!updateNulls.isEmpty())
                    {
                        contact.setSelectedAttributes(updateNulls.toArray(new String[0]));
                    }

                    try
                    {
                        contactDao.updateMatching(contact, condition, connection);
                    }
                    catch(final DatabaseException e)
                    {
                        throw this.serverErrorWithCause("Cannot update idprofile data that was waiting for user confirmation", e);
                    }
                }

                // changed values written to table, now delete shadow entry
                final ContactShadow filter = new ContactShadow();
                filter.setContactId(shadow.getContactId());
                // The shadow is removed by contact id alone, with no organization in the filter;
                // exactly one row must go.
                final long result = contactShadowDao.deleteMatching(filter, connection);
                if (result != 1)
                {
                    // recheck to make sure delete was successfull
                    throw new RestException("Could not delete confirmation item for 'Contact' with id '" + contactId + "'. Deleted " +
                                            result + " entries", HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Update the external person data once action from the shadow entry has been confirmed
     * @param id The id of the shadow entry.
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if the user is not allowed to update the shadow data
     */
    private final void confirmExtPersonData(final Long id, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        this.revokeRights(ApiMethodNames.externalIdentityMethods);

        final ExtPersonDataShadowDao extpersdatshadowDao = new ExtPersonDataShadowDao(context, this.getRequestContext());
        final List<ExtPersDatShadow> shadowList = extpersdatshadowDao.getShadowsByUserIdAndOrgId(id, this.getOrgId3(), connection);

        // With no shadow for this id nothing is changed and no error is raised.
        if (!shadowList.isEmpty())
        {
            final PasswordService secSignIdBl = new PasswordService(context, this.getRequestContext());
            final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, this.getRequestContext());
            final Long sessionUserId = this.getSessionUserId();
            for (final ExtPersDatShadow shadow : shadowList)
            {
                // first check if creator of shadow entry is the same user who is accepting the shadow entry
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    // user cannot accept his own shadow entries
                    throw new RestException("Cannot confirm ext person data change because it has to be done by another user for the 4 eyes principle",
                                            HttpServletResponse.SC_CONFLICT);
                }

                // check if the current user has the right to confirm ext person dat change
                final int dataType = shadow.getPersonDataTypeId().intValue();
                if (!this.hasExtPersonDataRight(dataType, context, connection))
                {
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update external person data.",
                                            HttpServletResponse.SC_FORBIDDEN);
                }

                // A null content is treated as a deletion even when the action type is not DELETE.
                // In that case the stored ext data row of this type is removed rather than set
                // empty.
                if (shadow.getContent() != null && !shadow.getShadowActionType().equals(ActionType.DELETE))
                {
                    final String value = shadow.getContent();
                    final SecSignID secSignId = secSignIdBl.findByPersonId(shadow.getPersonId(), connection);
                    // a person without secsign id is named by its userid, as in the listing
                    final Long useridId = secSignId != null ? secSignId.getUserIdId()
                        : new UserIdManager(context, this.getRequestContext()).getUserIdByPersonId(shadow.getPersonId(), connection).getId();
                    this.loadPersonDataType(useridId, dataType, new String[]{value}, context, connection);

                    // now store the value to the data table
                    try
                    {
                        // The new value is stored for the current organization, as a one-element
                        // array.
                        extPersonDataDao.updateValues(shadow.getPersonId(),
                                                             shadow.getPersonDataTypeId(),
                                                             new String[]{shadow.getContent()},
                                                             this.getOrgId3(),
                                                             connection);
                    }
                    catch (final DatabaseException e)
                    {
                        throw this.serverErrorWithCause("Ext person data secsign id cannot be updated", e);
                    }
                }
                else
                {
                    extPersonDataDao.deleteByPersonAndType(shadow.getPersonId(),
                                                         shadow.getPersonDataTypeId(),
                                                         this.getOrgId3(),
                                                         connection);
                }
            }
        }
    }

    /**
     * Confirm an ip profile changed stored in shadow table
     * @param userId The id of the user to be awaiting the confirmation of his idprofile data change.
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if user is not allowed to update idprofile data
     */
    private final void confirmIdProfile(final Long userId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // check which of the idprofile rest methods are enabled
        final boolean isIdProfileAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData");
        boolean isMobileNumberAllowed = false;
        // The mobile number right is only consulted when the idprofile right is missing, so
        // isMobileNumberAllowed stays false whenever isIdProfileAllowed is true.
        if (!isIdProfileAllowed)
        {
            isMobileNumberAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber");
            if (!isMobileNumberAllowed)
            {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update idprofile data.",
                                        HttpServletResponse.SC_FORBIDDEN);
            }
        }

        // check for pending idprofile change for this user in current organization
        final ProfileShadowDao dao = new ProfileShadowDao(context, this.getRequestContext());
        // Only these four actions are loaded. DELETE entries, which are BBS exports, are confirmed
        // through the exportbbs case instead.
        final List<IdProfileShadow> list = dao.getShadowsByUserIdAndOrgIdAndActions(userId,
                                                                                    this.getOrgId3(),
                                                                                    CollectionUtils.toList(ActionType.UPDATE,
                                                                                                           ActionType.PASSWORD_RESET,
                                                                                                           ActionType.UPDATE_MOBILE_NR,
                                                                                                           ActionType.PASSWORD_LETTER),
                                                                                    connection);
        if (!list.isEmpty())
        {
            final Long sessionUserId = this.getSessionUserId();
            final IdProfileDao idProfileDao = new IdProfileDao(context, this.getRequestContext());

            for (final IdProfileShadow shadow : list)
            {
                // first check if creator of shadow entry is the same user who is accepting the shadow entry
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    // user cannot accept his own shadow entries
                    throw new RestException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle",
                                            HttpServletResponse.SC_CONFLICT);
                }

                // without the idprofile right only mobile phone number changes may be confirmed
                if (!isIdProfileAllowed &&
                    !ObjectUtils.nullSafeEquals(ActionType.UPDATE_MOBILE_NR, shadow.getShadowActionType()))
                {
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update idprofile data.",
                                            HttpServletResponse.SC_FORBIDDEN);
                }

                // condition to select the idprofile to be updated
                final IdProfile condition = new IdProfile();
                condition.setUserIdId(shadow.getUserIdId());

                final List<String> toBeNull = new ArrayList<>();
                // apply the changed db details to a new instance after shadow entry was verified to be correct
                final IdProfile dataFromDb = new IdProfile();
                // A mobile-only change writes just the number and its verified flag; all other
                // columns stay untouched, and only the number can be set to null.
                if (ObjectUtils.nullSafeEquals(ActionType.UPDATE_MOBILE_NR, shadow.getShadowActionType()))
                {
                    dataFromDb.setMobilPhoneNr(shadow.getMobilPhoneNr());
                    dataFromDb.setMobilPhoneNrVerifd(shadow.getMobilPhoneNrVerifd());

                    if (dataFromDb.getMobilPhoneNr() == null) { toBeNull.add("mobilphonenr"); }
                }
                else
                {
                    // load the current email address to check if the email address has been changed
                    final IdProfile currentIdProfile = idProfileDao.findByUserId(shadow.getUserIdId(), connection);
                    final String currentEmail = currentIdProfile.getEmailAddress();
                    final String shadowEmail = shadow.getEmailAddress();

                    BaseDao.copyAttributes(shadow, dataFromDb);
                    if (shadowEmail == null || shadowEmail.isEmpty() || !shadowEmail.equalsIgnoreCase(currentEmail))
                    {
                        // clear the email address verify flag if the e-mail address is missing or has changed
                        dataFromDb.setEmailAddressVerifd(Boolean.FALSE);
                    }

                    // now set the list of attribute to be updated explicitly, because all fields can be empty
                    if (dataFromDb.getTitle() == null) { toBeNull.add("title"); }
                    if (dataFromDb.getNobilityTitle() == null) { toBeNull.add("nobilitytitle"); }
                    if (dataFromDb.getFirstName() == null) { toBeNull.add("firstname"); }
                    if (dataFromDb.getMiddleName() == null) { toBeNull.add("middlename"); }
                    if (dataFromDb.getLastName() == null) { toBeNull.add("lastname"); }
                    if (dataFromDb.getBirthDate() == null) { toBeNull.add("birthdate"); }
                    if (dataFromDb.getBirthPlace() == null) { toBeNull.add("birthplace"); }
                    if (dataFromDb.getBirthCountry() == null) { toBeNull.add("birthcountry"); }
                    if (dataFromDb.getEmailAddress() == null) { toBeNull.add("emailaddress"); }
                    if (dataFromDb.getMobilPhoneNr() == null) { toBeNull.add("mobilphonenr"); }
                    if (dataFromDb.getLandlineNr() == null) { toBeNull.add("landlineNr"); }
                    if (dataFromDb.getSalutation() == null) { toBeNull.add("salutation"); }
                    if (dataFromDb.getMailSalutation() == null) { toBeNull.add("mailsalutation"); }
                    if (dataFromDb.getLanguage() == null) { toBeNull.add("language"); }
                    if (dataFromDb.getPosition() == null) { toBeNull.add("position"); }
                    if (dataFromDb.getDepartment() == null) { toBeNull.add("department"); }
                    if (dataFromDb.getCompanyName() == null) { toBeNull.add("companyName"); }
                    if (dataFromDb.getCo() == null) { toBeNull.add("co"); }
                    if (dataFromDb.getAttrAddition1() == null) { toBeNull.add("attraddition1"); }
                    if (dataFromDb.getAttrAddition2() == null) { toBeNull.add("attraddition2"); }
                    if (dataFromDb.getAddress1() == null) { toBeNull.add("address1"); }
                    if (dataFromDb.getAddress2() == null) { toBeNull.add("address2"); }
                    if (dataFromDb.getCity() == null) { toBeNull.add("city"); }
                    if (dataFromDb.getState() == null) { toBeNull.add("state"); }
                    if (dataFromDb.getZipCode() == null) { toBeNull.add("zipCode"); }
                    if (dataFromDb.getCountry() == null) { toBeNull.add("country"); }
                }
                if (!toBeNull.isEmpty())
                {
                    dataFromDb.setUpdateNullAttributes(toBeNull.toArray(new String[0]));
                }

                try
                {
                    idProfileDao.updateIdProfile(dataFromDb, condition, connection);
                }
                catch (final DatabaseException e)
                {
                    throw this.serverErrorWithCause("Cannot update idprofile data that was waiting for user confirmation", e);
                }

                // The second half is always true at this point, because without the idprofile
                // right the method has already thrown unless the mobile number right is held. The
                // letter goes out only for the two password actions and only with BBS2 configured.
                if ((ObjectUtils.nullSafeEquals(ActionType.PASSWORD_LETTER, shadow.getShadowActionType()) ||
                     ObjectUtils.nullSafeEquals(ActionType.PASSWORD_RESET, shadow.getShadowActionType())) &&
                    (isIdProfileAllowed || isMobileNumberAllowed))
                {
                    // send the password letter for the secsign id if configured
                    final PasswordService bl = new PasswordService(context, this.getRequestContext());
                    final SecSignID secSignID = bl.findById(shadow.getUserIdId(), connection);

                    final ServerConfig serverConfig = context.getServerConfig();
                    // Without a BBS2 setting no letter is sent, and a password action only updates
                    // the profile columns.
                    if (serverConfig.getPasswordLetterBbs2() != null)
                    {
                        Logger.logSevere("User password reset will be done by sending the password letter vis BBS2 '" +
                                         serverConfig.getPasswordLetterBbs2() + "'.");
                        try
                        {
                            getSecSignIdService().exportToBbs(secSignID,
                                                                     shadow.getShadowCreatedBy(),
                                                                     sessionUserId,
                                                                     false,
                                                                     false,
                                                                     connection);
                        }
                        catch(final Exception e)
                        {
                            throw this.serverErrorWithCause("Cannot confirm the password reset of secsignid '" +
                                                            secSignID.getUserName() + "' because the password letter cannot be sent for '" +
                                                            secSignID.getUserName() + "'", e);
                        }
                    }
                }

                // changed values written to table, now delete shadow entry
                final long result = dao.deleteShadowsByUserIdAndOrgId(shadow.getUserIdId(), this.getOrgId3(), connection);
                if (result != 1)
                {
                    // recheck to make sure delete was successfull
                    throw new RestException("Could not delete confirmation item for 'Idprofile' with id '" + userId + "'. Deleted " +
                                            result + " entries", HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Confirm a secsignid data field change and perform the predefined action
     * @param secsignidId The id of the SecSign ID to be confirmed
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 - if the user is not allowed to change the secsign id data
     */
    private final void confirmSecSignId(final Long secsignidId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // validate the necessary right for the current servlet method
        final boolean isMigrateAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId");
        final boolean isUpdatePasswordAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPassword") ||
                                                this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");
        final boolean isPasswordResetAllowed = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.resetUserPassword");
        final boolean isDeletionGracePeriodAllowed = this.hasDataRight("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod");
        final SecSignIdShadowDao ssiShadowDao = new SecSignIdShadowDao(context, this.getRequestContext());
        final List<SecSignIDShadow> shadowList = ssiShadowDao.getShadowsByUserIdAndOrgId(secsignidId, this.getOrgId3(), connection);
        // With no pending shadow the method returns quietly without changing anything.
        if (!shadowList.isEmpty())
        {
            final Long sessionUserId = this.getSessionUserId();
            final ServerConfig serverConfig = context.getServerConfig();
            final PasswordService ssiBl = new PasswordService(context, this.getRequestContext());
            for (final SecSignIDShadow shadow : shadowList)
            {
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    throw new RestException("Cannot confirm update of secsign id because it has to be done by another " +
                                            "user for the 4 eyes principle", HttpServletResponse.SC_CONFLICT);
                }

                // The migration flag is tested before the action type, so a migration shadow is
                // always handled as a migration.
                if (shadow.isMigration())
                {
                    // migrate entry in shadow table found for current user
                    if (!isMigrateAllowed)
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to migrate secsign id.",
                                                HttpServletResponse.SC_FORBIDDEN);
                    }
                    this.migrateUser(shadow.getUserName(), shadow.getNewUserName(), shadow.getShadowCreatedBy(), sessionUserId, context, connection);
                }
                else if (ActionType.EDIT_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()) || ActionType.DELETE_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()))
                {
                    if(!isDeletionGracePeriodAllowed)
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the deletion grace period.",
                                                HttpServletResponse.SC_FORBIDDEN);
                    }
                    try
                    {
                        // Uses the id from the request, not the one stored in the shadow.
                        ssiBl.setDeletionGracePeriod(secsignidId, shadow.getDltGracePeriodDate(), shadow.getDltGracePeriodDura(), connection);
                    }
                    catch(final DatabaseException | ServiceException | SQLException e)
                    {
                        throw new RestException("Can't update the grace period of the SecSign ID: " + e.getMessage(),
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
                    }
                }
                else
                {
                    // now check right for password change
                    if (!isUpdatePasswordAllowed && !isPasswordResetAllowed)
                    {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to reset/update user password data.", HttpServletResponse.SC_FORBIDDEN);
                    }

                    // With BBS2 configured a password letter is sent and the shadow's password and
                    // salt are not stored. Without it they are written directly.
                    if (serverConfig.getPasswordLetterBbs2() != null)
                    {
                        Logger.logSevere("User password reset will be done by sending the password letter vis BBS2 '" +
                                         serverConfig.getPasswordLetterBbs2() + "'.");
                        try
                        {
                            final SecSignID secSignID = new SecSignID();
                            // The SecSign ID for the letter is built from the shadow fields, not
                            // loaded from the database. The id is set separately from
                            // getSecSignIdId.
                            BaseDao.copyAttributes(shadow, secSignID);
                            secSignID.setId(shadow.getSecSignIdId());

                            getSecSignIdService().exportToBbs(secSignID,
                                                                     shadow.getShadowCreatedBy(),
                                                                     sessionUserId,
                                                                     false,
                                                                     false,
                                                                     connection);
                        }
                        catch(final Exception e)
                        {
                            throw this.serverErrorWithCause("Cannot confirm the password reset of secsignid '" + shadow.getUserName() +
                                                            "' because the password letter cannot be sent for '" +
                                                            shadow.getUserName() + "'", e);
                        }
                    }
                    else
                    {
                        Logger.logSevere("User password reset will be stored in database directly.");
                        final SecSignID secSignID = new SecSignID();
                        secSignID.setId(shadow.getSecSignIdId());
                        secSignID.setUserName(shadow.getUserName());
                        try
                        {
                            ssiBl.updatePasswordAndSalt(secSignID, shadow.getPassword(), shadow.getSalt(), connection);
                        }
                        catch (ServiceException | SQLException e)
                        {
                            throw this.serverErrorWithCause("Cannot reset password of secsignid '"+ shadow.getUserName()+"'", e);
                        }
                    }
                }

                // confirm entry remove from shadow entry
                final long result = ssiShadowDao.deleteShadowsByUserIdAndOrgId(shadow.getSecSignIdId(), this.getOrgId3(), connection);
                if (result != 1)
                {
                    // recheck to make sure delete was successfull
                    throw new RestException("Could not delete confirmation item for 'SecSignId' with id '" + secsignidId + "'. Deleted " +
                                            result + " entries", HttpServletResponse.SC_BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Confirm mobile device action to be done.
     * @param userId The id of the user whose devices to be confirmed
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @throws SQLException SQLexception 500
     * @throws ServiceException 500
     * @throws RestException 403 if the admin is not allowed ot change anything
     */
    private final void confirmMobileDevices(final Long userId, final RequestContext context, final Connection connection)
        throws ServiceException, SQLException, RestException
    {
        // This is only a coarse gate; each shadow is checked again with the stricter
        // hasMobileDeviceRight below.
        if (!this.hasAnyRight(ApiMethodNames.mobileDeviceMethods))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update mobile devices of a user.", HttpServletResponse.SC_FORBIDDEN);
        }

        // check for pending mobile device change for this user in current organization
        final MobileDeviceShadowDao shadowDao = new MobileDeviceShadowDao(context, this.getRequestContext());
        final List<MobDeviceShadow> list = shadowDao.getShadowsByUserIdAndOrgId(userId, this.getOrgId3(), connection);
        if (!list.isEmpty())
        {
            final Long sessionUserId = this.getSessionUserId();
            final MobileDeviceDao dao = new MobileDeviceDao(context, this.getRequestContext());

            for (final MobDeviceShadow shadow : list)
            {
                // first check if creator of shadow entry is the same user who is accepting the shadow entry
                if (shadow.getShadowCreatedBy().equals(sessionUserId))
                {
                    // user cannot accept his own shadow entries
                    throw new RestException("Cannot confirm " + (ActionType.DELETE.equals(shadow.getShadowActionType()) ? "deletion" : "update") +
                                             " of mobile device change because it has to be done by another user for the 4 eyes principle",
                                             HttpServletResponse.SC_CONFLICT);
                }

                if (!this.hasMobileDeviceRight(shadow, context, connection))
                {
                    // admin is not allowed to confirm this shadow entries
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update or delete mobile devices of a user.",
                                             HttpServletResponse.SC_FORBIDDEN);
                }

                // DELETE removes the device; UPDATE writes only the blocked flag; any other action
                // ends in a server error.
                if (ActionType.DELETE.equals(shadow.getShadowActionType()))
                {
                    // now remove mobile device from user
                    dao.deleteMobileDevice(shadow.getMobileDeviceId(), connection);
                    shadowDao.delete(shadow, connection);
                }
                else if (ActionType.UPDATE.equals(shadow.getShadowActionType()))
                {
                    // now update mobile device data from persistent storage
                    final MobileDevice condition = new MobileDevice();
                    condition.setId(shadow.getMobileDeviceId());

                    final MobileDevice dataFromDb = new MobileDevice();
                    dataFromDb.setBlocked(shadow.isBlocked());

                    // change the blocked status of mobile device now
                    try
                    {
                        dao.updateMatching(dataFromDb, condition, connection);
                    }
                    catch(final DatabaseException e)
                    {
                        throw this.serverErrorWithCause("Cannot update mobile device waited for user confirmation", e);
                    }

                    // now remove the shadow entry from the list
                    final MobDeviceShadow removeCondition = new MobDeviceShadow();
                    removeCondition.setMobileDeviceId(shadow.getMobileDeviceId());

                    // The shadow is removed by mobile device id alone; exactly one row must go.
                    final long result = shadowDao.deleteMatching(removeCondition, connection);
                    if (result != 1)
                    {
                        // recheck to make sure delete was successfull
                        throw new RestException("Could not delete confirmation item for 'MobileDevice' with id '" + userId + "'. Deleted " +
                                                result + " entries", HttpServletResponse.SC_BAD_REQUEST);

                    }
                }
                else
                {
                    throw this.serverErrorWithCause("Unsupported action " + shadow.getShadowActionType() + " for mobile devices", null);
                }
            }
        }
    }

    /**
     * Check if the current admin has rights to view or change an ext person data field associated with the given type
     * @param dataType The external person data type id
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return if the admin has the rights for this field
     */
    private final boolean hasExtPersonDataRight(final int dataType, final RequestContext context, final Connection connection)
    {
        final boolean result;// now check for the ext data type to be allowed and to be editable
        String allowed;
        // Each supported data type id maps to its own update right. Any other id is logged and
        // denied.
        switch (dataType)
        {
            case 11:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                break;

            case 12:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                break;

            case 17:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                break;

            case 15:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                break;

            case 16:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                break;

            case 14:
                allowed = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                break;

            default:
                allowed = null;
                Logger.logWarning("Unknown external person data type id: " + dataType);
                break;
        }

        // An unknown type is denied without consulting any right.
        result = allowed != null && this.hasDataRight(allowed);

        return result;
    }

    /**
     * Check the right for the mobile device shadow by map and return if the action has the necessary right
     * @param shadow The shadow data to check the rights for.
     * @param context The current rest request context, cannot be NULL.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns true if the admin has the necessary rights
     */
    private boolean hasMobileDeviceRight(final MobDeviceShadow shadow,
                                         final RequestContext context,
                                         final Connection connection)
    {
        boolean hasRight = false;

        // DELETE needs the delete right. Otherwise the update right covers every change. Without
        // it, a shadow with blocked set needs the block right and one without needs the unblock
        // right.
        if (shadow.getShadowActionType().equals(ActionType.DELETE))
        {
            // delete event
            hasRight = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices");
        }
        else if (this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices"))
        {
            // update right allows everything
            hasRight = true;
        }
        else
        {
            // now the given update rights allows to block devices
            final boolean blocked = shadow.isBlocked();
            if (blocked)
            {
                hasRight = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
            }
            else
            {
                hasRight = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");
            }
        }

        return hasRight;
    }

    /**
     * Check the given user status with the rights of the admin and return if the admin is allowed
     * to change the status
     * @param shadow The shadow data to check the rights for.
     * @param connection The connection to the database, cannot not be NULL.
     * @return Returns true if the admin has the necessary rights
     */
    private boolean hasUserStatusRight(final UserStatusShadow shadow,
                                       final RequestContext context,
                                       final Connection connection)
    {
        boolean hasRight = false;
        final boolean hasUpdateRight = this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");

        // Types 1 and 2 accept either the update right or their specific right. Type 3 needs both
        // the update and the lockIrrevocably right. Any other type is always denied.
        switch (shadow.getUserStatusTypeId().intValue())
        {
            case 1:
                hasRight = hasUpdateRight || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID");
                break;

            case 2:
                hasRight = hasUpdateRight || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
                break;

            case 3:
                hasRight = hasUpdateRight && this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");
                break;

            default:
                break;
        }

        return hasRight;
    }

    /**
     * Renders this.result as filled by handleRequest into the confirmation pattern; sections that
     * are null or missing render as empty lists.
     */
    @Override
    public StringBuilder getEmptyHtml()
    {
        // first get the pattern from file
        final StringBuilder result = this.getPattern("pattern/pattern_confirm_items_details.html");
        boolean hasItems = false;

        // load now the list for different item types
        final Long sessionUserId = this.getSessionUserId();
        final Map<String, String> values = new HashMap<>();
        values.put("%sessionuserid%", String.valueOf(sessionUserId));

        // Every entry of itemTypes yields a placeholder such as %personlist%. CONTACT and
        // DLT_GRACE_PERIOD also yield %edit...list% and %delete...list%.
        for (final String itemType : itemTypes)
        {
            final Map itemMap = (Map) this.result.get(itemType);
            if (CollectionUtils.isEmpty(itemMap))
            {
                // no items for this type
                values.put("%" + itemType +"list%", "");
                if(itemType.equals(CONTACT) || itemType.equals(DLT_GRACE_PERIOD))
                {
                    values.put("%edit" + itemType +"list%", "");
                    values.put("%delete" + itemType +"list%", "");
                }
            }
            else
            {
                // The default pattern name is "<type>_shadow", for example "person_shadow".
                String patternName = itemType + "_shadow";
                if (itemType.equals(SECSIGNID_MIGRATION) || itemType.equals(SECSIGNID_EXPORTBBS) ||
                    itemType.equals(SECSIGNIDAUTOLOCK))
                {
                    // These three types use a secsignid-prefixed pattern, so "migration" becomes
                    // "secsignid_migration_shadow".
                    patternName = SECSIGNID + "_" + patternName;
                }

                try
                {
                    if(itemType.equals(CONTACT))
                    {
                        Map<String, Map<String, Object>> editContactMap = (Map<String, Map<String, Object>>) itemMap.get("editcontact");
                        if(editContactMap != null && !editContactMap.isEmpty())
                        {
                            final StringBuilder contactEdit = this.renderMap((Map) editContactMap, itemType + "_edit_shadow", true);
                            values.put("%edit" + itemType +"list%", contactEdit.toString());
                            hasItems = true;
                        }
                        else
                        {
                            values.put("%edit" + itemType +"list%", "");
                        }

                        Map<String, Map<String, Object>> deleteContactMap = (Map<String, Map<String, Object>>) itemMap.get("deletecontact");
                        if(deleteContactMap != null && !deleteContactMap.isEmpty())
                        {
                            final StringBuilder contactDelete = this.renderMap((Map) deleteContactMap, itemType + "_delete_shadow" , true);
                            values.put("%delete" + itemType +"list%", contactDelete.toString());
                            hasItems = true;
                        }
                        else
                        {
                            values.put("%delete" + itemType +"list%", "");
                        }
                    }
                    else if(itemType.equals(DLT_GRACE_PERIOD))
                    {
                        final Map<String, Map<String, Object>> editDeletionGrcMap = (Map<String, Map<String, Object>>) itemMap.get("editdltgraceperiod");
                        if(editDeletionGrcMap != null && !editDeletionGrcMap.isEmpty())
                        {
                            final StringBuilder deletionGrcEdit = this.renderMap((Map) editDeletionGrcMap, "dltgraceperiod_edit_shadow", true);
                            values.put("%editdltgraceperiodlist%", deletionGrcEdit.toString());
                            hasItems = true;
                        }
                        else
                        {
                            values.put("%editdltgraceperiodlist%", "");
                        }

                        final Map<String, Map<String, Object>> deleteDeletionGrcMap = (Map<String, Map<String, Object>>) itemMap.get("deletedltgraceperiod");
                        if(deleteDeletionGrcMap != null && !deleteDeletionGrcMap.isEmpty())
                        {
                            final StringBuilder deletionGrcDelete = this.renderMap((Map) deleteDeletionGrcMap, "dltgraceperiod_delete_shadow" , true);
                            values.put("%deletedltgraceperiodlist%", deletionGrcDelete.toString());
                            hasItems = true;
                        }
                        else
                        {
                            values.put("%deletedltgraceperiodlist%", "");
                        }
                    }
                    else
                    {
                        final StringBuilder itemList = this.renderMap(itemMap, patternName, true);
                        values.put("%" + itemType +"list%", itemList.toString());
                            hasItems = true;
                    }
                }
                catch(final Exception e)
                {
                    // A rendering failure is only logged. The placeholders of that type get no
                    // value from this loop.
                    Logger.logStackTraceWithMessage(e, "Could not render '" + itemType + "' confirmation item list.");
                }
            }
        }

        // The empty-list block is appended only when no section rendered any item.
        if (!hasItems)
        {
            // end of lists reached and no items found
            result.append(this.renderMap(Collections.emptyMap(), null, false));
        }

        // Replacement runs after the append, so placeholders in the empty-list block are filled as
        // well.
        StringUtil.replacePatternsFlagged(result, values, false);
        return result;
    }
}

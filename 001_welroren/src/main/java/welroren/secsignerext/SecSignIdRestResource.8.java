package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import welroren.bo.Contact;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;

/**
 * ReST service for SecSign IDs.
 */
public class SecSignIdRestResource extends UserResource {

    public static String resourcePath = "/rest/v1/SecSignId";

    private static final String[] subResourceNames = { "secsignid", "restoration", "groups", "usergroups", "fido", "smartcard", "password", "devices",
            "person", "idprofile", "shippingaddress", "extdata", "status", "statistics", "history", "pwdstatistics", "bbs", "totp", "password",
            "certificate", "signunits", "sigimages", "usercontingent", "dltgraceperiod", "paymentinf" };

    /**
     * Checks whether a requested value of an IdProfile field may be applied. <br>
     * 
     * Nothing is done if ignoreIt is true. If the requested value is set and differs from the
     * current value of the field, it is only accepted when it equals the default value; otherwise
     * an exception is thrown. At the end the target of the field is set to null.
     * 
     * @param fieldName
     * @param ignoreIt
     * @param defaultValue
     * @param fieldGetter
     * @param fieldToSetFrom
     * @param fieldToSetTo
     * @param userName
     *
     * @throws RestException 
     */
    private static void checkAndSetDefault(String fieldName, Boolean ignoreIt, Long defaultValue, Supplier<Long> fieldGetter, Supplier<Long> fieldToSetFrom, Consumer<Long> fieldToSetTo,
            String userName) throws RestException {
        // When ignoreIt is true the target is left untouched. Only the non-ignored path ends by
        // setting it to null.
        if (ObjectUtils.isTrue(ignoreIt)){
            return;
        }
        Long currentValue = fieldGetter.get();
        Long requestedValue = fieldToSetFrom.get();
        // A null requested value, or one equal to the current value, passes without a right. A
        // different value passes only if it equals the default. Example: default 0, current 5:
        // requesting 0 is accepted, requesting 7 throws, requesting 5 is silently accepted.
        if (requestedValue != null && !Objects.equals(currentValue, requestedValue)){
            if (!requestedValue.equals(defaultValue)){
                throw new RestException("Cannot update id profile of SecSignID '" + userName + "' because the user is not allowed to edit field '" + fieldName + "'.");
            }          
            Logger.trace("IdProfile update for user '" + userName + "': setting '" + fieldName + "' to '" + requestedValue + "' is allowed because its set to the default value.");
           
            fieldToSetTo.accept(requestedValue);
        }
        fieldToSetTo.accept(null);
    }

    /**
     * Sets the verified flags for email address, mobile phone number, and landline number in the IDProfile of a SecSignID user.
     * 
     * @param secsignid
     *            the name of the SecSignId user
     * @param verifyEmailAddress
     *            true, if e-mail address shall be marked as confirmed
     * @param verifyMobilePhoneNumber
     *            true, if mobile phone number shall be marked as confirmed
     * @param verifyLandLineNumber
     *            true, if landline number shall be marked as confirmed
     * @throws SQLException
     * @throws RestException
     * @throws ServiceException 
     */
    private final void setVerifiedFlags(String secsignid, boolean verifyEmailAddress, boolean verifyMobilePhoneNumber, boolean verifyLandLineNumber, RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException {

        StringBuilder whatsConfirmed = new StringBuilder();
        IdProfile profile = new IdProfile();

        // Every requested flag is checked for its own right before anything is written, so a
        // missing right aborts with 403 and no flag is stored.
        if (verifyEmailAddress) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("e-mail address ");
            profile.setEmailAddressVerifd(Boolean.TRUE);
        }

        if (verifyMobilePhoneNumber) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("mobile phone number ");
            profile.setMobilPhoneNrVerifd(Boolean.TRUE);
        }

        if (verifyLandLineNumber) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("landline number ");
            profile.setLandlineNrVerifd(Boolean.TRUE);
        }

        Logger.info("Setting the " + whatsConfirmed + " as confirmed for SecSign ID  '" + secsignid + "'.");

        SecSignIdBl secsignidBl = new SecSignIdBl(context, getDbConfig());
        long userIdId = secsignidBl.findUserIdId(secsignid, getSessionOrgId(), conn);

        IdProfileDao idProfileDao = new IdProfileDao(context, getDbConfig());
        IdProfile searchCriterion = new IdProfile();
        searchCriterion.setUserIdId(userIdId);
        long rowsUpdated = 0;

        try {
            rowsUpdated = idProfileDao.updateWhere(profile, searchCriterion, conn);
        } catch (DatabaseException e) {
            throw new RestException("Could not update the ID profile of the SecSign ID '" + secsignid + "': " + e.getMessage(), e);
        }

        // Exactly one profile row must match the user. Zero or several rows are reported as an
        // error rather than accepted.
        if (1 != rowsUpdated) {
            throw new RestException("The update of the ID profile of the SecSign ID '" + secsignid + "' updated " + rowsUpdated + " rows instead of 1.");
        }
    }

    /**
     * Updates the TOTP shared secret of the specified SecSign ID from the request parameters "totpsecrethex" or "generatetotpsecret".
     * If the user is the current session user, the session right "welroren.secsignid.rest.v1.SecSignId.updateTotpSecret" is not needed. Otherwise the session user needs that session right.
     * 
     * @param secsignid
     * @param context
     * @param conn
     * @throws RestException
     * @throws SQLException
     * @throws ServiceException 
     */
    private final void updateTotpSecretIfAllowed(String secsignid, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {

        // The name comparison ignores case. A user changing the secret of their own SecSignID
        // needs no extra right.
        if (!secsignid.equalsIgnoreCase(CurrentUser.getSecSignId())) { // if not current user;
            if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret")) { //check user needs right updateTotpSecret.
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the TOTP shared secret.", 403);
            }
        }

        updateTotpSecret(secsignid, context, conn);

    }

    /**
     * Updates the TOTP shared secret of the specified SecSign ID that already exists and is active in the database inside the SecSignId table column 'totpSecret'. The secret is taken from the request parameter "totpsecrethex" or generated if "generatetotpsecret" is set; without either the column is set to NULL. No rights are checked on this method. Ensure, you call this method only if the executing user is allowed to do so.
     * 
     * @param secsignid
     * @param context
     * @param conn
     * @throws RestException
     */
    public void updateTotpSecret(String secsignid, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        Logger.info("Updating the TOTP shared secret of the SecSign ID '" + secsignid + "'.");


        // The request parameters are parsed before the database lookup, so malformed input fails
        // without touching the database.
        byte[] totpSecret = prepareTotpSecret(secsignid);

        SecSignID secsignIdUser = findSecSignId(secsignid, true, context, conn);

        SecSignIdBl secsignidBl = new SecSignIdBl(context, getDbConfig());

        SecSignID whereTo = new SecSignID();
        whereTo.setId(secsignIdUser.getId());

        SecSignID setTo = new SecSignID();
        if (null == totpSecret) {
            setTo.setNullFields(new String[] { "totpSecret" }); // sets to NULL
        } else {
            // The raw secret bytes are stored Base64-encoded in the totpSecret column.
            setTo.setTotpSecret(Base64Util.encode(totpSecret));
        }

        long rowsUpdated = 0;

        try {
            rowsUpdated = secsignidBl.updateMatching(setTo, whereTo, conn);
        } catch (DatabaseException e) {
            throw new RestException("Failed to update the shared TOTP secret of SecSignID '" + secsignid + "': " + e.getMessage(), 500, e);
        }

        // Only one row, matched by the primary key, may change. Any other count is a 500.
        if (1 != rowsUpdated) {
            throw new RestException("The update of the shared TOTP secret of SecSignID '" + secsignid + "' changed " + rowsUpdated + " rows in the database instead of 1.", 500);
        }
    }

    /**
     * Gets the TOTP secret from the request parameters.
     * 
     * @param secsignid
     * @return
     * @throws RestException
     */
    private final byte[] prepareTotpSecret(String secsignid) throws RestException {
        byte[] totpSecret = null;

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // misspelled parameter means "do not generate".
        boolean generateTotpSecret = Boolean.parseBoolean(getRequestParam(new String[] { "generatetotpsecret" }));
        String totpSecretFromRequest = getRequestParam(new String[] { "totpsecrethex" });

        if (StringUtil.hasText(totpSecretFromRequest)) {
            Logger.debug("Storing the supplied TOTP shared secret for the SecSign ID user " + secsignid);

            if (generateTotpSecret) {
                throw new RestException("Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.", 500);
            } else {
                /*
                 * Try the Base32 variant of the shared secret
                 */
                try {
                    // Base32 is tried first. If it decodes without an IllegalArgumentException,
                    // the hex parser is never tried, so changing this order changes how some
                    // inputs are read.
                    Base32Decoder b32decoder = new Base32Decoder();
                    totpSecret = b32decoder.decode(totpSecretFromRequest);
                } catch (IllegalArgumentException e) {
                    Logger.debug("The supplied TOTP shared secret for the SecSign ID user " + secsignid + " is not in Base32 format. Will try hexadecimal format.");

                    /*
                     * The Base32 variant did not work. Try to parse the TOTP
                     * shared secret as the hexadecimal string
                     */
                    try {
                        totpSecret = DeviceHashCodec.hexToBytes(totpSecretFromRequest);
                    } catch (IllegalArgumentException e2) {
                        throw new RestException("The supplied TOTP shared secret for new SecSign ID user " + secsignid
                                + " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.", 500, e2);
                    }
                }

                // Both an empty result and 20 bytes pass this check. Twenty bytes is the SHA-1 key
                // size: 40 hex characters or 32 Base32 characters (32 × 5 bits = 160 bits) decode
                // to it. An empty array is returned as is, so updateTotpSecret stores it
                // Base64-encoded rather than writing NULL.
                if ((totpSecret.length != 20) && (totpSecret.length != 0)) {
                    throw new RestException("The supplied TOTP shared secret for the new SecSign ID user " + secsignid
                            + " is " + totpSecret.length + " bytes long. It must be 20 bytes long for SHA-1.", 500);
                }
            }
        }

        // This is reached only when no secret text was given, because the text-plus-flag case
        // threw above. With neither parameter the method returns null, and the caller then sets
        // the column to NULL.
        if (generateTotpSecret) {
            Logger.debug("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + secsignid);

            totpSecret = new byte[20];
            RequestContext.getSecureRandom().nextBytes(totpSecret);
        }

        return totpSecret;
    }

    /**
     * migrates a secsignid to a new secsignid. User must have the appropriate right to do so
     * @param userName
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    private final Map<String, Object> migrateSecSignId(String userName, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to migrate secsignid.", 403);
        }
        String newUserName = getRequestParam(new String[] { "secsignid" });
        
        return migrateToNewUsername(userName, newUserName, context, conn);
    }

    /**
     * Either stores the migration in the shadow table to be confirmed later or migrates the user directly.
     * 
     * @param userName
     * @param newUserName
     * 		to be lowercased
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    private final Map<String, Object> migrateToNewUsername(String userName, String newUserName, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
    	
        // Both names are lowercased before the existence and pending-migration checks, so names
        // that differ only in case count as the same.
        userName = userName.toLowerCase();
        newUserName = newUserName.toLowerCase();
    	
    	
        // When this returns true the migration is only stored as a pending shadow entry and an
        // empty map is returned. Otherwise the user is migrated immediately.
        if(checkSecSignId("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", context, conn)) {
            Logger.trace("Store secsign id migration of secsignid '" + userName + "' in shadow database table.");

            SecSignID secsignId = loadSecSignId(userName, context, conn);


            SecSignID tmpCurrentNamedSecsignId = findSecSignId(newUserName, false, context, conn);
            if (tmpCurrentNamedSecsignId != null){
                throw new RestException("Cannot migrate SecSignID '" + userName + "' to '" + newUserName + "' because another user already exists with the name '" + newUserName + "'.", 400);
            }

            SecSignIdShadowDao shadowDao = new SecSignIdShadowDao(context, getDbConfig());
            SecSignIDShadow searchCriteria = new SecSignIDShadow();
            searchCriteria.setSecSignIdName(newUserName);

            // A pending migration that already targets the same new name blocks this one, even
            // though no SecSignID with that name exists yet.
            long count = shadowDao.count(searchCriteria, conn);
            if (count > 0){
                throw new RestException("Cannot migrate SecSignID '" + userName + "' to '" + newUserName + "' because the new user name is already in use for another migration to be confirmed", 400);
            }

            SecSignIDShadow newShadow = shadowDao.createShadow(secsignId);
            newShadow.setCreatedBy(getSessionUserId());
            newShadow.setActionType(ActionType.MIGRATE);
            newShadow.setCreationDate(new Date());
            newShadow.setPending(Boolean.TRUE);
            newShadow.setSecSignIdName(newUserName);
            
            try {
                shadowDao.insert(newShadow, conn);
            } catch (SQLIntegrityConstraintViolationException ie) {
                throw new RestException("Cannot migrate SecSignID '" + userName + "' because another migration or password reset needs to be confirmed first", 409, ie);
            } catch (Exception e) {
                throw serverErrorWithCause("Cannot store reset password in secsign id shadow table", e);
            }
            return new HashMap<String, Object>();
        } else {
            return migrateUser(userName, newUserName, getSessionUserId(), null, context, conn);
            
        }
    }

    /**
     * Migrates a user to a new SecSign ID user name and locks the old one.
     * 
     * @param oldUserName
     * @param newUserName
     * @param oldUserOrgId
     * @param tenantOrgId
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    protected Map<String, Object> migrateUser(String oldUserName, String newUserName, Long oldUserOrgId, Long tenantOrgId, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        Map<String, Object> res = null;

        // The comparison ignores case because both names are lowercased on the migration path.
        if (oldUserName.equalsIgnoreCase(newUserName)) {
            throw new RestException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
        }

        UserIdManager uidManager = new UserIdManager(context, getDbConfig());
        SecSignID oldSecSignId = loadSecSignId(oldUserName, context, conn);
        UserId oldUserId = uidManager.findById(oldSecSignId.getUserIdId(), conn);
        IdProfileDao idProfileDao = new IdProfileDao(context, getDbConfig());
        IdProfile idProfile = idProfileDao.findByUserIdId(oldSecSignId.getUserIdId(), conn);
        // The new ID is created before anything is copied, because the copies below need its
        // userIdId and personId.
        res = createSecSignId(newUserName, oldUserId.getOrgId(), null, idProfile, null, new NamedNumber(10, "Examplebank migration from: " + oldUserName), context, conn);

        SecSignID newSecSignId = loadSecSignId(newUserName, context, conn);

        idProfile.setId(null); //prevent duplicate key from occurring when setting null on everything and then creating the same record
        // Clearing the link as well keeps the copied values from repointing the new user's
        // profile. The old profile supplies the values, and the new user's ID is only the
        // criterion.
        idProfile.setUserIdId(null);
        IdProfile valueForNewIdProfile = new IdProfile();
    	valueForNewIdProfile.setUserIdId(newSecSignId.getUserIdId());
        try {
			idProfileDao.updateWhere(idProfile, valueForNewIdProfile, conn);
		} catch (DatabaseException e) {
			throw serverErrorWithCause("Cannot update profile of migrated secsign id", e);
		}
        
        long removedProfileShadows = new IdProfileShadowDao(context, getDbConfig()).deleteShadowEntries(oldSecSignId.getUserIdId(), getSessionOrgId(), conn);
        Logger.trace("Deleted " + removedProfileShadows + " user profile shadow entries.");

        UserId newUserId = uidManager.findById(newSecSignId.getUserIdId(), conn);
        
        PersonDao2 personDao = new PersonDao2(context, getDbConfig());
        Person oldPerson = personDao.findById(conn, oldUserId.getPersonId(), false);

        // Without the id, the old person's fields are written onto the new person's row instead of
        // overwriting the key.
        oldPerson.setId(null);
        Person filterDataForNewPerson = new Person();
        filterDataForNewPerson.setId(newUserId.getPersonId());
        try {
            personDao.updateWhere(oldPerson, filterDataForNewPerson, conn);
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot update person of migrated secsign id", e);
        }
        
        // remove shadow entries in the Person shadow table for this "migrated" SecSignId user.
        long removedPersonShadows = new PersonShadowDao(context, getDbConfig()).deleteShadowEntries(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.trace("Deleted " + removedPersonShadows + " user person shadow entries.");
        

        ContactDao contactDao = new ContactDao(context, getDbConfig());
        List<Contact> contacts = contactDao.findByPersonId(oldUserId.getPersonId(), conn);
        // The new person's existing contacts are deleted before the old ones are copied, so the
        // new person ends with exactly the old person's contacts. If the old person has no
        // contacts, the new person's contacts are left as they are.
        if (!contacts.isEmpty()) {
            Contact updateFrom = new Contact();
            updateFrom.setPersonId(newUserId.getPersonId());
            contactDao.deleteWhere(updateFrom, conn);
            
            for(Contact c: contacts) {
                // A null id makes each insert create a new row instead of colliding with the old
                // contact's key.
                c.setId((Long)null);
                c.setPersonId(newUserId.getPersonId());
                try {
                    contactDao.insert(c, conn);
                } catch (DatabaseException e) {
                    throw serverErrorWithCause("Cannot insert new contact for migrated secsign id", e);
                }
            }
        }

        ContactShadowDao contactShadowDao = new ContactShadowDao(context, getDbConfig());
        long removedCount = contactShadowDao.deleteShadowEntries(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.trace("Deleted " + removedCount + " user contact shadow entries.");
       
        
        // update of EXT PERSON DATA
        Long orgId = getSessionOrgId();
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(context, getDbConfig());
        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, getDbConfig());
        
        
        ExtPersonData extPersonDataToUpdate = new ExtPersonData();
        extPersonDataToUpdate.setPersonId(oldUserId.getPersonId());
        boolean errorOccured = false;
              
        for (ExtPersonData item : extPersonDataDao.findWhere(extPersonDataToUpdate, conn)) {
            try {    

                Long personTypeId = item.getPersonDataTypeId();
                String content = item.getContent();
                Long personId = newUserId.getPersonId();

                extPersonDataDao.storeValues(personId, personTypeId, new String[]{content}, orgId, conn);
            }
            catch (DatabaseException e) {
                throw serverErrorWithCause("Cannot update ext person data with type '" + item.getPersonDataTypeId() + "' of migrated secsign id", e);
            }
            // keep the old value as a backup entry of the old person
            try {
                PersonDataType ptype = personDataTypeDao.findById(item.getPersonDataTypeId(), conn);
                String ptypeDescription = ptype != null ? ptype.getDescription() : null;
                if (ptypeDescription == null) {
                    ptypeDescription = PersonDataType.getPersonDataTypeAsString(item.getPersonDataTypeId().intValue());
                }
                // Backup types are looked up by description and created only on first use, so
                // later migrations reuse the same "Migration Backup: ..." type.
                Long backupPtypeId = personDataTypeDao.findIdByDescription(conn, "Migration Backup: " + ptypeDescription);
                if (backupPtypeId == null) {
                    ptype = new PersonDataType();
                    ptype.setDescription("Migration Backup: " + ptypeDescription);
                    ptype.setCreatedBy(getSessionUserId());
                    personDataTypeDao.insert(ptype, orgId, conn);
                    backupPtypeId = ptype.getId();
                }
                // The value is first stored under the old person with the backup type, and only
                // then is the original row deleted. The copy for the new person was written before
                // this block, so a backup failure never loses the new person's data.
                extPersonDataDao.storeValues(item.getPersonId(), backupPtypeId, new String[] { item.getContent() }, orgId, conn);
                extPersonDataDao.delete(item, conn);
            }
            catch (Exception e) {
                Logger.error(e, "Backup of ext person data type '" + item.getDescription() + "' failed");
                errorOccured = true;
            }
            
        }
        
        // remove shadow entries in the ExtPersonData shadow table for this "migrated" SecSignId user.
        long removedExtPersonDataShadows = new ExtPersonDataShadowDao(context, getDbConfig()).deleteShadowEntries(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.trace("Deleted " + removedExtPersonDataShadows + " ext person data shadow entries.");
        
        
        // When any backup failed, every ext person data row of the old person is deleted. That
        // includes backup rows already written by earlier iterations, so the old person keeps
        // none.
        if (errorOccured) {
            Logger.trace("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldUserName + "'.");
            ExtPersonData searchCriterionExtPerData = new ExtPersonData();
            searchCriterionExtPerData.setPersonId(oldUserId.getPersonId());
            long rowsDeleted = extPersonDataDao.deleteWhere(searchCriterionExtPerData, conn);
            Logger.trace("Deleted " + rowsDeleted + " ext person data entries.");
        }

        
        UserStatusHistoryDao2 historyDao = new UserStatusHistoryDao2(context, getDbConfig());
        if(historyDao.findLatestEntry(6, conn, oldUserId.getId()) != null) {
            changeUserStatus(newUserId.getId(), newSecSignId, null, 6, "Changed status to 'to be activated' because of migration", context, conn);
        }

        UserGroupDao groupDao = new UserGroupDao(context, getDbConfig());
        List<UserGroup> groups = groupDao.findGroupsOfUser(oldUserId.getId(), false, false, conn);
        for (UserGroup group : groups) {
            addUserToGroup(group, newUserId.getId(), context, conn);
        }
        
        InetAddress address = getRemoteAddress();
        String sessionName = getSession().getName();
        try {
    		String comment = "User '" + oldUserName + "' was migrated to new user '" + newUserName + "'.";
            // The old ID is locked only after everything was copied to the new one. A failure
            // earlier leaves the old ID usable.
            getLockHandler().lock(oldSecSignId, comment, oldUserOrgId, tenantOrgId, null, address, sessionName, conn);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot lock SecSignID '" + oldUserName + "'", e);
        }
    	UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(context, getDbConfig());
    	removedCount = userStatusShadowDao.deleteShadowEntries(oldSecSignId.getUserIdId(), getSessionOrgId(), conn);
    	Logger.trace("Deleted " + removedCount + " user status shadow entries.");
        
        
        SecSignIdUseDao secSignIdUseDao = new SecSignIdUseDao(context, null);
        SecSignIDUse use = new SecSignIDUse();
        use.setSecSignIdId(newSecSignId.getId());
        use.setUseTypeId(Long.valueOf(33));

        try {
            secSignIdUseDao.insert(use, conn);
        } catch (Exception e) {
            throw serverErrorWithCause("Could not log the migration of a SecSignID in the database", e);
        }

        return res;
    }

    private final void addUserToGroup(UserGroup group, Long newUserId, RequestContext context, Connection conn) throws SQLException, RestException, ServiceException {
        
        Long sessionOrgId = getSessionOrgId();
        Long groupOrgId = group.getOrgId();
        
        // A group in another org is accepted only if the session may access other orgs. Otherwise
        // the whole migration fails with 403.
        if(!ObjectUtils.equal(groupOrgId, sessionOrgId)) {
            if(context.getSessionData().mayAccessOtherOrgs()) {
       
                Logger.info("User will be added to a group in another org. Usergroup org '" + groupOrgId + "' and session org '" + sessionOrgId + "'.");
                
            } else {
           
                throw new RestException("User will be added to a group in another org. Usergroup org '" + groupOrgId + "' and session org '" + sessionOrgId + "'.",
                        403);
                
            }
        }
        
        
        String groupName = group.getName();
        // Groups without a name and the Anonymous group (any letter case) are skipped without
        // error, so the new user is simply not added to them.
        if(groupName == null) {
            Logger.warn("Found a group with no groupname. Group has ID :" + group.getId());
            return;
        }
        if(groupName.equalsIgnoreCase("Anonymous")) {
            Logger.warn("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
            return;
        }
        
        UserRole userRole = new UserRole();
        userRole.setUserGroup(group);
        userRole.setUserIdId(newUserId);
        UserRoleDao groupDao = new UserRoleDao(context, getDbConfig());
        try {
            groupDao.insert(userRole, conn);
        } catch (SQLException se) {
            // An existing membership is logged and ignored, so repeating the group copy does not
            // fail. Any other SQL error is rethrown.
            if(!groupDao.isDuplicateKeyError(se)) {
                throw se;
            } else {
                Logger.info("UserID " + newUserId + " is already member of user group " + groupName );
            }
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot update user group membership of user.", e);
        }
    }

    private final Map<String, Object> getUserList(RequestContext context, Connection conn) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create secsignid.", 403);
        }

        String secsignid = getRequestParam(new String[] { "secsignid" });
        String extguid = getRequestParam(new String[] { "extguid" });
        // The TOTP input is validated before anything is created, so an invalid secret aborts
        // before the SecSignID exists.
        byte[] totpSecret = prepareTotpSecret(secsignid);
        NamedNumber nnumber = new NamedNumber(6, "The user was created by: " + CurrentUser.getUserName());
        IdProfile idProfile = null;
        Long orgId = getSessionOrgId();
        
        
        // Creating the user in a tenant org needs an extra right, and checkTenantOrg must accept
        // the tenant for the session org. Otherwise the session org is used.
        if (checkParam("tenantOrgId")) {
            if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.addTenantUser")) {
                throw new RestException("User is not allowed to add tenant users", 403);
            }
            Long newTenantOrgId = getLongFirst(new String[] { "tenantOrgId" });
            OrgTenantUtils.checkTenantOrg(newTenantOrgId, getSessionOrgId(), conn);
            orgId = newTenantOrgId;
            Logger.info("Creating a new user for the tenant " + newTenantOrgId);
        }

        Map<String, Object> res = createSecSignId(secsignid, orgId, totpSecret, idProfile, extguid, nnumber, context, conn);
        return res;
    }
    
    
       
    private final Map<String, Object> createSbdUser(RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create secsignid.", 403);
        }
        
        Map<String, Object> res = null;
        
        // SecSignId attributes:
        String firstname = getRequestParam(new String[] {"firstname"});
        String lastname = getRequestParam(new String[] {"lastname"});
        String email = getRequestParam(new String[] {"email"});
        
        // Custom values, will be stored as PersonDataType attributes.
        String sbdDepartment = getRequestParam(new String[] {"dienststelle"});
        String sdTicketId = getRequestParam(new String[] {"sdticketid"});
        String idType = getRequestParam(new String[] {"idtype"});
        String idNumer = getRequestParam(new String[] {"idnumber"});
        
        
        // This throws only when all five values are blank. A partly filled request continues, so
        // email is checked again below.
        if (StringUtil.allBlank(new String[] {email, lastname, firstname, sbdDepartment, sdTicketId})) {
            throw new RestException("Cannot create a SBD user without an email address, firstname, lastname, department, and SD-Ticket-ID.", 400);
        }
       
        email = email.toLowerCase();
        
        if (StringUtil.isNullOrEmpty(email)) {
            throw new RestException("Cannot create a SBD user without an email address.", 400);
        }
        // The SecSignID name is derived from the lowercased email address, not taken from the
        // request.
        String secsignid = SecSignIdRequestHandler.createSecSignIdName(email, getSessionOrgId(), context, conn);
        NamedNumber nnumber = new NamedNumber(6, "The user was created by: " + CurrentUser.getUserName());
        res = createSecSignId(secsignid, getSessionOrgId(), null, null, null, nnumber, context, conn);
        
        // store SBD-specific PersonDataType attributes:
        storeCustomPersonData("sd_ticket_id", sdTicketId, PersonDataTypeConstants.TEXT, secsignid, context, conn);
        storeCustomPersonData("sbd_department", sbdDepartment, PersonDataTypeConstants.DEPARTMENT, secsignid, context, conn);
        storeCustomPersonData("sbd_id_type", idType, PersonDataTypeConstants.TEXT, secsignid, context, conn);
        storeCustomPersonData("sbd_id_number", idNumer, PersonDataTypeConstants.TEXT, secsignid, context, conn);
        
        // set user to registered, if status is not already at that state
        SecSignID sbdSecSignID = loadSecSignId(secsignid, context, conn);
        
        UserStatus currentSbdUserStatus = DaoFactory.getDaoWithContext(UserStatusService.class, getDbConfig()).getUserStatus(conn, sbdSecSignID.getUserIdId());
        
        
        // The status is read after creation. The update is skipped when the status is already the
        // target status, so no second history entry is written.
        if (currentSbdUserStatus.getUserStatusTypeId().intValue() != 7) {
        // only change status if it's not already at 'registered' (id 7) 
            try {
                DaoFactory.getDaoWithContext(UserStatusService.class, getDbConfig()).setStatus(conn, currentSbdUserStatus, 7L, "SBD-Nutzer Erstanlage" , CurrentUser.getSessionUser().getUserIdId(), null);
            } catch (SQLException | DatabaseException e) {
                throw new RestException("Failed to set the userstate to 'registered' for the new SBD user: "+ secsignid, 500, e);
            }
        }
        
        return res;
    }

    private final void storeCustomPersonData(String key, String value, Integer datatype, String secsignid, RequestContext context, Connection conn) throws RestException {
        
        PersonDataTypeDao pdtDao = new PersonDataTypeDao(context, getDbConfig());
        // The type is looked up by key in the session org and created if absent. A null id means
        // neither worked and is reported as a server error.
        Long personDataId = pdtDao.findOrCreateId(conn, key, getSessionOrgId(), true);
        
        if (personDataId == null) {
            throw serverError("Failed to create a personDataType for the new custom value!");
        }
        
        try {
            SecSignIdBl secsignidBl = DaoFactory.getDaoWithContext(SecSignIdBl.class, getDbConfig());
            secsignidBl.storeExtPersonData(secsignid, getSessionOrgId(), personDataId.intValue(), new String[] { value}, conn);
        } catch(SQLException | ServiceException | DatabaseException e) {
            throw serverErrorWithCause("Failed to store custom personDataType '" + key+"' with the value '" + value + "' for the user: "+ secsignid, e);
        }
    }

}

package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

public class SecSignIdRestResource extends UserResource {
  /**
   * Clears the BBS export dates of the user's ID profile and sends the starter letter
   * through the BBS system.
   *
   * @param secsignid
   * @param apc
   * @param conn
   * @throws RestException
   * @throws ServiceException
   * @throws SQLException
   */
  protected void reactivateUser(SecSignID secsignid, Long pBlnGenerateRestorationPin, Long pBlnGenerateReactivationPin, RequestContext apc,
      Connection conn) throws RestException, SQLException, ServiceException {
    // clear flags
    IdProfile idProfileWhereClause = new IdProfile();
    idProfileWhereClause.setUserIdId(secsignid.getUserIdId());

    IdProfile idProfileSet = new IdProfile();
    idProfileSet.setUpdateNullAttributes(new String[]{"bbsExportDate1", "bbsExportDate2"});

    IdProfileDao idProfileDao = new IdProfileDao(apc, getRequestContext());
    try {
      idProfileDao.update(idProfileSet, idProfileWhereClause, conn);
    } catch (DatabaseException ex) {
      Logger.error(ex, "Cannot set bss export dates to null" );
      throw toRestException("Cannot set BBS export dates to null", ex);
    }

    String bbsReactivationUrl = apc.getServerConfig().getBbsReactivationUrl();
    Logger.debug(
        "User data shall be exported to BBS system '" + bbsReactivationUrl + "' to (re-)activate user '" + secsignid + "'.");
    if (bbsReactivationUrl == null) {
      throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.",
          500);
    }

    // send starter letter to the user
    try {
      getPasswordManagement().sendLetter(secsignid, pBlnGenerateRestorationPin, pBlnGenerateReactivationPin, true, false, conn);
    } catch (EmailPatternException e) {
      throw toRestException("The starter letter cannot be sent for '" + secsignid.getSecSignId() + "'", e);
    }
  }

  /**
   * change the password of the user
   */
  protected Map<String, Object> updatePassword(String id, RequestContext apc, Connection conn) throws RestException, ServiceException {
    if (!id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserPassword") && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update password data.",
          403);
    }

    SecSignID secsignid = loadSecSignId(id, apc, conn);
    return changePassword(secsignid, apc, conn);
  }

  /**
   * reset the password of the user
   */
  protected Map<String, Object> resetPassword(String id, RequestContext apc, Connection conn) throws RestException, SQLException, ServiceException {
    Map<String, Object> result = new HashMap<String, Object>();

    if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update password data.",
          403);
    }

    SecSignIdBl secSignIdBl = new SecSignIdBl(apc, getRequestContext());
    SecSignID secsignid = loadSecSignId(id, apc, conn);
    ServerConfig sc = apc.getServerConfig();
    Long pBlnDeleteAppData = getOrgId();
    // save shadow entry, send a password letter or set a temporary password
	String sLetterRemark = null;
    if (isDeferredUpdate("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", apc, conn)) {
      Logger.debug("Store password reset of secsignid '" + id + "' in shadow database table.");
      SecSignIdShadowDao ssidsDao = new SecSignIdShadowDao(apc, getRequestContext());
      SecSignIDShadow ssids = ssidsDao.createShadow(secsignid);
      ssids.setCreatedBy(getCurrentUserId());
      ssids.setDateCreated(new Date());
      ssids.setActionType(ActionType.UPDATE);
      ssids.setPasswordReset(true);
      
      sLetterRemark = getPasswordManagement().generatePassword(secsignid.getSecSignId(), 2, pBlnDeleteAppData, conn);
      
      try {
        SecSignIdShadowDao.setPassword(ssids, sLetterRemark);
        ssidsDao.insert(ssids, conn);
      } catch (Exception e) {
        throw toRestException("Cannot store reset password in secsign id shadow table", e);
      }
    } else {
      if (sc.getBbsPasswordLetterUrl() != null) {
        // send password letter to the user
        try {
          getPasswordManagement().sendLetter(secsignid, getCurrentUserId(), null, false, false, conn);
        } catch (EmailPatternException e) {
          throw toRestException("The password letter cannot be sent for '" + secsignid.getSecSignId() + "'", e);
        }

      } else {
        // update password to a temporary password

    	  sLetterRemark = getPasswordManagement().generatePassword(secsignid.getSecSignId(), 2, pBlnDeleteAppData, conn);
        try {
  	     
    	  secSignIdBl.setPassword(secsignid, sLetterRemark, conn);

        } catch (Exception e) {
          throw toRestException("The password cannot be reset for '" + secsignid.getSecSignId() + "'", e);
        }
      }
    }

    return result;

  }

  /**
   * Sets a temporary password and optionally sends it by e-mail.
   * Result:
   * - status (success or failed)
   * - msg
   * - pwd
   */
  protected Map<String, Object> resetPasswordTemporary(String id, RequestContext apc, Connection conn) throws RestException, ServiceException {
	Logger.debug("SecSign ID (POST) reset user password with temporary password");
    Map<String, Object> result = new HashMap<String, Object>();

    SecSignIdBl secSignIdBl = new SecSignIdBl(apc, getRequestContext());
    SecSignID secsignid = loadSecSignId(id, apc, conn);
    String sLetterRemark = null;
    Long pDeleteAppData = getOrgId();
    
    sLetterRemark = getPasswordManagement().generatePassword(secsignid.getSecSignId(), 2, pDeleteAppData, conn);
    Logger.debug("temporary password generated");
    try {
      secSignIdBl.setPassword(secsignid, sLetterRemark, conn);
    } catch (Exception e) {
    	 Logger.error(e, "The password cannot be reset for '" + secsignid.getSecSignId() + "'");
       result.put("status", "failed");
       result.put("msg", "An unexcepted error appeared while setting the initial password");
   }
    
    Logger.debug(getParameter(new String[]{"action"}));
    
    if ("sendmail".equals(getParameter(new String[]{"action"}))) {
    	Logger.debug("Send email with temporary password");
    	
      	Map contentData = new HashMap<>();
    	contentData.put("SECSIGNID", id);
    	contentData.put("USER_NAME", id);
    	contentData.put("USER_PASSWORD", sLetterRemark);    	
    	
        try {
		    EmailPatternUtils.createBuilder(9, getOrgId())
		    	.setSecSignId(secsignid)
		    	.setContentData(contentData)
		    	.send(conn);
		} catch (Exception e) {
			Logger.error(e, "Cannot send email to SecSign ID '" + id + "'");
			addMessage("Cannot send email to SecSign ID '" + id + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
			  result.put("status", "failed");
		      result.put("msg", "sending email failed");
			  result.put("pwd", sLetterRemark);
		}
    }
    

    
   if(!result.containsKey("status")) {
    	result.put("status", "success");
    	result.put("pwd",sLetterRemark);
    }
    
    return result;

  }

  /**
   * change the password of the user
   */
  protected Map<String, Object> changePassword(SecSignID secsignid, RequestContext apc, Connection conn) throws RestException, ServiceException {
    String id = secsignid.getSecSignId();
    Map<String, Object> result;
    Logger.info("Update user password for secsignid  '" + id + "'.");

    result = new HashMap<String, Object>();
    String oldPwd = getParameter(new String[]{"oldpwd"});
    String newPwd = getParameter(new String[]{"newpwd"});
    boolean verifyOldPwd = !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");
    boolean blnSendRestCodeMail = Boolean.parseBoolean(getParameter(new String[]{"sendrestoration"}));

    if (verifyOldPwd && secsignid.getSecSignId().equalsIgnoreCase(CurrentUser.getSecSignId())) { // self care password change
      byte[] initEncPwd = Base64Util.decode(secsignid.getEncryptedPassword());
      byte[] initPwdKey = Base64Util.decode(secsignid.getPasswordKey());
      if (initEncPwd == null && initPwdKey == null) {   // there is no old password
        verifyOldPwd = false;
        Logger.debug("There is no old password set in the db as the user sets the password for the first time.");
      }
    }

    SecSignIdBl secSignIdBl = new SecSignIdBl(apc, getRequestContext());

    boolean blnOldPwdOK;

    if (verifyOldPwd) {
      try {
        blnOldPwdOK = secSignIdBl.checkPassword(secsignid, oldPwd, true, conn);
      } catch (EmailPatternException ex) {
        Logger.error(ex, "Cannot validate password of user");
        blnOldPwdOK = false;
      }
    } else {
      blnOldPwdOK = true;
      Logger.debug("Won't check the old password of the user.");
    }

    if (blnOldPwdOK) {
      // change of password
      if (StringUtil.isNullOrEmpty(newPwd)) {
        throw new RestException("Cannot update user password. New password is null or empty.",
            400);
      }
      if (getPasswordManagement().isPasswordAllowed(newPwd, oldPwd, id, null, 2, getOrgId(), conn)) {
        boolean redyForUse = !id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !CurrentUser.isPrivileged();
        if (hasParameter("resetpwd")) {
          redyForUse = Boolean.parseBoolean(getParameter(new String[]{"resetpwd"}));
        }

        try {
          secSignIdBl.updatePassword(secsignid, newPwd, redyForUse, conn);
        } catch (Exception ex) {
          throw new RestException("The password cannot be updated for '" + secsignid.getSecSignId() + "': " + ex.getMessage(),
              500, ex);
        }

        int secSignIdStatus = secsignid.getStatus();
        boolean restrictionsAlowed = secSignIdStatus == 1 ||
            secSignIdStatus == 3;
        if (restrictionsAlowed && blnSendRestCodeMail) {

          Map restoreRest = createRestorationCode(secsignid, apc, conn);
          if (restoreRest.get("restorecode") != null && ((CharSequence) restoreRest.get("restorecode")).length() == 8) {
            result.putAll(restoreRest);
          } else {
            throw new RestException("The password cannot be updated because restoration is not enabled for '" + secsignid.getSecSignId() + "'",
                404);
          }
        }
      }
    } else {
      throw new RestException("The old password for '" + secsignid.getSecSignId() + "' is not correct", 400);
    }

    return result;
  }

  /**
   * Set a new password after checking it against the password policy.
   *
   * @param secsignid
   * @param newPwd    the new password
   * @param pwdType   the password type
   * @param orgId
   * @param conn
   * @throws RestException
   */
  private final void setPassword(@NotNull SecSignID secsignid, @NotNull String newPwd, int pwdType, @NotNull Long orgId, Connection conn) throws RestException {
    String id = secsignid.getSecSignId();
    Logger.info("Set user password for secsignid '" + id + "'.");
    try {
      // check, if new password is allowed to update
      if (!getPasswordManagement().isPasswordAllowed(newPwd, null, id, secsignid.getUserIdId(), pwdType, orgId, conn)) {
        // if something is wrong raise an exception to prevent following processes
        Logger.debug("The password for the new user '" + id + "' is not allowed according to password policy. Creation will be aborted!");
        throw new RestException(
            "The password of the new user is not allowed according to the password policy.!",
            400);
      }
      SecSignIdBl logicSecSignIdBl = DaoFactory.getDao(SecSignIdBl.class);
      logicSecSignIdBl.setPassword(secsignid, newPwd, conn);
    } catch (ServiceException | EmailPatternException | SQLException ex) {
      throw new RestException("The password cannot be updated for '" + secsignid.getSecSignId() + "': " + ex.getMessage(),
          500, ex);
    }
  }

  /**
   * change the deletion grace period of the user
   */
  private final void updateDeletionGracePeriod(String id, RequestContext apc, Connection conn) throws RestException {
    if (!hasPermission(
        "welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update deletion grace period.",
          403);
    }

    Logger.info("Update deletion grace period for SecSign ID '" + id + "'.");


    // get meta data from secsignid
    SecSignID secsignid = loadSecSignId(id, apc, conn);

    // get configuration parameters for the deletion grace period
	String startDateParam = getParameter(new String[]{"dltgraceperiodbegin"});
    String durationParam = getParameter(new String[]{"dltgraceperiodduration"});

    Date startDate = null;
	Long duration = null;

	if (null != startDateParam && !startDateParam.isEmpty()) {
      try {
        startDate = parseDate(startDateParam);       
      } catch (ParseException e) {
        throw new RestException("Could not parse the specified Deletion Grace Period Begin Date: " + e.getMessage(),
            400, e);
      }
      
      try {
        duration = Long.valueOf(durationParam);
      } catch (NumberFormatException e) {
        throw new RestException("Could not parse the specified Deletion Grace Period Duration: " + e.getMessage(),
            400, e);
      }

      Logger.info("Setting deletion grace period for user to begin at " + startDate + " with duration of " + duration);
    }
    else {
      Logger.info("Removing deletion grace period for user.");
    }
    

    boolean deferredUpdate = CurrentUser.getOrganization() == null ? false : isDeferredUpdate("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", apc,
            conn);
    
    if (deferredUpdate) {
      
      Logger.debug("Store updated deletion grace period of secsignid '" + id + "' in shadow database table.");

      // write update in the shadow table instead of changing the active table directly
      SecSignIdShadowDao ssidsDao = new SecSignIdShadowDao(apc, getRequestContext());
      SecSignIDShadow ssids = ssidsDao.createShadow(secsignid);
      ssids.setCreatedBy(getCurrentUserId());
      ssids.setDateCreated(new Date());

      if(startDate == null) {
        ssids.setActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
      } else {
        ssids.setActionType(ActionType.SET_DELETION_GRACE_PERIOD);        
      }
      ssids.setDeletionGracePeriodBegin(startDate);
      ssids.setDeletionGracePeriodDuration(duration);

      try {
        ssidsDao.insert(ssids, conn);
      } catch (Exception e) {
        throw toRestException("Cannot store deletion grace period in secsign id shadow table", e);
      }
      
    } else {
      // immediate update of the secsignid
      SecSignIdBl logicSecSignIdBl = new SecSignIdBl(apc, getRequestContext());
      try {
        logicSecSignIdBl.updateDeletionGracePeriod(secsignid.getId(), startDate, duration, conn);
      } catch (DatabaseException | ServiceException | SQLException ex) {
        throw new RestException("Can't update the grace period of the SecSign ID: " + ex.getMessage(),
            500, ex);
      }
    }
  }  

  /**
   * change the id profile of the user
   */
  private final void updateIdProfile(String id, RequestContext apc, Connection conn) throws RestException, SQLException, ServiceException {
    if (!id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update idprofile data.",
          403);
    }

    Logger.info("Update ID profile for SecSign ID '" + id + "'.");

    // we need meta data from secsignid
    SecSignID secsignid = loadSecSignId(id, apc, conn);

    IdProfileDao ipDao = new IdProfileDao(apc, getRequestContext());

    // fields to be updated set to null
    Set<String> fieldsToUpdateNull = IdProfileBl.getAttributeNames((List) null);

    // get exiting record from db
    IdProfile existingIdProfile = ipDao.findBySecSignId(secsignid, conn);

    // prepare the ID profile with the new values to be updated
    IdProfile newIdProfile = createIdProfileFromRequest(fieldsToUpdateNull, false);
    newIdProfile.setUserIdId(existingIdProfile.getUserIdId());

    // check if the user is updating the own id profile without the updateUserIdProfileData permission
    // if so, only a restricted set of profile parameters are writable
    if (id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
      applyEditRestrictions(id, existingIdProfile, newIdProfile, fieldsToUpdateNull);
    }

    // check patterns for id profile for SecSign ID of the organization
    IdProfileService2 ips = new IdProfileService2(apc, getRequestContext());
    boolean blnIsOwner = ips.hasPatterns(getOrgId(), conn);
    if(blnIsOwner) {
        ips.checkPatterns(newIdProfile, secsignid.getUserIdId(), getOrgId(), conn);
    }


    // set the fields, where value is null
    if (!fieldsToUpdateNull.isEmpty()) {
      newIdProfile.setUpdateNullAttributes(fieldsToUpdateNull.toArray(new String[0]));
    }

    // avoid change of ident visibility
    adjustIdentVisibility(newIdProfile, existingIdProfile);

    boolean needToSendBbsPasswordLetter = Boolean.parseBoolean(getParameter(new String[]{"checkbbs"}));
    String emailChanged = existingIdProfile.getEmailAddress();

    boolean needToConfirmEmailChange = false;
    // all conditions to determine if we need to confirm the email address must be set now
    String emailAddressToUpdate = getParameter(new String[]{"email"});

    // check if the new email address is valid
    if (emailAddressToUpdate != null && !emailAddressToUpdate.isEmpty()) {
      if (emailAddressToUpdate.contains(";") || emailAddressToUpdate.contains("<") || emailAddressToUpdate.contains(">")) {
        // those characters make no sense in an e-mail address
        Logger.error("New e-mail address is not valid \"" + emailAddressToUpdate + "\"");
        throw new RestException("This e-mail address is not valid.", 400);
      } else if (emailAddressToUpdate.chars().filter(c -> c == '@').count() != 1) {
        // exactly one "@" is allowed
        Logger.error("New e-mail address is not valid \"" + emailAddressToUpdate + "\"");
        throw new RestException("The e-mail address is not valid.", 400);
      }
    }

    boolean pIsEmailVerified = Boolean.parseBoolean(getParameter(new String[]{"verifiedemail"}));
    // check if we need to confirm a modification of the e-mail address (> is not empty AND > is not the same as the old one AND > not marked as verified)
    needToConfirmEmailChange = !StringUtil.isNullOrEmpty(emailAddressToUpdate) &&
        !emailAddressToUpdate.equalsIgnoreCase(emailChanged) && !pIsEmailVerified;
    if (!needToConfirmEmailChange && (emailAddressToUpdate != null && !emailAddressToUpdate.isEmpty())) {
      // no confirmation needed: take the verified flag from the request or from the existing profile
      if (pIsEmailVerified) {
        newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
      } else {
        newIdProfile.setEmailAddressVerifd(existingIdProfile.getEmailAddressVerifd());
      }
    } else {
      // ... the new e-mail address must be confirmed, or it is not set or deleted (=> no verified e-mail address anymore!)
      newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
    }

    String mobileNrChanged = existingIdProfile.getMobilPhoneNr();
    PhoneNumberInfo mobileNrToUpdate = getPhoneNumberParameter("mobilephonenr");
    String mobileNrToUpdateAsStr = mobileNrToUpdate != null ? mobileNrToUpdate.getNumber() : "";
    boolean isMobileNrUpdate = !AddressParser.isSamePhoneNumber(mobileNrToUpdateAsStr, mobileNrChanged);
    boolean needToConfirmMobileNrChange = !StringUtil.isNullOrEmpty(mobileNrToUpdateAsStr) && isMobileNrUpdate;

    // if we cannot send SMS, we never need to confirm a mobile phone number change
    if (needToConfirmMobileNrChange && !SmsProviders.isAvailable(getOrgId())) {
      Logger.warn("Setting the new mobile phone number directly as confirmed since no SMS provider is available to send a confirmation TAN.");
      needToConfirmMobileNrChange = false;
      newIdProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
    }

    if (needToConfirmMobileNrChange || StringUtil.isNullOrEmpty(mobileNrToUpdateAsStr)) {
      newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
    }

    String landlineNrChanged = existingIdProfile.getLandlineNr();
    PhoneNumberInfo landlineNrToUpdate = getPhoneNumberParameter("landlinenr");
    String landlineNrToUpdateAsStr = landlineNrToUpdate != null ? landlineNrToUpdate.getNumber() : "";
    boolean isLandlineNrUpdate = !AddressParser.isSamePhoneNumber(landlineNrToUpdateAsStr, landlineNrChanged);
    boolean needToConfirmLandlineNrChange = !StringUtil.isNullOrEmpty(landlineNrToUpdateAsStr) && isLandlineNrUpdate;

    if (needToConfirmLandlineNrChange || StringUtil.isNullOrEmpty(landlineNrToUpdateAsStr)) {
      newIdProfile.setLandlineNrVerifd(Boolean.TRUE);
    }

    // handle deferred or immediate change of the profile data
    boolean deferredUpdate = isDeferredUpdate("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", apc, conn);

    if (deferredUpdate) {
      // rewrite null properties into properties of previous id profile
      if (newIdProfile.getTitle() == null && !fieldsToUpdateNull.contains("title")) {
        newIdProfile.setTitle(existingIdProfile.getTitle());
      }
      if (newIdProfile.getNobilityTitle() == null && !fieldsToUpdateNull.contains(
          "NobilityTitle")) {
        newIdProfile.setNobilityTitle(existingIdProfile.getNobilityTitle());
      }
      if (newIdProfile.getFirstName() == null && !fieldsToUpdateNull.contains("FirstName")) {
        newIdProfile.setFirstName(existingIdProfile.getFirstName());
      }
      if (newIdProfile.getMiddleName() == null && !fieldsToUpdateNull.contains("MiddleName")) {
        newIdProfile.setMiddleName(existingIdProfile.getMiddleName());
      }
      if (newIdProfile.getLastName() == null && !fieldsToUpdateNull.contains("LastName")) {
        newIdProfile.setLastName(existingIdProfile.getLastName());
      }
      if (newIdProfile.getBirthDate() == null && !fieldsToUpdateNull.contains("BirthDate")) {
        newIdProfile.setBirthDate(existingIdProfile.getBirthDate());
      }
      if (newIdProfile.getBirthPlace() == null && !fieldsToUpdateNull.contains("BirthPlace")) {
        newIdProfile.setBirthPlace(existingIdProfile.getBirthPlace());
      }
      if (newIdProfile.getBirthCountry() == null && !fieldsToUpdateNull.contains(
          "BirthCountry")) {
        newIdProfile.setBirthCountry(existingIdProfile.getBirthCountry());
      }
      if (newIdProfile.getEmailAddress() == null && !fieldsToUpdateNull.contains(
          "EmailAddress")) {
        newIdProfile.setEmailAddress(existingIdProfile.getEmailAddress());
      }
      if (newIdProfile.getMobilPhoneNr() == null && !fieldsToUpdateNull.contains("MobilPhoneNr")) {
        newIdProfile.setMobilPhoneNr(existingIdProfile.getMobilPhoneNr());
      }
      if (newIdProfile.getSalutation() == null && !fieldsToUpdateNull.contains("Salutation")) {
        newIdProfile.setSalutation(existingIdProfile.getSalutation());
      }
      if (newIdProfile.getMailSalutation() == null && !fieldsToUpdateNull.contains(
          "MailSalutation")) {
        newIdProfile.setMailSalutation(existingIdProfile.getMailSalutation());
      }
      if (newIdProfile.getLanguage() == null && !fieldsToUpdateNull.contains(
          "Language")) {
        newIdProfile.setLanguage(existingIdProfile.getLanguage());
      }
      if (newIdProfile.getPosition() == null && !fieldsToUpdateNull.contains("Position")) {
        newIdProfile.setPosition(existingIdProfile.getPosition());
      }
      if (newIdProfile.getDepartment() == null && !fieldsToUpdateNull.contains("Department")) {
        newIdProfile.setDepartment(existingIdProfile.getDepartment());
      }
      if (newIdProfile.getCompanyName() == null && !fieldsToUpdateNull.contains(
          "CompanyName")) {
        newIdProfile.setCompanyName(existingIdProfile.getCompanyName());
      }
      if (newIdProfile.getCo() == null && !fieldsToUpdateNull.contains("Co")) {
        newIdProfile.setCo(existingIdProfile.getCo());
      }
      if (newIdProfile.getAttrAddition1() == null && !fieldsToUpdateNull.contains(
          "AttrAddition1")) {
        newIdProfile.setAddress1(existingIdProfile.getAttrAddition1());
      }
      if (newIdProfile.getAttrAddition2() == null && !fieldsToUpdateNull.contains(
          "AttrAddition2")) {
        newIdProfile.setAddress2(existingIdProfile.getAttrAddition2());
      }
      if (newIdProfile.getAddress1() == null && !fieldsToUpdateNull.contains("Address1")) {
        newIdProfile.setAddress1(existingIdProfile.getAddress1());
      }
      if (newIdProfile.getAddress2() == null && !fieldsToUpdateNull.contains("Address2")) {
        newIdProfile.setAddress2(existingIdProfile.getAddress2());
      }
      if (newIdProfile.getCity() == null && !fieldsToUpdateNull.contains("City")) {
        newIdProfile.setCity(existingIdProfile.getCity());
      }
      if (newIdProfile.getState() == null && !fieldsToUpdateNull.contains("State")) {
        newIdProfile.setState(existingIdProfile.getState());
      }
      if (newIdProfile.getZipCode() == null && !fieldsToUpdateNull.contains("ZipCode")) {
        newIdProfile.setZipCode(existingIdProfile.getZipCode());
      }
      if (newIdProfile.getCountry() == null && !fieldsToUpdateNull.contains("Country")) {
        newIdProfile.setCountry(existingIdProfile.getCountry());
      }
      if (newIdProfile.getUserPrincipalName() == null && !fieldsToUpdateNull.contains(
          "userPrincipalName")) {
        newIdProfile.setUserPrincipalName(existingIdProfile.getUserPrincipalName());
      }
      if (newIdProfile.getAdObjectGUID() == null && !fieldsToUpdateNull.contains(
          "adObjectGuid")) {
        newIdProfile.setAdObjectGUID(existingIdProfile.getAdObjectGUID());
      }
      if (newIdProfile.getAdObjectSid() == null && !fieldsToUpdateNull.contains(
          "adObjectSid")) {
        newIdProfile.setAdObjectSid(existingIdProfile.getAdObjectSid());
      }

      Logger.debug("Store idprofile for secsignid '" + id + "' in shadow database table.");

      ProfileShadowDao shadowDao = new ProfileShadowDao(apc, getRequestContext());
      IdProfileShadow shadowProfile = shadowDao.createShadow(newIdProfile);
      shadowProfile.setShadowCreatedBy(getCurrentUserId());
      shadowProfile.setShadowOrgId(getOrgId());
      shadowProfile.setShadowDateCreated(new Date());

      if (needToSendBbsPasswordLetter && Boolean.parseBoolean(getParameter(new String[]{"sendpwdletter"}))) {
        shadowProfile.setShadowActionType(ActionType.UPDATE_WITH_PASSWORD_LETTER);
      } else {
        shadowProfile.setShadowActionType(ActionType.UPDATE);
      }

      try {
        shadowDao.insert(shadowProfile, conn);
      } catch (DatabaseException ex) {
        throw toRestException("Cannot store id profile of SecSignID '" + id + "' in shadow table", ex);
      } catch (SQLIntegrityConstraintViolationException ex) {
        throw new RestException("Cannot update id profile of SecSignID '" + id + "' because another update needs to be confirmed first", 409, ex); // http status code 409 = CONFLICT
      }

    } else { // update without deferred processing
      // the fields to be update are set through newIdProfile
      if (isMobileNrUpdate
          && isDeferredUpdate("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", apc, conn)) {
        // store the new mobile phone number in the shadow tables for confirmation by the user

        Logger.debug("Store idprofile for secsignid '" + id + "' in shadow database table for mobile phone number change.");

        ProfileShadowDao shadowDao = new ProfileShadowDao(apc, getRequestContext());
        IdProfileShadow shadowProfile = new IdProfileShadow();
        shadowProfile.setShadowDateCreated(new Date());
        shadowProfile.setUserIdId(newIdProfile.getUserIdId());
        shadowProfile.setShadowCreatedBy(getCurrentUserId());
        shadowProfile.setShadowOrgId(getOrgId());
        shadowProfile.setMobilPhoneNr(newIdProfile.getMobilPhoneNr());
        shadowProfile.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);

        try {
          shadowDao.insert(shadowProfile, conn);
        } catch (DatabaseException ex) {
          throw toRestException("Cannot store id profile of SecSignID '" + id + "' in shadow table", ex);
        } catch (SQLIntegrityConstraintViolationException ex) {
          throw new RestException("Cannot update id profile of SecSignID '" + id + "' because another update needs to be confirmed first", 409, ex); // http status code 409 = CONFLICT
        }

        // prevent immediate change of mobile phone number
        newIdProfile.setMobilPhoneNr(existingIdProfile.getMobilPhoneNr());
        fieldsToUpdateNull.remove("MobilPhoneNr");
      }

      try {
        // do an immediate update of profile. The where clause is built based on userIdId.
        IdProfile idProfileWhereClause = new IdProfile();
        idProfileWhereClause.setUserIdId(secsignid.getUserIdId());
        ipDao.update(newIdProfile, idProfileWhereClause, conn);


        if (needToConfirmEmailChange) {

          Logger.info("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + id + "'.");

          boolean emailConfirmationSent;
          try {
            emailConfirmationSent = getPasswordManagement().sendEmailConfirmation(id, getOrgId(), newIdProfile.getEmailAddress(), conn);
          } catch (EmailPatternException ep) {
            throw toRestException("Sending the e-mail with the confirmation code to SecSign ID '" + id + "' failed: " + ep.getMessage(), ep);
          }
          if (!emailConfirmationSent) {
            throw new RestException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + id + "'", 500);
          }
        }

        if (needToConfirmMobileNrChange
            && !hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {

          // send a TAN via sms to the new telephone number
          // as long as the user may not confirm the mobile phone number directly
          InetAddress ia = getClientAddress();
          String ipAddress = ia != null ? ia.getHostAddress() : null;

          String verificationLink = getConfig().getVerificationLink();

          Logger.info("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + id + "'.");

          try {
            getPasswordManagement().sendSmsConfirmation(secsignid, true, null, ipAddress, verificationLink, getOrgId(),
                Integer.valueOf(57), conn);
          } catch (EmailPatternException ep) {
            throw toRestException("Sending the SMS with the confirmation code to SecSign ID '" + id + "' failed: " + ep.getMessage(), ep);
          }
        }

        if (needToSendBbsPasswordLetter && Boolean.parseBoolean(getParameter(new String[]{"sendpwdletter"}))) {

          String bbsPasswordLetterUrl = apc.getServerConfig().getBbsPasswordLetterUrl();
          Logger.debug(
              "User is sent a password letter to BBS system '" + bbsPasswordLetterUrl + "' because of an user profile update of user '" + secsignid + "'.");
          if (bbsPasswordLetterUrl == null) {
            throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.",
                500);
          }

          // send password letter to the user
          try {
            getPasswordManagement().sendLetter(secsignid, getCurrentUserId(), getCurrentUserId(), false, false, conn);
          } catch (EmailPatternException e) {
            throw toRestException("The starter letter cannot be sent for '" + secsignid.getSecSignId() + "'", e);
          }
        }
      } catch (DatabaseException e) {
        throw toRestException("Cannot update the ID profile of SecSignID '" + id + "': " + e.getMessage(), e);
      }
    }



    afterUpdate();

  }

}

package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.VisibilityType;

/**
 * REST resource for a SecSign ID's profile, softkey and certificate. Each operation acts either on
 * the caller's own SecSign ID or for a caller holding the named right. The rights check always
 * runs before logging, loading or any change.
 */
public class SecSignIdRestResource extends UserResource
{

  /**
   * Selbstmethode zum Angleichen der Sichtbarkeit der Identitätsfelder.
   *
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Zu vergleichendes Objekt.
   */

  private final void adjustIdentVisibility(IdProfile pIdProfile, IdProfile pOldIdProfile)
  {
    // The overall identity visibility counts as changed only when the request carries a non-null
    // value that differs from the stored one. A stored null with a new value set also counts as a
    // change. pOldIdProfile is read on every path and must not be null, and only pIdProfile is
    // written.
    boolean modifyIndentVisibility = pIdProfile.getIdentVisib() != null && !pIdProfile.getIdentVisib().equals(pOldIdProfile.getIdentVisib());

    if (modifyIndentVisibility)
    {
      // Raising the overall value to PUBLIC forces first name, last name and email address to
      // PUBLIC, overriding any per-field values sent with the request.
      if (VisibilityType.PUBLIC.equals(pIdProfile.getIdentVisib()))
      {
        // Set all identity fields public
        pIdProfile.setFirstNameVisib(VisibilityType.PUBLIC);
        pIdProfile.setLastNameVisib(VisibilityType.PUBLIC);
        pIdProfile.setEmailAddrVisib(VisibilityType.PUBLIC);
      }

      // Switching to CONTACTS only lifts fields that are PRIVATE. PUBLIC fields and fields with no
      // visibility set stay as they are, so this branch never lowers a field.
      if (VisibilityType.CONTACTS.equals(pIdProfile.getIdentVisib()))
      {
        // Set all private identity fields to visible for contacts (publicly visible fields are not modified)
        if (VisibilityType.PRIVATE.equals(pIdProfile.getFirstNameVisib())) pIdProfile.setFirstNameVisib(VisibilityType.CONTACTS);
        if (VisibilityType.PRIVATE.equals(pIdProfile.getLastNameVisib())) pIdProfile.setLastNameVisib(VisibilityType.CONTACTS);
        if (VisibilityType.PRIVATE.equals(pIdProfile.getEmailAddrVisib())) pIdProfile.setEmailAddrVisib(VisibilityType.CONTACTS);
      }
    }
    else
    {
      // When the overall value is unchanged or absent, it is derived from the fields instead. For
      // example, stored PUBLIC with last name set to CONTACTS lowers the overall value to
      // CONTACTS, and this may also replace a null overall value in the request.
      if (VisibilityType.PUBLIC.equals(pOldIdProfile.getIdentVisib()) &&
          (VisibilityType.CONTACTS.equals(pIdProfile.getFirstNameVisib()) ||
           VisibilityType.CONTACTS.equals(pIdProfile.getLastNameVisib()) ||
           VisibilityType.CONTACTS.equals(pIdProfile.getEmailAddrVisib())))
      {
        // Set overall identity visibility to contacts
        pIdProfile.setIdentVisib(VisibilityType.CONTACTS);
      }

      // This test reads the stored overall value, not the one just set above. Because the stored
      // value cannot be both PUBLIC and CONTACTS, at most one of the two branches fires, and one
      // call lowers the overall value by a single step. For example, stored CONTACTS with the
      // email address set to PRIVATE gives PRIVATE.
      if (VisibilityType.CONTACTS.equals(pOldIdProfile.getIdentVisib()) &&
          (VisibilityType.PRIVATE.equals(pIdProfile.getFirstNameVisib()) ||
           VisibilityType.PRIVATE.equals(pIdProfile.getLastNameVisib()) ||
           VisibilityType.PRIVATE.equals(pIdProfile.getEmailAddrVisib())))
      {
        // Set overall identity visibility to private
        pIdProfile.setIdentVisib(VisibilityType.PRIVATE);
      }
    }
  }

  /**
   * Helper method to update the softkey.
   *
   * @param pSecSignIdentity SecSign ID to update the softkey for.
   * @param pRequestContext Current request context.
   */

  private final void updateSoftKey(String pSecSignIdentity, RequestContext pRequestContext, Connection pConnection) throws RestException
  {
    // Check rights
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || isAllowed("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID");

    // The SecSign ID is matched case-insensitively against the caller's own ID, and
    // pSecSignIdentity must not be null. Anyone else needs the named update right, or gets 403.
    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update softkey.", 403);

    // Logging happens only after the rights check has passed, so refused requests leave no entry
    // here.
    Logger.logInfo("Update softkey for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignID(pSecSignIdentity, pRequestContext, pConnection);

    // Get softkey from BODY
    UploadedFile multipartSoftKey = getMultipartBody().getFile("softkey");

    // Check file
    if (multipartSoftKey == null || multipartSoftKey.getSize() < 1) throw new RestException("No softkey uploaded.", 405);

    byte[] softKeyContent = multipartSoftKey.getContent();

    // Get password
    String softKeyEncryptionPassword = getRequestParameter(new String[]{"pin"});

    // The softkey password is read from the request parameter "pin", and only its absence is
    // rejected here.
    if (softKeyEncryptionPassword == null) throw new RestException("No softkey encryption password specified in update request.", 405);

    // Get user ID
    Long userId = secsignID.getUserIdId();

    // Get organization ID
    Long organizationId = getOrganizationId();

    // The softkey is imported for the user owning the loaded SecSign ID, not for the caller. It
    // goes into the organization of the current request and uses the caller's connection.
    try
    {
      // The arguments are positional, so the unnamed nulls, the flag and the literal must keep
      // their order.
      getSoftKeyManager().importSoftKey(
          null,
          softKeyContent,
          null,
          softKeyEncryptionPassword,
          null,
          null,
          organizationId,
          userId,
          false,
          null,
          1,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          pConnection);
    }
    catch (Exception e)
    {
      // Every failure of the import, checked or unchecked, reaches the client through
      // createRestException with this message.
      throw createRestException("Cannot update user softkey", e);
    }
  }


  /**
   * Selbstmethode zum Löschen des Softkeys.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pRequestContext Anfragekontext.
   */

  private final void deleteSoftKey(String pSecSignIdentity, RequestContext pRequestContext, Connection pConnection) throws RestException, ServiceException, SQLException
  {
    // This is the same own-ID-or-right rule as for updating, but with the delete right. A refusal
    // returns 403 before the SecSign ID is loaded.
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");

    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete softkey.", 403);

    Logger.logInfo("Delete softkey for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignID(pSecSignIdentity, pRequestContext, pConnection);

    // Delete softkey
    deleteSoftKeys(secsignID.getUserIdId(), pRequestContext, pConnection);
  }

  /**
   * Selbstmethode zum Löschen des Zertifikats.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pCertificateId Bearbeitetes Zertifikat.
   * @param pRequestContext Anfragekontext.
   */

  private final void deleteCertificate(String pSecSignIdentity, Long pCertificateId, RequestContext pRequestContext, Connection pConnection) throws RestException,
                                                                                                                                              ServiceException,
                                                                                                                                              SQLException
  {
    // Certificate deletion checks the softkey-deletion right, so that single right covers both
    // operations, matching the combined message below.
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");

    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete certificate or softkey.", 403);

    // pCertificateId is concatenated as it is, so a null prints as "null".
    Logger.logInfo("Delete certificate with ID '" + pCertificateId + "' for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignID(pSecSignIdentity, pRequestContext, pConnection);

    // Delete certificate
    deleteCertificateAndSoftKey(secsignID.getUserIdId(), pCertificateId, pRequestContext, pConnection);
  }

  /**
   * Selbstmethode überprüfen das ein Objekt bearbeitet werden darf.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Unbearbeitetes Objekt.
   */

  private final void applyEditRestrictions(String pSecSignIdentity, IdProfile pIdProfile, IdProfile pOldIdProfile, Set<String> pReqAtts) throws RestException, ServiceException,
                                                                                                                                               SQLException
  {
    // Bearbeitungsrechte u Sichtbarkeit prüfen
    IdProfileConf idProfileConf = getSessionContext().getIdProfileConf(getOrganizationId());

    // Ohne IDProfileConf keine Prüfung
    if (idProfileConf == null) { return; }

    // Allg. Daten
    // title
    if (ObjectUtils.isTrue(idProfileConf.getTitleEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getTitle(), pOldIdProfile.getTitle()))
      {
        // A true edit flag locks the field. Any difference from the stored value, ignoring case,
        // rejects the whole request, so a change of case alone passes. Fields are checked in this
        // order, and a rejection leaves every earlier locked field already cleared in
        // pOldIdProfile and removed from pReqAtts.
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'title'.");
      }

      // Daten löschen
      pOldIdProfile.setTitle(null);
      // Once a locked field passes, it is cleared in pOldIdProfile and its key is removed from
      // pReqAtts, so the rest of the update sees it as neither stored nor requested. pReqAtts must
      // therefore be mutable. Set.remove matches exactly, so each key must be spelled and cased as
      // the caller stored it, such as "title" here but "NobilityTitle" below.
      pReqAtts.remove("title");
    }
    // nobilityTitle
    if (ObjectUtils.isTrue(idProfileConf.getNobilityTitlEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getNobilityTitle(), pOldIdProfile.getNobilityTitle()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'NobilityTitle'.");
      }

      // Daten löschen
      pOldIdProfile.setNobilityTitle(null);
      pReqAtts.remove("NobilityTitle");
    }
    // language
    if (ObjectUtils.isTrue(idProfileConf.getLanguageEdit()))
    {
      // Nur zwei gesetzte, unterschiedliche Werte sind unzulässig
      String newLanguage = pIdProfile.getLanguage();
      String oldLanguage = pOldIdProfile.getLanguage();

      // Language is checked more loosely than the string fields above. Only two set, different
      // values are rejected, so a null on either side passes.
      if (newLanguage != null && oldLanguage != null && !newLanguage.equalsIgnoreCase(oldLanguage))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'language'.");
      }

      // Daten löschen
      pOldIdProfile.setLanguage(null);
      // A language supplied where none was stored also passes and is removed from pReqAtts here.
      pReqAtts.remove("language");
    }
    // firstname
    if (ObjectUtils.isTrue(idProfileConf.getFirstNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getFirstName(), pOldIdProfile.getFirstName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'firstname'.");
      }

      // Daten löschen
      pOldIdProfile.setFirstName(null);
      pReqAtts.remove("FirstName");
    }
    // middleName
    if (ObjectUtils.isTrue(idProfileConf.getMiddleNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMiddleName(), pOldIdProfile.getMiddleName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'middlename'.");
      }

      // Daten löschen
      pOldIdProfile.setMiddleName(null);
      pReqAtts.remove("MiddleName");
    }
    // lastname
    if (ObjectUtils.isTrue(idProfileConf.getLastNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getLastName(), pOldIdProfile.getLastName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'lastname'.");
      }

      // Daten löschen
      pOldIdProfile.setLastName(null);
      pReqAtts.remove("LastName");
    }
    // birthdate
    if (ObjectUtils.isTrue(idProfileConf.getBirthDateEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      Date newDate = pIdProfile.getBirthDate();
      Date oldDate = pOldIdProfile.getBirthDate();

      if ((newDate != null && oldDate != null) && newDate.compareTo(oldDate) != 0)
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthdate'.");
      }

      // Clearing a stored birthdate is rejected as well. Setting one where none was stored passes,
      // since only these two cases throw.
      if (newDate == null && oldDate != null)
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthdate'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthDate(null);
      // A birthdate added where none was stored also passes, and its key is removed here like any
      // other locked field.
      pReqAtts.remove("BirthDate");
    }
    // birthplace
    if (ObjectUtils.isTrue(idProfileConf.getBirthPlaceEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getBirthPlace(), pOldIdProfile.getBirthPlace()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthplace'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthPlace(null);
      pReqAtts.remove("BirthPlace");
    }
    // birthcountry
    if (ObjectUtils.isTrue(idProfileConf.getBirthCountryEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getBirthCountry(), pOldIdProfile.getBirthCountry()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthcountry'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthCountry(null);
      pReqAtts.remove("BirthCountry");
    }
    // Kontaktdaten
    // emailaddress
    if (ObjectUtils.isTrue(idProfileConf.getEmailAddressEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getEmailAddress(), pOldIdProfile.getEmailAddress()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'emailaddress'.");
      }

      // Daten löschen
      pOldIdProfile.setEmailAddress(null);
      pReqAtts.remove("EmailAddress");
    }
    // mobilphonenr
    if (ObjectUtils.isTrue(idProfileConf.getMobilPhoneNrEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMobilPhoneNr(), pOldIdProfile.getMobilPhoneNr()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'mobilephonenr'.");
      }

      // Daten löschen
      pOldIdProfile.setMobilPhoneNr(null);
      pReqAtts.remove("MobilPhoneNr");
    }
    // landlineNr
    if (ObjectUtils.isTrue(idProfileConf.getLandlineNrEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getLandlineNr(), pOldIdProfile.getLandlineNr()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'landlinenr'.");
      }

      // Daten löschen
      pOldIdProfile.setLandlineNr(null);
      pReqAtts.remove("LandlineNr");
    }
    // Firma
    // position
    if (ObjectUtils.isTrue(idProfileConf.getPositionEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getPosition(), pOldIdProfile.getPosition()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'position'.");
      }

      // Daten löschen
      pOldIdProfile.setPosition(null);
      pReqAtts.remove("Position");
    }
    // department
    if (ObjectUtils.isTrue(idProfileConf.getDepartmentEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getDepartment(), pOldIdProfile.getDepartment()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'department'.");
      }

      // Daten löschen
      pOldIdProfile.setDepartment(null);
      pReqAtts.remove("Department");
    }
    // userprincipalname
    if (ObjectUtils.isTrue(idProfileConf.getUpnEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getUserPrincipalName(), pOldIdProfile.getUserPrincipalName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'userPrincipalName'.");
      }

      // Daten löschen
      pOldIdProfile.setUserPrincipalName(null);
      // The key here is "upn", not the field name. Likewise "adguid" and "adsid" are used below.
      pReqAtts.remove("upn");
    }
    // adObjectGUID
    if (ObjectUtils.isTrue(idProfileConf.getAdGuidEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAdObjectGUID(), pOldIdProfile.getAdObjectGUID()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'AD object GUID'.");
      }

      // Daten löschen
      pOldIdProfile.setAdObjectGUID(null);
      pReqAtts.remove("adguid");
    }
    // adObjectSID
    if (ObjectUtils.isTrue(idProfileConf.getAdSidEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAdObjectSid(), pOldIdProfile.getAdObjectSid()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'AD object SID'.");
      }

      // Daten löschen
      pOldIdProfile.setAdObjectSid(null);
      pReqAtts.remove("adsid");
    }
    // Company Name
    if (ObjectUtils.isTrue(idProfileConf.getCompanyNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCompanyName(), pOldIdProfile.getCompanyName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'companyname'.");
      }

      // Daten löschen
      pOldIdProfile.setCompanyName(null);
      pReqAtts.remove("CompanyName");
    }
    // Postanschrift und Telefonnummer
    // salutation
    if (ObjectUtils.isTrue(idProfileConf.getSalutationEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getSalutation(), pOldIdProfile.getSalutation()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'salutation'.");
      }

      // Daten löschen
      pOldIdProfile.setSalutation(null);
      pReqAtts.remove("Salutation");
    }
    // mailsalutation
    if (ObjectUtils.isTrue(idProfileConf.getMailSalutEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMailSalutation(), pOldIdProfile.getMailSalutation()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'mailsalutation'.");
      }

      // Daten löschen
      pOldIdProfile.setMailSalutation(null);
      pReqAtts.remove("MailSalutation");
    }
    // address1
    if (ObjectUtils.isTrue(idProfileConf.getAddress1Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAddress1(), pOldIdProfile.getAddress1()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'adress1'.");
      }

      // Daten löschen
      pOldIdProfile.setAddress1(null);
      pReqAtts.remove("Address1");
    }
    // address2
    if (ObjectUtils.isTrue(idProfileConf.getAddress2Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAddress2(), pOldIdProfile.getAddress2()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'address2'.");
      }

      // Daten löschen
      pOldIdProfile.setAddress2(null);
      pReqAtts.remove("Address2");
    }
    // co
    if (ObjectUtils.isTrue(idProfileConf.getCoEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCo(), pOldIdProfile.getCo()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'co'.");
      }

      // Daten löschen
      pOldIdProfile.setCo(null);
      pReqAtts.remove("Co");
    }
    // attraddition1
    if (ObjectUtils.isTrue(idProfileConf.getAttrAddition1Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAttrAddition1(), pOldIdProfile.getAttrAddition1()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'attraddition1'.");
      }

      // Daten löschen
      pOldIdProfile.setAttrAddition1(null);
      pReqAtts.remove("AttrAddition1");
    }
    // attraddition2
    if (ObjectUtils.isTrue(idProfileConf.getAttrAddition2Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAttrAddition2(), pOldIdProfile.getAttrAddition2()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'attraddition2'.");
      }

      // Daten löschen
      pOldIdProfile.setAttrAddition2(null);
      pReqAtts.remove("AttrAddition2");
    }
    // city
    if (ObjectUtils.isTrue(idProfileConf.getCityEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCity(), pOldIdProfile.getCity()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'city'.");
      }

      // Daten löschen
      pOldIdProfile.setCity(null);
      pReqAtts.remove("City");
    }
    // zipcode
    if (ObjectUtils.isTrue(idProfileConf.getZipCodeEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getZipCode(), pOldIdProfile.getZipCode()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'zip code'.");
      }

      // Daten löschen
      pOldIdProfile.setZipCode(null);
      pReqAtts.remove("ZipCode");
    }
    // state
    if (ObjectUtils.isTrue(idProfileConf.getStateEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getState(), pOldIdProfile.getState()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'state'.");
      }

      // Daten löschen
      pOldIdProfile.setState(null);
      pReqAtts.remove("State");
    }
    // country
    if (ObjectUtils.isTrue(idProfileConf.getCountryEdit()))
    {
      // Nur zwei gesetzte, unterschiedliche Werte sind unzulässig
      String newCountry = pIdProfile.getCountry();
      String oldCountry = pOldIdProfile.getCountry();

      // Country uses the same loose rule as language, so a null on either side passes.
      if (newCountry != null && oldCountry != null && !newCountry.equalsIgnoreCase(oldCountry))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'country'.");
      }

      // Daten löschen
      pOldIdProfile.setCountry(null);
      pReqAtts.remove("Country");
    }
    // Alle Visibilities
    applyVisibilityRestrictions(pSecSignIdentity, idProfileConf, pIdProfile, pOldIdProfile);
  }

  /**
   * Selbstmethode für die Überprüfung von Visibility Attributen
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pIdProfileConf Objekt.
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Zu vergleichendes Objekt
   */

  private final void applyVisibilityRestrictions(String pSecSignIdentity,
                                                 IdProfileConf pIdProfileConf,
                                                 IdProfile pIdProfile,
                                                 IdProfile pOldIdProfile) throws RestException
  {
    // Visibility checks run only after every field check above has passed. Each call gets the
    // field name, its lock flag, the configured default, the request getter, and the stored
    // profile's getter and setter. pIdProfile is reached only through getters here, so these calls
    // can write only to pOldIdProfile.
    checkVisibilityEdit("prfVisibility", pIdProfileConf.getPrfVisibilityEdit(), pIdProfileConf.getPrfVisibilityDef(),
      pIdProfile::getPrfVisibility, pOldIdProfile::getPrfVisibility, pOldIdProfile::setPrfVisibility, pSecSignIdentity);
    checkVisibilityEdit("identVisib", pIdProfileConf.getIdentVisibEdit(), pIdProfileConf.getIdentVisibDefault(),
      pIdProfile::getIdentVisib, pOldIdProfile::getIdentVisib, pOldIdProfile::setIdentVisib, pSecSignIdentity);
    checkVisibilityEdit("languageVisib", pIdProfileConf.getLanguageVisibEdit(), pIdProfileConf.getLanguageVisibDef(),
      pIdProfile::getLanguageVisib, pOldIdProfile::getLanguageVisib, pOldIdProfile::setLanguageVisib, pSecSignIdentity);
    checkVisibilityEdit("nobiliTitVisib", pIdProfileConf.getNobiliTitVisibEdit(), pIdProfileConf.getNobiliTitVisibDef(),
      pIdProfile::getNobiliTitVisib, pOldIdProfile::getNobiliTitVisib, pOldIdProfile::setNobiliTitVisib, pSecSignIdentity);
    checkVisibilityEdit("titleVisib", pIdProfileConf.getTitleVisibEdit(), pIdProfileConf.getTitleVisibDefault(),
      pIdProfile::getTitleVisib, pOldIdProfile::getTitleVisib, pOldIdProfile::setTitleVisib, pSecSignIdentity);
    checkVisibilityEdit("firstNameVisib", pIdProfileConf.getFirstNameVisibEdit(), pIdProfileConf.getFirstNameVisibDef(),
      pIdProfile::getFirstNameVisib, pOldIdProfile::getFirstNameVisib, pOldIdProfile::setFirstNameVisib, pSecSignIdentity);
    // From here on, several fields pass the lock flag of the value itself rather than a separate
    // visibility flag. Locking middle name, last name, birth date, birth place, mobile phone,
    // landline, position, department, salutation, mail salutation, both addresses, co, city, zip
    // code, state, country or UPN therefore also governs that field's visibility.
    checkVisibilityEdit("middleNameVisi", pIdProfileConf.getMiddleNameEdit(), pIdProfileConf.getMiddleNameVisiDef(),
      pIdProfile::getMiddleNameVisi, pOldIdProfile::getMiddleNameVisi, pOldIdProfile::setMiddleNameVisi, pSecSignIdentity);
    checkVisibilityEdit("lastNameVisib", pIdProfileConf.getLastNameEdit(), pIdProfileConf.getLastNameVisibDef(),
      pIdProfile::getLastNameVisib, pOldIdProfile::getLastNameVisib, pOldIdProfile::setLastNameVisib, pSecSignIdentity);
    checkVisibilityEdit("birthDateVisib", pIdProfileConf.getBirthDateEdit(), pIdProfileConf.getBirthDateVisibDef(),
      pIdProfile::getBirthDateVisib, pOldIdProfile::getBirthDateVisib, pOldIdProfile::setBirthDateVisib, pSecSignIdentity);
    checkVisibilityEdit("birthPlaceVisi", pIdProfileConf.getBirthPlaceEdit(), pIdProfileConf.getBirthPlaceVisiDef(),
      pIdProfile::getBirthPlaceVisi, pOldIdProfile::getBirthPlaceVisi, pOldIdProfile::setBirthPlaceVisi, pSecSignIdentity);
    checkVisibilityEdit("birthCntryVisi", pIdProfileConf.getBirthCntryVisiEdit(), pIdProfileConf.getBirthCntryVisiDef(),
      pIdProfile::getBirthCntryVisi, pOldIdProfile::getBirthCntryVisi, pOldIdProfile::setBirthCntryVisi, pSecSignIdentity);
    checkVisibilityEdit("nationltyVisib", pIdProfileConf.getNationltyVisibEdit(), pIdProfileConf.getNationalityVisiDef(),
      pIdProfile::getNationltyVisib, pOldIdProfile::getNationltyVisib, pOldIdProfile::setNationltyVisib, pSecSignIdentity);
    checkVisibilityEdit("emailAddrVisib", pIdProfileConf.getEmailAddrVisibEdit(), pIdProfileConf.getEmailAddrVisibDef(),
      pIdProfile::getEmailAddrVisib, pOldIdProfile::getEmailAddrVisib, pOldIdProfile::setEmailAddrVisib, pSecSignIdentity);
    checkVisibilityEdit("mbilPhnNrVisi", pIdProfileConf.getMobilPhoneNrEdit(), pIdProfileConf.getMbilPhnNrVisiDef(),
      pIdProfile::getMbilPhnNrVisi, pOldIdProfile::getMbilPhnNrVisi, pOldIdProfile::setMbilPhnNrVisi, pSecSignIdentity);
    checkVisibilityEdit("landlineNrVisi", pIdProfileConf.getLandlineNrEdit(), pIdProfileConf.getLandlineNrVisiDef(),
      pIdProfile::getLandlineNrVisi, pOldIdProfile::getLandlineNrVisi, pOldIdProfile::setLandlineNrVisi, pSecSignIdentity);
    checkVisibilityEdit("positionVisib", pIdProfileConf.getPositionEdit(), pIdProfileConf.getPositionVisibDef(),
      pIdProfile::getPositionVisib, pOldIdProfile::getPositionVisib, pOldIdProfile::setPositionVisib, pSecSignIdentity);
    checkVisibilityEdit("departmentVisi", pIdProfileConf.getDepartmentEdit(), pIdProfileConf.getDepartmentVisiDef(),
      pIdProfile::getDepartmentVisi, pOldIdProfile::getDepartmentVisi, pOldIdProfile::setDepartmentVisi, pSecSignIdentity);
    checkVisibilityEdit("companyNamVisi", pIdProfileConf.getCompanyNamVisiEdit(), pIdProfileConf.getCompanyNamVisiDef(),
      pIdProfile::getCompanyNamVisi, pOldIdProfile::getCompanyNamVisi, pOldIdProfile::setCompanyNamVisi, pSecSignIdentity);
    checkVisibilityEdit("salutationVisi", pIdProfileConf.getSalutationEdit(), pIdProfileConf.getSalutVisibDefault(),
      pIdProfile::getSalutationVisi, pOldIdProfile::getSalutationVisi, pOldIdProfile::setSalutationVisi, pSecSignIdentity);
    checkVisibilityEdit("mailSalutVisib", pIdProfileConf.getMailSalutEdit(), pIdProfileConf.getMailSalutVisiDef(),
      pIdProfile::getMailSalutVisib, pOldIdProfile::getMailSalutVisib, pOldIdProfile::setMailSalutVisib, pSecSignIdentity);
    checkVisibilityEdit("address1Visib", pIdProfileConf.getAddress1Edit(), pIdProfileConf.getAddress1VisibDef(),
      pIdProfile::getAddress1Visib, pOldIdProfile::getAddress1Visib, pOldIdProfile::setAddress1Visib, pSecSignIdentity);
    checkVisibilityEdit("address2Visib", pIdProfileConf.getAddress2Edit(), pIdProfileConf.getAddress2VisibDef(),
      pIdProfile::getAddress2Visib, pOldIdProfile::getAddress2Visib, pOldIdProfile::setAddress2Visib, pSecSignIdentity);
    checkVisibilityEdit("coVisibility", pIdProfileConf.getCoEdit(), pIdProfileConf.getCoVisibDefault(),
      pIdProfile::getCoVisibility, pOldIdProfile::getCoVisibility, pOldIdProfile::setCoVisibility, pSecSignIdentity);
    checkVisibilityEdit("attrAddt1Visi", pIdProfileConf.getAttrAddt1VisiEdit(), pIdProfileConf.getAttrAddt1VisiDef(),
      pIdProfile::getAttrAddt1Visi, pOldIdProfile::getAttrAddt1Visi, pOldIdProfile::setAttrAddt1Visi, pSecSignIdentity);
    checkVisibilityEdit("attrAddt2Visi", pIdProfileConf.getAttrAddt2VisiEdit(), pIdProfileConf.getAttrAddt2VisiDef(),
      pIdProfile::getAttrAddt2Visi, pOldIdProfile::getAttrAddt2Visi, pOldIdProfile::setAttrAddt2Visi, pSecSignIdentity);
    checkVisibilityEdit("cityVisibility", pIdProfileConf.getCityEdit(), pIdProfileConf.getCityVisibDefault(),
      pIdProfile::getCityVisibility, pOldIdProfile::getCityVisibility, pOldIdProfile::setCityVisibility, pSecSignIdentity);
    checkVisibilityEdit("zipCodeVisib", pIdProfileConf.getZipCodeEdit(), pIdProfileConf.getZipCodeVisibDefaul(),
      pIdProfile::getZipCodeVisib, pOldIdProfile::getZipCodeVisib, pOldIdProfile::setZipCodeVisib, pSecSignIdentity);
    checkVisibilityEdit("stateVisib", pIdProfileConf.getStateEdit(), pIdProfileConf.getStateVisibDefault(),
      pIdProfile::getStateVisib, pOldIdProfile::getStateVisib, pOldIdProfile::setStateVisib, pSecSignIdentity);
    checkVisibilityEdit("countryVisib", pIdProfileConf.getCountryEdit(), pIdProfileConf.getCountryVisibDefaul(),
      pIdProfile::getCountryVisib, pOldIdProfile::getCountryVisib, pOldIdProfile::setCountryVisib, pSecSignIdentity);
    checkVisibilityEdit("upnVisibility", pIdProfileConf.getUpnEdit(), pIdProfileConf.getUpnVisibDefault(),
      pIdProfile::getUpnVisibility, pOldIdProfile::getUpnVisibility, pOldIdProfile::setUpnVisibility, pSecSignIdentity);
    checkVisibilityEdit("adObjectGUIDVisib", pIdProfileConf.getAdGuidVisibEdit(), pIdProfileConf.getAdGuidVisibDefault(),
      pIdProfile::getAdObjectGUIDVisib, pOldIdProfile::getAdObjectGUIDVisib, pOldIdProfile::setAdObjectGUIDVisib, pSecSignIdentity);
    checkVisibilityEdit("adObjectSidVisib", pIdProfileConf.getAdSidVisibEdit(), pIdProfileConf.getAdSidVisibDefault(),
      pIdProfile::getAdObjectSidVisib, pOldIdProfile::getAdObjectSidVisib, pOldIdProfile::setAdObjectSidVisib, pSecSignIdentity);
  }
}

/*
 * Serves the REST resource for users: a GET lists the users of the session's org or returns one
 * user's details, an update either creates a user from uploaded certificates or changes one named
 * subresource, and a DELETE removes users, contacts, certificates or soft keys. The rights of the
 * session user are checked in the methods the three handlers call, before data is read or changed.
 * All database work runs on the Connection handed in by the base class. Status, person and contact
 * changes go through shadow tables when checkSecSignId or checkSecSignIds reports that two
 * administrators must confirm them. A GET stores its map in the inherited result field, and the
 * render methods later turn that map into HTML by filling %placeholder% pattern files.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.bo.ContactType;
import welroren.bo.Org;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Overrides the request hooks of RestRequest, from which it also takes the fields result,
 * serverSession, stopRequested, bytesTotal, bytesDone and label used below.
 */
public class UserResource
extends RestRequest
{

    /**
     * Prefix for the links built by buildUserUrl; the links in the rendered HTML use
     * getPackagePath instead.
     */
    private static String userBasePath = "/rest/v1/User";

    /**
     * Returned by getInfoParamNames; getUserDetails tests such names with hasParam and
     * isSingleInfoParam to decide which parts of a user it loads and whether to return one part
     * alone.
     */
    private static final String[] subResourceNames = new String[] { "groups", "person", "status", "certificate"};

    /**
     * Maps each external-ID subresource name to its ext person data type id. handleUpdate accepts
     * the keys as values of the 'update' parameter, getExtPersonData reads every type back, and
     * renderUserDetails uses the keys as placeholder names for the external ID item.
     */
    protected static final Map<String, Integer> extPersonTypes = new HashMap<String, Integer>();

    /**
     * Filled once when the class loads; nothing else in this class writes the map, so the six
     * entries below are the only external-ID subresources it handles.
     */
    static
    {
        extPersonTypes.put("extpersonid", 14);
        extPersonTypes.put("extcustomerid", 15);
        extPersonTypes.put("extguid", 11); // here we allow multiple entries, we return a list of GUIDs instead of one GUID
        extPersonTypes.put("extusername", 12);
        extPersonTypes.put("exteppnshibboleth", 16);
        extPersonTypes.put("extemployeeno", 17);
    }

    /**
     * Builds a user link from any object's string form: an id of 42 gives /rest/v1/User/42, and a
     * null id gives the bare path with a trailing slash.
     */
    public static String buildUserUrl(Object userIdId)
    {
        return userBasePath + "/" + Objects.toString(userIdId, "");
    }

    @Override
    protected void handleRequest(final RequestContext reqCtx, final Connection con)
    throws SQLException, ServiceException, RestException
    {
        // Exactly one path segment returns that user's details and no segment returns the list;
        // more segments raise the wrong-count error. The segment is parsed with Long.parseLong, so
        // a non-numeric ID ends in NumberFormatException before any rights check. The returned map
        // is stored in result, which the HTML renderers read afterwards.
        if (hasUrlParams())
        {
            if (getParamCount() == 1)
                result = getUserDetails(Long.parseLong(getParamAt(0)), reqCtx, con);
            else
                throw wrongParameterCount();
        }
        else
            result = getUserList(reqCtx, con);
    }

    /**
     * Parameter list:
     * - empty: create a new user
     * - 1: user ID, the subresource is given by the request parameter 'update'
     */
    @Override
    protected void handleUpdate(RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException, RestException
    {
        // With a path segment it is the user ID and the query parameter 'update' names the
        // subresource; without one a new certificate user is created from the uploaded files.
        if (hasUrlParams())
        {
            // Update attributes of an existing user.
            final Long userId = getLongParam(0);
            // A missing 'update' parameter matches none of the string comparisons, and
            // extPersonTypes.get(null) returns null for this HashMap, so it ends in
            // unknownParameter.
            final String subres = getRequestParam("update");

            // Both 'contact' and 'person' reach updateUserPersonData; its flag is true only for
            // 'person', which then writes the person row, while 'contact' writes a contact record.
            if ("groups".equals(subres))
                // Update the groups of a user
                updateUserGroups(userId, reqCtx, con);
            else if ("status".equals(subres))
                // Update the userstatus of a user
                updateUserStatus(userId, null, reqCtx, con);
            else if ("contact".equals(subres) || "person".equals(subres))
                // Update the person data of a user
                updateUserPersonData(userId, "person".equals(subres), reqCtx, con);
            else if (extPersonTypes.get(subres) != null)
                // ext person data
                updateExtPersonData(userId, subres, extPersonTypes.get(subres).intValue(), reqCtx, con);
            else
                throw unknownParameter();
        }
        else
        {
            // Create a new certificate user.
            try
            {
                // Any exception from the creation, including the RestExceptions raised inside with
                // their own codes such as 403 or 400, is caught here and rethrown with status 405
                // and the message prefixed.
                createCertificateUser(reqCtx, con);
            }
            catch(Exception e)
            {
                throw new RestException("Can't create certificate user: " + e.getMessage(), 405, e);
            }
        }
    }

    /**
     * Register a new user with a certificate.
     * The uploaded certificates will be parsed and their fields will be stored in the person table.
     */
    private final void createCertificateUser(RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException, RestException
    {
        // The right is checked before any uploaded file is read.
        if (!hasDataRight("welroren.secsignid.rest.v1.User.createUser"))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to create an user.", 403);

        // Get the three uploaded certificates from the request parameters.
        HttpContent auth = getRequest().getFile("AuthFile");
        // Each of the three uploads is optional; a missing file leaves its byte array null, and
        // the request is rejected with 400 only when all three are missing.
        byte[] authBytes = (auth == null) ? null : auth.getContent();

        HttpContent encrypt = getRequest().getFile("EncryptFile");
        byte[] encryptBytes = (encrypt == null) ? null : encrypt.getContent();

        HttpContent sig = getRequest().getFile("SigFile");
        byte[] sigBytes = (sig == null) ? null : sig.getContent();

        if ((authBytes == null) && (encryptBytes == null) && (sigBytes == null))
            throw new RestException("No certificates uploaded", 400);

        // Get the subject data from the last decoded certificate.
        X509Cert x509Cert = null;
        // The files are decoded in the order auth, encrypt, signature, and each decoded file
        // replaces x509Cert, so the subject comes from the last present one. With only AuthFile
        // and EncryptFile uploaded, the subject is read from the encryption certificate.
        try
        {
            if (authBytes != null)
            {
                // A PEM upload is reduced to the DER encoding of its first certificate, and that
                // DER form replaces the array, so the insert request below also receives DER bytes
                // rather than PEM text.
                if (CertificateUtil.isPemEncoded(authBytes))
                    authBytes = CertificateUtil.parseCertificates(authBytes)[0].getEncoded();
                x509Cert = new X509Cert(authBytes);
            }
            if (encryptBytes != null)
            {
                if (CertificateUtil.isPemEncoded(encryptBytes))
                    encryptBytes = CertificateUtil.parseCertificates(encryptBytes)[0].getEncoded();
                x509Cert = new X509Cert(encryptBytes);
            }
            if (sigBytes != null)
            {
                if (CertificateUtil.isPemEncoded(sigBytes))
                    sigBytes = CertificateUtil.parseCertificates(sigBytes)[0].getEncoded();
                x509Cert = new X509Cert(sigBytes);
            }
        }
        catch (Exception e)
        {
            // A decoding failure in any of the files aborts the request with a server error before
            // the database is touched.
            throw serverErrorWithCause("Could not decode the certificates", e);
        }
        // With at least one file present, either a certificate was built or the catch above
        // already threw, so this only guards the variable.
        if (x509Cert == null)
            throw serverError("Could not decode the certificates.");

        // Get Org by id.
        Org org;
        OrgDao orgDao = new OrgDao(reqCtx, getRequestContext());
        try
        {
            // The session org is loaded only for its short name, which the insert request needs; a
            // lookup failure becomes a server error.
            org = orgDao.getOrg(getOrgId(), con);
        }
        catch (SQLException | ServiceException e)
        {
            throw serverErrorWithCause("Could not find the org '" + getOrgId() + " in the database", e);
        }

        InsertUserRequest iur = new InsertUserRequest();
        // The auth bytes fill the signature field, the signature bytes the certificate field and
        // the encryption bytes the public key field of the request.
        iur.setOrgShortName(org.getShortName());
        iur.setSignature(authBytes);
        iur.setCertificate(sigBytes);
        iur.setPublicKey(encryptBytes);

        String failStatus = null;
        Long userIdId = null;
        UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());
        try
        {
            // Only status code 0 counts as success. Every failure path, including a null result
            // and any exception, sets failStatus instead of throwing, so the single check after
            // the try reports all of them the same way.
            final InsertUserResult status = userIdManager.insertUserRequest(iur, null, false, false, con);
            if (null == status)
            {
                failStatus = "Missing result object from 'insertUser' call.";
            }
            else
            {
                final int statusCode = status.getStatusCode();
                if (0 == statusCode)
                {
                    final UserId userId = status.getUserId();
                    Logger.logSevere("New certificate UserId " + (null == userId ? "is null" : "has ID " + userId.getId()));
                    if (null != userId)
                    {
                        userIdId = userId.getId();

                        // The original status carries only the new user id, and the new one
                        // carries status type 1 and the session user as modifier; saveStatusChange
                        // then records the change from that blank original to the new status.
                        UserStatus originalStatus = new UserStatus();
                        originalStatus.setUserIdId(userIdId);
                        
                        UserStatus newStatus = new UserStatus();
                        newStatus.setModifiedBy(getSessionUserId());
                        newStatus.setUserStatusTypeId(1L);
                        
                        UserStatusService userStatusService = new UserStatusService(reqCtx, null);
                        
                        userStatusService.saveStatusChange(newStatus, originalStatus, con);

                        // Add an auditlog entry for the creation of a new 'Mobile UserID'.
                        getRequestContext().writeAuditEntry(con, userId.getOrgId(), 2060, "Mobile UserID created " + userIdId, null, "userid", userId.getId(), null);

                    }
                    else
                    {
                        failStatus = "UserID creation did not return a UserIdId";
                    }
                }
                else
                {
                    failStatus = status.getStatusMsg();
                    if (null == failStatus)
                        failStatus = "InsertUser: ErrorMessageStatus is not 'OK'";
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from the insert, the status save or the audit entry are logged with their
            // stack trace and become failStatus, so the caller sees a server error carrying the
            // message.
            failStatus = "The certificate user could not be created: " + e.getMessage();
            Logger.logStackTrace(e);
        }

        // Also covers a call that reported success but returned no UserId, because userIdId then
        // stays null.
        if (failStatus != null || userIdId == null)
            throw serverError(failStatus);

        // Store the subject data of the certificate in the person table.
        UserId user = loadUserId(userIdId, true, reqCtx, con);
        // The new user is reloaded with its details and checked; its person row is then completed
        // from the certificate subject.
        checkUserId(user);

        PersonMapper pd = new PersonMapper(reqCtx, getRequestContext());
        Person person = pd.getPersonWithDetails(con, user.getPersonId(), false);
        final DistinguishedName subjectData = x509Cert.getSubject();
        final String lastName = subjectData.getSurname();
        // When the subject has no surname, its common name becomes the last name; given name,
        // organization and country are copied as they are, null included.
        person.setLastName((lastName == null) ? subjectData.getCommonName() : lastName);
        person.setFirstName(subjectData.getGivenName());
        person.setOrganizationName(subjectData.getOrganization());
        person.setNationality(subjectData.getCountry());
        
        try
        {
            // Only the three exception types listed become a server error here; the outer catch in
            // handleUpdate then rewraps that error as 405.
            pd.update(person, con);
        }
        catch (DatabaseException | ServiceException | SQLException e)
        {
            throw serverErrorWithCause("Could not update person", e);
        }
    }


    /**
     * Update an ext ID attribute of a user.
     */
    private final void updateExtPersonData(Long userId, String subres, int extPersonDataTypeId, RequestContext reqCtx, Connection con)
    throws RestException, ServiceException, SQLException
    {
        // The right is checked before the values are read or the person is resolved.
        if (!hasDataRight("welroren.secsignid.rest.v1.User.updateExtPersonData"))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update person or contact data.", 403);

        Logger.logInfo("Update user external " + subres + " for userid '" + userId + "'.");
        // The values come from the request parameter named like the subresource, for example
        // 'extguid'. An empty or missing list deletes every record of that type for the person in
        // the session org; otherwise updateValues replaces them with the given list.
        final List<String> values = getStringList(subres);
        final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(reqCtx, getRequestContext());

        // Resolve userId to personId.
        Person personTable = loadPersonTable(userId, reqCtx, con);

        if (CollectionUtils.isEmptyCollection(values))
        {
            // no values
            extPersonDataDao.deleteByPersonAndType(personTable.getId(), Long.valueOf(extPersonDataTypeId), getOrgId(), con);
        }
        else
        {
            // some values -> update the value list
            final List<String> listCopy = new ArrayList<String>(values); 
            try
            {
                // Only the GUID type may later hold several values: getExtPersonData fails with
                // 500 for any other type that has more than one record, so callers send a single
                // value for those types.
                extPersonDataDao.updateValues(personTable.getId(), Long.valueOf(extPersonDataTypeId), listCopy.toArray(new String[0]), getOrgId(), con);
            }
            catch(DatabaseException dx)
            {
                Logger.logError("Cannot update ext " + subres);
                // A DatabaseException from the update is logged and rethrown as status 500 with
                // its message.
                throw new RestException("Cannot update " + subres + ": " + dx.getMessage(), 500, dx);
            }
        }
    }

    /**
     * Parameter list:
     * 1: user ID, delete the user
     * 2: user ID, 'softkey'
     * 3: user ID, user subresource, subresource record ID
     */
    @Override
    protected void handleDelete(RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException, RestException
    {
        // Dispatch by the number of path segments: user, subresource and record ID; user and
        // 'softkey'; or a single segment holding one or more user IDs. Any other count raises the
        // wrong-count error.
        if (getParamCount() == 3)
        {
            final Long userId = getLongParam(0);
            final Long subresId = getLongParam(2);
            // The subresource is lowercased before the comparison, so 'Contact' and 'CERTIFICATE'
            // are accepted as well.
            final String subres = getParamAt(1).toLowerCase();
            if ("contact".equals(subres))
            {
                deleteUserContact(userId, subresId, reqCtx, con);
            }
            else if ("certificate".equals(subres))
            {
                deleteCertificateOfUser(userId, subresId, reqCtx, con);
            }
            else
                throw unknownParameter();
        }
        else if (getParamCount() == 2)
        {
            final Long userId = getLongParam(0);
            final String subres = getParamAt(1).toLowerCase();
            // The comparison ignores case twice over, once by the lowercasing above and once by
            // equalsIgnoreCase.
            if("softkey".equalsIgnoreCase(subres))
            {
                deleteSoftKeyOfUser(userId, reqCtx, con);
            }
            else
                throw unknownParameter();
        }
        else if (getParamCount() == 1)
        {
            // UserId given as parameter. May contain a comma separated list of UsserIds.
            String[] usersIds = getParamAt(0).split(",");

            // A segment '12,15' becomes the array [12, 15]. A non-numeric or empty entry, as in
            // '12,,15', makes Long.valueOf throw NumberFormatException before any user is deleted.
            Long[] userIdArray = new Long[usersIds.length];
            for (int userIndex = 0; userIndex < usersIds.length; userIndex++)
            {
                userIdArray[userIndex] = Long.valueOf(usersIds[userIndex]);
            }

            deleteUsers(userIdArray, reqCtx, con);
        }
        else
            throw wrongParameterCount();
    }


    /**
     * Delete an array of UserIds.
     */
    private final void deleteUsers(Long[] userIds, RequestContext reqCtx, Connection con)
    throws ServiceException, SQLException, RestException
    {
        // The right is checked once for the whole array, before the first deletion.
        if (!hasDataRight("welroren.secsignid.rest.v1.User.deleteUser"))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete an user.", 403);

        final UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());

        // Users are deleted one by one in the order given. A DatabaseException stops the loop and
        // is rethrown as a ServiceException; the deletions already done in this loop are not
        // undone here.
        for (Long userId : userIds)
        {
            final UserIdDeleteParams UserIdDeleteParams = new UserIdDeleteParams();
            // The ID is narrowed to an int with intValue, so it must lie within the int range to
            // reach the delete unchanged.
            UserIdDeleteParams.setUserIdId(Integer.valueOf(userId.intValue()));

            try
            {
                userIdManager.deleteUserId(UserIdDeleteParams, con);
            }
            catch(DatabaseException dex)
            {
                throw new ServiceException("Could not delete the UserID " + userId + ": " + dex.getMessage(), dex);
            }
        }
    }


    /**
     * Deletes one contact of the user's person, or stores the deletion as a DELETE shadow entry
     * when checkSecSignId reports that the deletion needs confirmation.
     */
    private final void deleteUserContact(Long userId, Long contactId, RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException, RestException
    {
        // Either of two rights suffices: the User one or the SecSignId one.
        if (!(hasDataRight("welroren.secsignid.rest.v1.User.deleteUserContact") || hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteUserContact")))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update person or contact data.", 403);

        final ContactDao contactDao = new ContactDao(reqCtx, getRequestContext());

        // Resolve userId to personId.
        Person person = loadPersonTable(userId, reqCtx, con);

        // The pattern matches on both the contact id and the person id resolved from the user, so
        // a contact id that belongs to another person yields 404 instead of being deleted.
        final Contact pattern = new Contact();
        pattern.setId(contactId);
        pattern.setPersonId(person.getId());

        List<Contact> contactList = contactDao.findMatching(pattern, con);

        if (contactList.isEmpty())
            throw new RestException("Did not find contact with ID " + contactId + ".", 404);

        // More than one match for one contact id is treated as a server error, not a client error.
        if (contactList.size() != 1)
            throw serverError("Found " + contactList.size() + " contacts with ID " + contactId + " in database");

        final Contact contactData = contactList.get(0);

        // Check if this command has to be confirmed by 2 administrators.
        if (checkSecSignId("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", reqCtx, con))
        {
            // Under the four-eyes-principle the contact is not deleted immediately
            // but stored in a shadow database table to be confirmed.
            final ContactShadowDao contactShadowDao = new ContactShadowDao(reqCtx, getRequestContext());
            // The shadow is built from the found contact and marked DELETE; the live contact stays
            // in place until the deletion is confirmed.
            final ContactShadow contactShadow = contactShadowDao.createShadow(contactData);
            contactShadow.setContactId(contactData.getId());
            contactShadow.setPersonId(contactData.getPersonId());
            contactShadow.setOrgId2(getOrgId());
            contactShadow.setCreatedBy(getSessionUserId());
            contactShadow.setDateCreated(new Date());
            contactShadow.setActionType(ActionType.DELETE);

            try
            {
                // A DatabaseException on saving becomes a server error; an integrity violation
                // becomes 409 with the message that another update must be confirmed first.
                contactShadowDao.saveShadow(contactShadow, con);
            }
            catch(DatabaseException dx)
            {
                throw serverErrorWithCause("Cannot store user contact data of user '" + userId + "' in shadow table", dx);
            }
            catch(SQLIntegrityConstraintViolationException sce)
            {
                throw new RestException("Cannot update user person data of user " + 
                        "because another update needs to be confirmed first", 409, sce);
            }
        }
        else
        {
            // Check that the contact id is unique.
            long nrOfRecords = contactDao.countMatching(pattern, con);
            // countMatching repeats the uniqueness check with the same pattern right before the
            // delete.
            if (nrOfRecords > 1L)
            {
                throw serverError("Found more than 1 contact for contact id " + contactId + " in database.");
            }

            try
            {
                contactDao.delete(contactData, con);
            }
            catch(ServiceException ex)
            {
                throw serverErrorWithCause("Could not delete contact of user '" + userId + "'", ex);
            }
        }
    }
    
    /**
     * Delete the softKey of a user. 
     * @param userId the userId of the user whose softKey should be deleted
     * @param reqCtx the request context
     * @param con the connection
     * @throws RestException if the current user is not allowed to delete the softKey
     * @throws ServiceException if an error occurs during the deletion
     * @throws SQLException if an error occurs during the deletion
     */
    protected void deleteSoftKeyOfUser(final Long userId, RequestContext reqCtx, Connection con)
    throws RestException, ServiceException, SQLException
    {
        // A user may delete their own soft keys without any right; for anyone else the
        // deleteSoftKeyOfUser right is needed.
        if(!(getSessionUserId().equals(userId) || hasDataRight("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser")))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete softkey.", 403);

        deleteSoftKeys(userId, reqCtx, con);
    }
    
    
    /**
     * Delete the certificate with the given certificateId. 
     * @param userId the userId of the user whose certificate should be deleted
     * @param certificateId the certificateId of the certificate which should be deleted
     * @param reqCtx the request context
     * @param con the connection
     * @throws RestException if the current user is not allowed to delete the certificate
     * @throws ServiceException if an error occurs during the deletion
     * @throws SQLException if an error occurs during the deletion
     */
    protected void deleteCertificateOfUser(final Long userId, final Long certificateId, RequestContext reqCtx, Connection con)
    throws RestException, ServiceException, SQLException
    {
        // The same self-or-right rule as for soft keys applies, and it tests the same
        // deleteSoftKeyOfUser right.
        if(!(getSessionUserId().equals(userId) || hasDataRight("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser")))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete certificate.", 403);
        
        deleteCertificateAndSoftKey(userId, certificateId, reqCtx, con);
    }

    /*
     * Delete the softKey of the given user.
     */
    protected void deleteSoftKeys(final Long userId, RequestContext reqCtx, Connection con)
    throws RestException, ServiceException, SQLException
    {
        Logger.logInfo("Delete softkey for UserID with ID '" + userId + "'.");
        
        Long orgId = getOrgId();

        // Delete the SoftSignUnit items from the database.
        List<SoftSignUnit> softSignUnits = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(userId, orgId, null);
        // Every soft sign unit of the user in the session org is deleted in turn. The first
        // failure aborts with a server error, and the units after it stay in the database.
        if(CollectionUtils.isNotEmpty(softSignUnits))
        {
            for(SoftSignUnit ssu : softSignUnits)
            {
                // Delete the SoftKeyCertificate from the database.
                try
                {
                    ServiceLocator.getInstance().getService(SoftSignUnitService.class).deleteSoftSignUnit(ssu.getId(), orgId);
                }
                catch(Exception e)
                {
                    throw serverErrorWithCause("SoftSignUnit item cannot be deleted", e);
                }
            }
        }

        // Delete the SoftKeyCertificates from the database.
        UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());
        try
        {
            // After the soft sign units, the certificate assignments of the user are removed with
            // the type argument 1 and no hash, so this call is not tied to one certificate.
            userIdManager.removeCertificateAssignments(userId, Integer.valueOf(1), null, con);
        }
        catch(ServiceException | SQLException e)
        {
            throw serverErrorWithCause("User certificates cannot be deleted", e);
        }
    }
    
    /*
     * Delete the given certificate and the matching softKey of the given user.
     */
    protected void deleteCertificateAndSoftKey(final Long userId, final Long certificateId, RequestContext reqCtx, Connection con)
    throws RestException, ServiceException, SQLException
    {
        Logger.logInfo("Delete certificate and softkey with ID '" + certificateId + "' for UserID with ID '" + userId + "'.");

        Long orgId = getOrgId();

        UserCertificateBL userCertBl = new UserCertificateBL(reqCtx, getRequestContext());
        // The certificates are looked up by the given certificate id in the session org; an empty
        // or null result raises itemNotFound before anything is deleted.
        UserCertificate[] userCerts = userCertBl.findCertificates(certificateId, orgId, con);
        if(userCerts == null || userCerts.length < 1)
            throw itemNotFound("UserCertificate", certificateId);
        
        // Delete the SoftSignUnit items from the database.
        List<SoftSignUnit> softSignUnits = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(userId, orgId, null);
        if(CollectionUtils.isNotEmpty(softSignUnits))
        {
            for(UserCertificate ucr : userCerts)
            {
                for(SoftSignUnit ssu : softSignUnits)
                {
                    // Only soft sign units whose certificate bytes equal those of a found
                    // certificate are deleted; a found certificate without bytes matches none.
                    // Arrays.equals compares contents, so the same certificate stored in both
                    // places matches.
                    if((ucr.getCertificate() == null) || !Arrays.equals(ssu.getCertificate(), ucr.getCertificate()))
                        continue;

                    // Delete the SoftKeyCertificate from the database.
                    try
                    {
                        ServiceLocator.getInstance().getService(SoftSignUnitService.class).deleteSoftSignUnit(ssu.getId(), orgId);
                    }
                    catch(Exception e)
                    {
                        // A failed unit deletion aborts before any assignment is removed below.
                        throw serverErrorWithCause("SoftSignUnit item cannot be deleted in order to delete user certificate", e);
                    }
                }
            }
        }

        // Delete the user certificates from the database.
        UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());
        for(UserCertificate ucr : userCerts)
        {
            try
            {
                // Each found certificate's assignment is removed by its hash with the type left
                // null, after the matching soft sign units are gone.
                userIdManager.removeCertificateAssignments(userId, null, ucr.getHashCertificate(), con);
            }
            catch(ServiceException | SQLException e)
            {
                throw serverErrorWithCause("User certificates cannot be deleted", e);
            }
        }
    }

    //    REST GET operations


    private Map<String, Object> getUserList(final RequestContext reqCtx, Connection con)
    throws SQLException, RestException, ServiceException
    {
        // buildFor null asks for all users of the org; the session user's id, used for the
        // narrower right, restricts the query inside buildUserIdQuery.
        Long buildFor = null;
        if (hasDataRight("welroren.secsignid.rest.v1.User.getUserList"))
        {
            Logger.logNotice("User '" + serverSession.getUserName() + "' is allowed to get all UserIDs.");
            buildFor = null;
        }
        else if (hasDataRight("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth"))
        {
            Logger.logNotice("User '" + serverSession.getUserName() + "' is only allowed to get the UserIDs having certificates by registration authorities where he is an administrator.");
            buildFor = getSessionUserId();
        }
        else
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get list of certificate users.", 403);

        long startTime = System.currentTimeMillis();
        Map<String, Object> map = new HashMap<String, Object>();

        // The name filter is trimmed and lowercased; filter itself only decorates the log line at
        // the end. The untrimmed parameter also becomes a database condition in buildUserIdQuery,
        // and the trimmed one is tested again on each loaded person below.
        String nameFilter = StringUtil.trimToNull(getRequestParam("name"));
        String filter = null;
        if (null != nameFilter)
        {
            nameFilter = nameFilter.toLowerCase();
            filter = "'name=" + nameFilter + "'";
        }

        UserId pattern = buildUserIdQuery(buildFor, reqCtx, con);

        final Long queryStart = getResultListStart();
        final Long queryMaxLen = getResultListMaxLen();
        // The database is asked for start plus maxLen rows, because rows before start are skipped
        // in memory below. With start 20 and maxLen 10, 30 rows are fetched, the first 20 skipped
        // and at most 10 returned. Without maxLen no row limit is set.
        if (null != queryMaxLen)
        {
            long maxBoNr = queryMaxLen;
            if (null != queryStart)
                maxBoNr += queryStart;
            pattern.setMaxBoNr(maxBoNr);
            // bytesTotal takes the row limit, or 100 when there is none; bytesDone and label are
            // reset and updated as the steps of this method start.
            bytesTotal = maxBoNr;
        }
        else
            bytesTotal = 100L;

        bytesDone = 0;
        label = "Query database for matching UserIds";

        final UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());
        // With a row limit this list holds only the first start plus maxLen matches, so its size
        // is not the overall count.
        final List<UserId> userIdList = userIdManager.findMatching(pattern, con);
        final long countAll = userIdList.size();

        final Map<String, Object> userIdMap = new LinkedHashMap<String, Object>();
        map.put("userids", userIdMap);

        label = "Query database for overall number of matching UserIds";
        long countUserIds = 0L;
        // The count query runs only when a row limit applied. It clears the limit and the ordering
        // on the same pattern so the count covers all matches; without a limit the fetched size
        // already is the total.
        if (0 < countAll)
        {
            if (null != queryMaxLen)
            {
                pattern.setMaxBoNr(0L);
                pattern.setOrderBy(null);
                countUserIds = userIdManager.countMatching(pattern, con);
                Logger.logSevere("The query for UserIds has " + countUserIds + " results" +
                        " but only the first " + queryMaxLen + " will be returned to the browser" +
                        " since the browser did not want the whole list.");
            }
            else
                countUserIds = countAll;

            long offset = 0L;
            if (null != queryStart)
                offset = queryStart;

            try
            {
                long countMatchingUserIds = 0L;
                if (!userIdList.isEmpty())
                {
                    PersonMapper personDao = new PersonMapper(reqCtx, getRequestContext());

                    long bonr = 0;
                    for (final UserId userId : userIdList)
                    {
                        // stopRequested is checked before each row; a cancelled request ends with
                        // a ServiceException, which the catch below rewraps with its own message.
                        if(stopRequested)
                            throw new ServiceException("The retrieval of UserIds was canceled");
                        // bonr counts positions in the fetched list; rows before the offset are
                        // skipped without loading their person.
                        if (bonr >= offset)
                        {
                            final Person person = personDao.getPersonWithDetails(con, userId.getPersonId(), false);

                            // filter by name
                            if(nameFilter != null)
                            {
                                // A row is kept when the lowercased filter is a substring of the
                                // first name, last name, email or organization name; null fields
                                // are skipped. Rows dropped here are simply left out, so fewer
                                // than maxLen entries may come back.
                                boolean matching = false;
                                for (String s : new String[] {person.getFirstName(), person.getLastName(), person.getEmail(), person.getOrganizationName()})
                                {
                                    if (s != null && s.toLowerCase().contains(nameFilter))
                                    {
                                        matching = true;
                                        break;
                                    }
                                }

                                if(!matching)
                                    continue;
                            }

                            // Each entry holds the user's own fields plus its person and status
                            // maps, keyed by the user id as a string; the LinkedHashMap keeps the
                            // database order.
                            Map<String, Object> bo = toMapWithId(userId);

                            Map<String, Object> personInfo = toPersonMap(person, userId.getId(), con);
                            bo.put("person", personInfo);

                            Map<String, Object> status = getUserStatus(userId.getId(), false, reqCtx, con);
                            bo.put("status", status);

                            userIdMap.put(userId.getId().toString(), bo);

                            countMatchingUserIds += 1L;
                            // Writes a log line after every 100 matching users, for example at
                            // 100, 200 and 300.
                            if (0 == countMatchingUserIds % 100L)
                                Logger.logSevere("So far " + countMatchingUserIds + " UserIds match the query.");
                        }
                        ++bonr;
                    }
                }
                Logger.logSevere("Overall " + countMatchingUserIds + " UserIds match the query.");
            }
            catch (Exception e)
            {
                // Every exception in the loop, including the cancellation above, leaves as a
                // ServiceException carrying the original message.
                throw new ServiceException("Failed to generate a REST response list for the matching UserIds found in the database: " + e.getMessage(), e);
            }
        }

        final long timeSpent = System.currentTimeMillis() - startTime;
        if (null != filter)
            Logger.logInfo("REST '" + getPackagePath() + "' in " + timeSpent + " milliseconds processed with filter " + filter);
        else
            Logger.logInfo("REST '" + getPackagePath() + "' in " + timeSpent + " milliseconds processed with no filter.");

        // The paging values are added only for HTML output, where renderUserList passes the result
        // to fillListParams.
        if (isHtml())
        {
            map.put("overallResultCount", countUserIds);
            map.put("resultListMaxLen", queryMaxLen);
            map.put("resultListStartIndex", queryStart);
        }

        return map;
    }

    private final Map<String, Object> getUserDetails(long userIdId, final RequestContext reqCtx, Connection con)
    throws SQLException, RestException, ServiceException
    {
        // The right is checked before the user is loaded.
        if (!hasDataRight("welroren.secsignid.rest.v1.User.getUserDetails"))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get details of smartcard user.", 403);

        Long myUserId = Long.valueOf(userIdId);

        // load userId with nested objects
        UserIdManager userIdManager = new UserIdManager(reqCtx, getRequestContext());
        // The user is loaded with its nested objects and checked by checkUserId before any part is
        // read.
        UserId userId = userIdManager.getUserIdWithDetails(myUserId, con);
        checkUserId(userId);

        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> userIdMap = toMapWithId(userId);

        // Each requested part is added under its own key; if that part is the only info parameter,
        // its map alone is returned. The parts are tested in the order groups, status, person,
        // extdata, so an earlier single part returns before later ones are loaded.
        if (hasParam("groups"))
        {
            final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
            final List<UserGroup> groupList = userGroupDao.findGroupsOfUser(myUserId, false, true, con);

            Map<String, Object> groups = new HashMap<String, Object>();

            for (UserGroup userGroup : groupList)
            {
                Map<String, Object> item = toUserGroupMap(userGroup, con);
                // Groups are keyed by name, so of two groups with the same name only the last one
                // is kept.
                groups.put(userGroup.getName(), item);
            }

            if (isSingleInfoParam("groups"))
                return groups;

            userIdMap.put("groups", groups);
        }

        if (hasParam("status"))
        {
            Map<String, Object> status = getUserStatus(userId.getId(), true, reqCtx, con);

            if (isSingleInfoParam("status"))
                return status;

            userIdMap.put("status", status);
        }

        if (hasParam("person"))
        {
            PersonMapper personDao = new PersonMapper(reqCtx, getRequestContext());
            Person person;
            // A user without a person id gets an empty Person, so a person map is still built and
            // returned.
            if (userId.getPersonId() == null)
            {
                Logger.logWarning("User " + userIdId + " has no person. Person id is null");
                person = new Person();
            }
            else
            {
                person = personDao.getPersonWithDetails(con, userId.getPersonId(), false);
            }
            // Shadow data is attached only when checkSecSignIds reports a confirmation rule for
            // the person data deletion methods.
            Map<String, Object> personInfo = toPersonMap(person, userId.getId(), con);

            // add shadow data if personDataDeletionMethods are granted
            if (checkSecSignIds(ApiMethodNames.personDataDeletionMethods, reqCtx, con))
                addShadowData(personInfo, reqCtx, con);

            if (isSingleInfoParam("person"))
                return personInfo;

            userIdMap.put("person", personInfo);
        }

        if (hasParam("extdata"))
        {
            Pair<Map<String, Object>, String> extdata = getExtPersonData(userId.getId(), reqCtx, con);

            final Map<String, Object> extuserMap = extdata.getFirst();
            if (isSingleInfoParam("extdata"))
                return extuserMap;

            userIdMap.put("extdata", extuserMap);

            // The GUID list text goes into its own map under 'extguidmap', the key
            // renderUserDetails reads for the extguids placeholder.
            final String extGuids = extdata.getSecond();
            final Map<String, Object> extGuidMap = new HashMap<String, Object>();
            extGuidMap.put("extguids", extGuids);
            userIdMap.put("extguidmap", extGuidMap);
        }

        if (hasParam("certificate"))
        {
            // Certificates are never returned alone; both maps always go into the user map, under
            // 'softkeycertificates' and 'smartcardcertificates'.
            Pair<Map<String, Object>, Map<String, Object>> certificateInfo = getUserCertificates(myUserId, reqCtx, con);
            userIdMap.put("softkeycertificates", certificateInfo.getFirst());
            userIdMap.put("smartcardcertificates", certificateInfo.getSecond());
        }

        // The details are wrapped in a map keyed by the user id as a string, which
        // renderUserDetails unwraps again.
        map.put(Long.toString(userIdId), userIdMap);
        return map;
    }

    protected void addShadowData(Map<String, Object> personData, RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException
    {
        // load shadow data
        try
        {
            PersonShadowDao personShadowDao = new PersonShadowDao(reqCtx, getRequestContext());

            // The person shadow is looked up by the map's 'personid' entry and converted with the
            // map's 'useridid', then stored under 'shadow'.
            if (personData.get("personid") != null)
            {
                PersonShadow shadow = personShadowDao.findShadow((Long)personData.get("personid"), getOrgId(), con);

                if (shadow != null)
                    personData.put("shadow", toPersonMap(shadow, (Long)personData.get("useridid"), con));
            }
        }
        catch (ServiceException se)
        {
            // A ServiceException with error code 2 is ignored, leaving the map without a person
            // shadow; every other code is rethrown.
            if (se.getErrorCode() != 2)
                throw se;
        }

        ContactShadowDao contactShadowDao = new ContactShadowDao(reqCtx, getRequestContext());

        // The person map must carry a 'contact' list. Each contact with an id gets its own shadow
        // under 'shadow' when one exists, and error code 2 is again ignored per contact.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> contacts = (List<Map<String, Object>>)personData.get("contact");

        for (Map<String, Object> contactData : contacts)
        {
            try
            {
                // load shadow data
                if (contactData.get("id") != null)
                {
                    ContactShadow shadow = contactShadowDao.findShadow(getLongFromMap("id", contactData), getOrgId(), con);

                    if (shadow != null)
                        contactData.put("shadow", toContactMap(shadow, con));
                }
            }
            catch (ServiceException se)
            {
                if (se.getErrorCode() != 2)
                    throw se;
            }
        }
    }


    private final UserId buildUserIdQuery(final Long activeUserId, final RequestContext reqCtx, final Connection con)
    throws SQLException, ServiceException
    {
        UserId pattern;

        final Long orgId = getOrgId();
        if (null != activeUserId)
        {
            // With a user id, the pattern comes from CertProfileDao.findByUserIdAndOrg for that
            // user and org, instead of the type condition in the else branch.
            pattern = CertProfileDao.findByUserIdAndOrg(activeUserId, orgId, con);
        }
        else
        {
            // Otherwise the pattern holds the session org and an AND group with user id type 1 OR
            // type 17, so users of both types appear in the list.
            pattern = new UserId();
            pattern.setOrgId(orgId);
            UserId patternCert = new UserId();
            patternCert.setUserIdTypeId(1L);
            UserId patternSS = new UserId();
            patternSS.setUserIdTypeId(17L);
            try
            {
                patternCert.addOrPattern(patternSS);
                pattern.addAndPattern(patternCert); 
            }
            catch(DatabaseException dbex)
            {
                throw new ServiceException("Cannot set OR pattern to find certificate and SecSign ID users.", dbex);
            }
        }

        String sort = getSortColumn("UserIdId");
        // The sort column defaults to UserIdId; the fallback direction passed to isSortAsc is
        // false for UserIdId and true for any other column.
        final boolean sortAsc = isSortAsc(!"UserIdId".equalsIgnoreCase(sort));

        // search personid and userid for field
        final String nameFilter = getRequestParam("name");
        // A non-blank name narrows the query through a nested select on the Person table: the
        // projection selects only the id, and p0 with its OR patterns tests first name, last name,
        // email and organization name.
        if(StringUtil.hasText(nameFilter))
        {
            Person p0 = new Person();
            Person p0_projection = new Person();
            p0_projection.setId(1L);
            p0.setSelectPattern(p0_projection);
            p0.setTableName("Person");
            try
            {
                pattern.addCondition("personId", 12, p0);
            }
            catch(DatabaseException dbx)
            {
                throw new ServiceException("Cannot set pattern IN condition for userIdId to find users matching the name " + 
                        " '" + nameFilter + "' in org with ID '" + orgId + "': " + dbx.getMessage(), dbx);
            }

            try
            {
                p0.addWhereFunctionPattern("firstName", 23);
                // The filter is lowercased and wrapped in percent signs, so 'Smith' becomes
                // '%smith%'.
                p0.addCondition("firstName", 5, ('%' + nameFilter.toLowerCase() + '%'));

                // The OR patterns below are alternatives within this nested select; JdbcDatabaseOperations
                // always puts them, with p0's own conditions, in one parenthesised group.

                Person p1 = new Person();
                p1.addWhereFunctionPattern("lastName", 23);
                p1.addCondition("lastName", 5, ('%' + nameFilter.toLowerCase() + '%'));
                p0.addOrPattern(p1);

                Person p2 = new Person();
                p2.addWhereFunctionPattern("email", 23);
                p2.addCondition("email", 5, ('%' + nameFilter.toLowerCase() + '%'));
                p0.addOrPattern(p2);

                Person p3 = new Person();
                p3.addWhereFunctionPattern("organizationName", 23);
                p3.addCondition("organizationName", 5, ('%' + nameFilter.toLowerCase() + '%'));
                p0.addOrPattern(p3);
            }
            catch(DatabaseException dbx)
            {
                throw new ServiceException("Cannot set pattern LIKE condition for persons to find users matching the name " + 
                        " '" + nameFilter + "' in org with ID '" + orgId + "': " + dbx.getMessage(), dbx);
            }
        }

        if (null != sort)
            pattern.setOrderBy(sort + " " + (sortAsc ? "ASC" : "DESC"));

        return pattern;
    }

    private final Pair<Map<String, Object>, String> getExtPersonData(final Long userIdId, final RequestContext reqCtx, final Connection con)
    throws SQLException, ServiceException, RestException
    {
        final Map<String, Object> extuserMap = new HashMap<String, Object>();
        final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(reqCtx, getRequestContext());

        // Resolve userIdId to personId.
        Person person = loadPersonTable(userIdId, reqCtx, con);

        final List<String> guidStringList = new ArrayList<String>();

        // Each type in extPersonTypes is queried separately for the person; the HashMap decides
        // the order, which matters only for which type raises an error first.
        if (person != null)
        {
            final Long personIdId = person.getId();

            for(Map.Entry<String, Integer> typeDef : extPersonTypes.entrySet())
            {
                final int typeId = typeDef.getValue().intValue();
                final List<ExtPersonData> extUserList = extPersonDataDao.findByPersonAndType(personIdId, typeId, con);

                // Type 11 is the one registered as extguid; all its values are quoted, escaped and
                // collected, and null contents are skipped.
                if (typeId == 11)
                {
                    // We collect all GUID records of this type.
                    for (final Iterator<ExtPersonData> extUserIter = extUserList.iterator(); extUserIter.hasNext();)
                    {
                        final ExtPersonData extUser = extUserIter.next();
                        final String extGuid = extUser.getContent();
                        if (null != extGuid)
                            guidStringList.add("\"" + StringUtil.escapeXmlUmlauts(extGuid) + "\"");
                    }
                }
                else if (!extUserList.isEmpty())
                {
                    // For the other types of ExtPerson we return only single values
                    if (extUserList.size() > 1)
                        throw new RestException("Cannot return the user's external person data, since they have " +
                                extUserList.size() + " entries of type " + typeId + ".", 500);
                    // Any other type may have at most one record; its value goes into the map
                    // under the subresource name, for example 'extusername'.
                    extuserMap.put(typeDef.getKey(), extUserList.get(0).getContent());
                }
            }
        }

        // The GUID list becomes text through List.toString: two GUIDs a and b give ["a", "b"] with
        // the quotes added above, and no GUIDs give [].
        return new Pair<>(extuserMap, guidStringList.toString());
    }

    /**
     * Get a list of all certificates of the given user.
     * The result is a pair of maps: One Map contains the certificates belonging to a SoftKey, the second contains all smartcard-certificates.
     * 
     * @return the pair of maps. Key of maps are the certificate keys.
     */
    protected Pair<Map<String, Object>, Map<String, Object>> getUserCertificates(final Long userIdId, RequestContext reqCtx, Connection con)
    throws SQLException, RestException, ServiceException
    {
        // Map for all certificates of the user.
        Map<Object, Object> softKeyCertMap = new HashMap<Object, Object>();

        // Get the current SoftSignUnit items of the user from the database.
        final List<SoftSignUnit> softKeyUnits = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(userIdId, getOrgId(), null);
        
        if(null != softKeyUnits)
        {
            for(SoftSignUnit su : softKeyUnits)
            {
                // Each soft sign unit is wrapped in a UserCertificate with certificate type 1 and
                // source 1 and keyed by CertificateUtil.getCertificateKey.
                UserCertificate userCert = new UserCertificate();
                userCert.setCertificate(su.getCertificate());
                userCert.setCertificateTypeId(1L);
                userCert.setUserCertSourceId(1L);
                userCert.setSoftSignUnitId(su.getId());

                // Add the certificates found in the SoftSignUnit items to the certificate map.
                softKeyCertMap.put(CertificateUtil.getCertificateKey(userCert), userCert);
            }
        }

        // List all certificates of this user which may not already be issued for a software key.
        final UserCertificateBL userCertBl = new UserCertificateBL(reqCtx, getRequestContext());

        // Here we do not choose by certificate source ID nor by certificate type ID.
        final List<UserCertificate> certList = userCertBl.findUserCertificates(con, userIdId, null);
        
        if(null != certList)
        {
            // Certificates from the table are keyed by their id in the same map, so one whose id
            // equals a soft key's key replaces that soft key entry.
            for(UserCertificate uc : certList)
            {
                // Add the certificates found in the UserCertificate table of the DB to the certificate Map.
                softKeyCertMap.put(uc.getId(), uc);
            }

        }
        
        // split by softkey and smartcard certificates

        Map<String, Object> softKeyCertificates = new HashMap<String, Object>();
        Map<String, Object> smartcardCertificates = new HashMap<String, Object>();

        for (Map.Entry<Object, Object> entry : softKeyCertMap.entrySet())
        {
            final UserCertificate userCert = (UserCertificate)entry.getValue();
            final Map<String, Object> bo = toUserCertificateMap(userCert, true, con);
            // Source 2 goes to the smartcard map and every other source, including the wrapped
            // soft sign units, to the soft key map. Each key is cast to Long before it is turned
            // into a string, so every key put above must be a Long.
            if (Long.valueOf(2L).equals(userCert.getUserCertSourceId()))
                smartcardCertificates.put(((Long)entry.getKey()).toString(), bo);
            else
                softKeyCertificates.put(((Long)entry.getKey()).toString(), bo);
        }

        return new Pair<Map<String, Object>, Map<String,Object>>(softKeyCertificates, smartcardCertificates);
    }

    protected Map<String, Object> getUserStatus(Long userIdId, boolean issueRenew, RequestContext reqCtx, Connection con)
    throws SQLException, ServiceException
    {
        final UserStatusService userStatusService = new UserStatusService(reqCtx, getRequestContext());
        final UserStatus userStatus = userStatusService.findByUserId(con, userIdId);

        // issueRenew is only handed to toUserStatusMap for the current status; the shadow's map is
        // always built with false.
        Map<String, Object> status = toUserStatusMap(userStatus, reqCtx, con, issueRenew);

        // The pending shadow status is added under 'shadow' only when checkSecSignIds reports a
        // confirmation rule for the user status methods.
        if (checkSecSignIds(ApiMethodNames.userStatusMethods, reqCtx, con))
        {
            final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(reqCtx, getRequestContext());
            final UserStatusShadow userStatusShadow = userStatusShadowDao.getShadowByUserIdAndOrgId(userIdId, getOrgId(), con);
            if(userStatusShadow != null)
                status.put("shadow", toUserStatusMap(userStatusShadow, reqCtx, con, false));
        }

        return status;
    }
    
    protected void updateUserGroups(Long userId, RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        // parse the request
        GroupMembershipTO update = buildUserGroupUpdate(userId, getParameters());

        // Rights are checked after parsing and before anything is written.
        checkUserGroupRights(update);

        Logger.logInfo("Update user role for user  '" + userId + "'.");

        applyUserGroups(update, reqCtx, con);
    }

    protected void checkUserGroupRights(GroupMembershipTO update)
    throws RestException, ServiceException, SQLException
    {
        final List<String> groupNameList = update.getGroupIds();
        DataPermissionChecker permChecker = ServiceLocator.getInstance().getService(DataPermissionChecker.class);

        // Every listed group name and every listed group id must pass its own check; a single
        // refusal rejects the whole update with 403. Null lists count as empty.
        for(String groupName : CollectionUtils.nullToEmptyList(groupNameList))
        {
            if (!permChecker.canUpdateUserRole(groupName))
                throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update secsign id usergroups.", 403);
        }

        final List<Long> groupIdList = update.getGroupIdList();

        for(Long groupId : CollectionUtils.nullToEmptyList(groupIdList))
        {
            if (!permChecker.canUpdateUserRoleFor(groupId))
                throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update secsign id usergroups.", 403);
        }
    }
    
    protected void applyUserGroups(GroupMembershipTO update, RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        // Only an explicit TRUE adds roles; null and FALSE both pass false to updateUserRoles.
        final boolean addRole = Boolean.TRUE.equals(update.getAdd());

        // update user roles
        List<String> groupNames;
        try
        {
            groupNames = update.getGroupIds();
        }
        catch(Exception e)
        {
            Logger.logError("Cannot get usergroups of user with id '" + update.getParentId() + "'");
            throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
        }

        // Group names take precedence; ids are resolved to names, each in the session org, only
        // when no names were given.
        if(CollectionUtils.isEmptyCollection(groupNames))
        {
            final List<Long> groupIdList = update.getGroupIdList();

            if(!CollectionUtils.isEmptyCollection(groupIdList))
            {
                groupNames = new ArrayList<String>();
                final Long orgId = getOrgId();
                final UserGroupDao userGroupDao = new UserGroupDao(reqCtx, getRequestContext());

                for(Long groupId : groupIdList)
                {
                    final UserGroup userGroup = userGroupDao.getUserGroup(groupId, orgId, con);
                    groupNames.add(userGroup.getName());
                }
            }
        }
        final UserRoleUpdater groupAssignmentService = ServiceLocator.getInstance().getService(UserRoleUpdater.class);
        // If neither names nor ids were given, updateUserRoles receives whatever getGroupIds
        // returned for the user in parentId.
        groupAssignmentService.updateUserRoles(update.getParentId(), groupNames, addRole, false, getOrgId(), getRequestContext());
    }

    protected GroupMembershipTO buildUserGroupUpdate(Long userId, Map<String, Object> requestMap)
    {
        GroupMembershipTO update = BaseTransferObject.fillFromMap(requestMap, new GroupMembershipTO());
        // parentId is set after filling, so a parentId in the request map is replaced by the user
        // id from the path.
        update.setParentId(userId);
        return update;
    }

    protected void updateUserStatus(Long userIdId, UserStatus userStatus, RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        if (!hasDataRight("welroren.secsignid.rest.v1.User.updateUserStatus"))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update secsign id status.", 403);

        // 'status' must be an integer; a missing or non-numeric value throws
        // NumberFormatException. A missing justification becomes an empty comment.
        final int userStatusCode = Integer.parseInt(getRequestParam("status"));
        String comment = StringUtil.nullToEmpty(getRequestParam("justification"));
        Logger.logInfo("Update user status for user  '" + userIdId + "' to " + UserStatus.getUserStatusAsString(userStatusCode) + ".");
        // No SecSignID is passed, so applyUserStatus always takes its generic branch for requests
        // from this method.
        changeUserStatus(userIdId, null, userStatus, userStatusCode, comment, reqCtx, con);
    }

    /**
     * Turns a failed status change into a RestException: 400 for a missing user id, 404 for a user
     * id without status, 409 for an irrevocably locked one, 500 otherwise.
     */
    protected void checkStatusResult(final LockResult result) throws RestException
    {
        if (result.getStatusCode() == 0)
        {
            return;
        }
        // The nested conditions are tested in order: 105 gives 400, 2 gives 404, 3 gives 409, and
        // any other nonzero code, for example 7, gives 500.
        final int httpCode = result.getStatusCode() == 105 ? 400 : result.getStatusCode() == 2 ? 404 : result.getStatusCode() == 3 ? 409 : 500;
        throw new RestException("User status of secsign id cannot be updated: " + result.getStatusMsg(), httpCode);
    }

    /**
     * Update the user status of a user.
     * The four-eyes-principle is implemented.
     * 
     * @param secSignId the SecSignID instance is needed if user status is active or lock. Otherwise this parameter is not necessary and cen be null.
     * @param userStatus Here you can insert the existing user status of user. If this parameter is null, the user status will be loaded in this method.
     */
    protected void changeUserStatus(final Long userIdId, final SecSignID secSignId, UserStatus userStatus, final int userStatusCode, final String comment,
            final RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        final UserStatusService userStatusService = new UserStatusService(reqCtx, getRequestContext());

        // A null status is loaded from the service; the previous type id is read from it before
        // any change is made.
        if(userStatus == null)
            userStatus = userStatusService.findByUserId(con, userIdId);
        
        final int previousStatus = userStatus.getUserStatusTypeId().intValue();
        // Records whether the previous type was 6; applyUserStatus needs this for its extra step
        // when the new code is 1.
        final boolean wasEvenUnblocking = (previousStatus == 6);

        // The lowercased simple class name of the running resource picks the right set:
        // 'secsignid', 'pinaccount', or the User rights otherwise. For secsignid, codes 1 and 6
        // add the unblock right, 2 the block right and 3 the irrevocable lock right; in the other
        // two sets only 2 and 1 add the lock or unlock right.
        String sessionType = getSimpleClassName().toLowerCase();
        List<String> apiParamList = new ArrayList<String>();
        if(sessionType.equals("secsignid"))
        {
            apiParamList.add("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
            switch(userStatusCode)
            {
                case 1:
                case 6:
                    apiParamList.add("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID");
                    break;
                case 2:
                    apiParamList.add("welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
                    break;
                case 3:
                    apiParamList.add("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");
                    break;
                default:
                    break;
            }
        }
        else if(sessionType.equals("pinaccount"))
        {
            apiParamList.add("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus");
            if(userStatusCode == 2)
                apiParamList.add("welroren.secsignid.rest.v1.PINAccount.lockUser");
            else if(userStatusCode == 1)
                apiParamList.add("welroren.secsignid.rest.v1.PINAccount.unlockUser");
        }
        else
        {
            apiParamList.add("welroren.secsignid.rest.v1.User.updateUserStatus");
            if(userStatusCode == 2)
                apiParamList.add("welroren.secsignid.rest.v1.User.lockUser");
            else if(userStatusCode == 1)
                apiParamList.add("welroren.secsignid.rest.v1.User.unlockUser");
        }
        // Check if this command has to be confirmed by 2 administrators?
        final boolean requireCheck = checkSecSignIds(apiParamList.toArray(new String[0]), reqCtx, con);
        // The confirmation path needs both a rule for one of these rights and at least two active
        // SecSignIDs; with fewer active IDs the change is applied at once.
        final long nrOfActiveSecSignIds = countActiveSecSignIds(con);
        if(requireCheck && nrOfActiveSecSignIds >=2)
        {
            Logger.logSevere("Check user status change for secsign id and user four 4 eyes principle.");

            final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(reqCtx, getRequestContext());
            // store user status change unless the new status is 'not active' (0) or 5
            if((userStatusCode != 0) && (userStatusCode != 5))
            {
                Logger.logSevere("Store userstatus change from " + UserStatus.getUserStatusAsString(previousStatus) +
                        " to " + UserStatus.getUserStatusAsString(userStatusCode) +
                        " for user '" + userStatus.getUserIdId() + "' in shadow database table.");
                // The shadow is prepared from the current status before the existing shadow is
                // read.
                final UserStatusShadow userStatusShadow = userStatusShadowDao.createShadow(userStatus);

                // Check, if there is already an existing shadow entry with the same user status type ID
                final UserStatusShadow existingUserStatusShadow = userStatusShadowDao.getShadowByUserIdAndOrgId(userIdId, getOrgId(), con);
                final Long sessionUserIdId = getSessionUserId();
                // A pending shadow with the same target code turns this request into the
                // confirmation. Example: A requests code 2 and a shadow of type 2 is stored; when
                // B then requests 2, the shadows are deleted and the status is applied. If A
                // requests 2 again, the 403 below is raised.
                if ((existingUserStatusShadow != null) && (existingUserStatusShadow.getUserStatusTypeId().longValue() == userStatusCode))
                {
                    Logger.logSevere("New user status is '" + UserStatus.getUserStatusAsString(userStatusCode) + "' and is checked immediatly for 4 eyes principle.");
                    // Check, if the created userID is the same as modifying UserIdId
                    final Long creatorUserIdId = existingUserStatusShadow.getShadowCreatedBy();
                    if ((creatorUserIdId != null) && (creatorUserIdId.equals(sessionUserIdId)))
                    {
                        // Deny status change. Cause: 'Request does not comply with four eyes principle'
                        throw new RestException(translateWith("50011748"), 403);
                    }
                    // These actions happen immediately, since the shadow entry has the same userstatus id and
                    // its creator is different from the id of the modifying user
                    final long deleteCount = userStatusShadowDao.deleteShadowsByUserIdAndOrgId(userIdId, getOrgId(), con);
                    // The apply call that follows passes the shadow creator's id and the
                    // confirming user's id, and keeps wasEvenUnblocking.
                    Logger.logSevere("Deleted " + deleteCount + " entries in userstatus shadow table to update the status to '" + UserStatus.getUserStatusAsString(userStatusCode) + "'");

                    // now apply the user status
                    applyUserStatus(userIdId, secSignId, userStatus, userStatusCode, comment, creatorUserIdId, sessionUserIdId, wasEvenUnblocking, reqCtx, con);
                }
                else
                {
                    // For code 6 the status is applied at once and the shadow stores type 1, so
                    // the later confirming request must ask for code 1 to match it.
                    if(userStatusCode == 6)
                    {
                        // change user status immediatly to pin locked and wait for confirmation
                        userStatusShadow.setUserStatusTypeId(1L);

                        applyUserStatus(userIdId, secSignId, userStatus, 6, comment, sessionUserIdId, null, false, reqCtx, con);
                    }
                    else
                        userStatusShadow.setUserStatusTypeId((long) userStatusCode);

                    // The shadow records the comment, the requesting user, the session org, the
                    // UPDATE action and the current time.
                    userStatusShadow.setStatusDescription(comment);
                    userStatusShadow.setShadowCreatedBy(sessionUserIdId);
                    userStatusShadow.setShadowOrgId(getOrgId());
                    userStatusShadow.setShadowActionType(ActionType.UPDATE);
                    userStatusShadow.setShadowDateCreated(new Date());

                    try
                    {
                        // An integrity violation on saving becomes 409, meaning another pending
                        // change must be confirmed first; any other DatabaseException becomes a
                        // server error.
                        userStatusShadowDao.saveShadow(userStatusShadow, con);
                    }
                    catch(DatabaseException dx)
                    {
                        throw serverErrorWithCause("Cannot store user status of user '" + userStatus.getUserIdId() + "' in shadow table", dx);
                    }
                    catch(SQLIntegrityConstraintViolationException sce)
                    {
                        throw new RestException("Cannot update user status of user '" + userStatus.getUserIdId() + "'" + 
                                " because another update needs to be confirmed first", 409, sce);
                    }
                }
            }
            else
            {
                Logger.logSevere("New user status is '" + UserStatus.getUserStatusAsString(userStatusCode) + "' and does not use 4 eyes principle");
                // Codes 0 and 5 bypass the shadow: pending shadows are deleted and the change is
                // applied with the id of the session's user id object as actor.
                final long deleteCount = userStatusShadowDao.deleteShadowsByUserIdAndOrgId(userIdId, getOrgId(), con);
                Logger.logSevere("Deleted " + deleteCount + " entries in userstatus shadow table to update the status to '" + UserStatus.getUserStatusAsString(userStatusCode) + "'");
                applyUserStatus(userIdId, secSignId, userStatus, userStatusCode, comment, serverSession.getUserIdObject().getId(), null, false, reqCtx, con);

            }
        }
        else
        {
            // change user status immediatly
            final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(reqCtx, getRequestContext());

            // Remove any existing shadow entries of the user.
            final long deleteCount = userStatusShadowDao.deleteShadowsByUserIdAndOrgId(userIdId, getOrgId(), con);
            // Pending shadows are deleted before the comparison below, so an unchanged status
            // still clears them.
            Logger.logSevere("Deleted " + deleteCount + " entries in userstatus shadow table to update the status to '" + UserStatus.getUserStatusAsString(userStatusCode) + "'");

            // The shadow entries are removed even if old and new status are the same.
            if(previousStatus == userStatusCode)
                return;

            // On this path the session user id is the actor and no second id is passed.
            applyUserStatus(userIdId, secSignId, userStatus, userStatusCode, comment, getSessionUserId(), null, wasEvenUnblocking, reqCtx, con);
        }
    }

    /**
     * Writes a status change, using the SecSignID service for codes 2, 1 and 3 when a SecSignID is
     * given and the user status service otherwise, then runs the follow-up step for an unblock
     * from 6 to 1.
     */
    protected void applyUserStatus(final Long userIdId, final SecSignID secSignId, final UserStatus userStatus, final int userStatusCode, final String comment,
            final Long sessionUserIdId, final Long orgIdId, final boolean wasEvenUnblocking, final RequestContext reqCtx, Connection con)
    throws RestException, SQLException
    {
        // Returns when the stored type already equals the target, so a repeated request changes
        // nothing and the follow-up step at the end is skipped as well.
        if(userStatus.getUserStatusTypeId().intValue() == userStatusCode)
            return;

        // In each of the three SecSignID branches an EmailPatternException becomes status 400 with
        // its message.
        if((secSignId != null) && (userStatusCode == 2))
        {
            try
            {
                getSecSignIdService().lockSecSignId(secSignId, sessionUserIdId, orgIdId, null, comment, con);
            }
            catch(EmailPatternException emailEx)
            {
                throw new RestException("Cannot lock secsign id: " + emailEx.getMessage(), 400, emailEx);
            }
        }
        else if((secSignId != null) && (userStatusCode == 1))
        {
            try
            {
                getSecSignIdService().unlockSecSignId(secSignId, sessionUserIdId, orgIdId, null, comment, con);
            }
            catch(EmailPatternException emailEx)
            {
                throw new RestException("Cannot set secsign id active: " + emailEx.getMessage(), 400, emailEx);
            }
        }
        else if((secSignId != null) && (userStatusCode == 3))
        {
            try
            {
                // The irrevocable lock also receives the client address and the request's user
                // agent, held in a variable named locale.
                final InetAddress originIpAddress = getClientAddress();
                String locale = getRequest().getUserAgent();
                getSecSignIdService().lockIrrevocably(secSignId, comment, sessionUserIdId, orgIdId, null, originIpAddress, locale, con);
            }
            catch(EmailPatternException emailEx)
            {
                throw new RestException("Cannot lock irrecoverably secsign id: " + emailEx.getMessage(), 400, emailEx);
            }
        }
        else
        {
            final UserStatusService userStatusService = new UserStatusService(reqCtx, getRequestContext());
            // Code 0 is written directly with applyStatus. Every other code goes through
            // changeStatus, whose result checkStatusResult validates.
            if (userStatusCode == 0)
            {
                try
                {
                    userStatusService.applyStatus(con, userStatus, 0L, comment, sessionUserIdId, orgIdId);
                }
                catch(Exception e)
                {
                    Logger.logError("Cannot reset user status to 'not active'");
                    throw new RestException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
                }
            }
            else
            {
                // Every code except 0 builds a lock request with the user, target code, comment,
                // actor and the orgIdId argument.
                final SecSignIdLockRequest request = new SecSignIdLockRequest();
                request.setUserIdId(userIdId.longValue());
                request.setStatusTypeId(userStatusCode);
                request.setReason(comment);
                request.setCreatedBy(sessionUserIdId);
                request.setOrgId(orgIdId);

                try
                {
                    // The separate RestException catch keeps the code from checkStatusResult, for
                    // example 404, from being rewrapped as 500 by the generic catch below.
                    checkStatusResult(userStatusService.changeStatus(request, con));
                }
                catch(RestException re)
                {
                    throw re;
                }
                catch(Exception e)
                {
                    throw new RestException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
                }
            }
        }

        // unlock internal user and export data to BBS 
        if (wasEvenUnblocking && (secSignId != null) && (userStatusCode == 1))
        {
            // Runs only when a SecSignID moves from 6 to 1. Its ext person data of type 17, the
            // type registered as extemployeeno in extPersonTypes, is looked up by user name and
            // org.
            final PasswordService passwordService = new PasswordService(reqCtx, getRequestContext());
            // check if user is an intern user
            ExtPersonData extPerData = null;
            try
            {
                final Long myOrgId = secSignId.getOrgId();
                extPerData = passwordService.getExtPersonDataForSecSignId(secSignId.getUserName(), myOrgId, 17L, con);
            }
            catch(DatabaseException e)
            {
                String msg = "Could not get ext person data of type 'External Employee Number' to check if user is 'intern' user";
                Logger.logStackTraceWithMessage(e, msg);
                throw serverErrorWithCause(msg, e);
            }
            // A non-empty value marks an internal user and skips the export; otherwise the data is
            // exported only when a BBS system name is configured.
            final boolean internalUser = (extPerData != null) && !StringUtil.isNullOrEmpty(extPerData.getContent());
            if(!internalUser)
            {
                // there is no external employee no. so check if BBS is configured
                final String bbsSystem = reqCtx.getServerConfig().getBbsSystemName();
                Logger.logSevere("User data shall be exported to BBS system '" + bbsSystem + "' to " + 
                        "activate user '" + secSignId + "'.");
                if(bbsSystem != null)
                {
                    try
                    {
                        getSecSignIdService().exportToBbs(secSignId, sessionUserIdId, orgIdId, true, true, con);
                    }
                    catch(ServiceException se)
                    {
                        // Service error codes 4700 and 4701 become status 400 with the service
                        // message; other service errors and any other exception become a server
                        // error.
                        if ((se.getErrorCode() == 4700) ||
                                (se.getErrorCode() == 4701))
                        {
                            throw new RestException(se.getMessage(), 400, se);
                        }
                        else
                            throw serverErrorWithCause("Could not export data to BBS", se);
                    }
                    catch(Exception e)
                    {
                        throw serverErrorWithCause("Could not export data to BBS", e);
                    }
                }
            }
        }
    }

    /**
     * Store the user person data (i.e. firstname, lastname and email address) or the contact data.
     */
    protected void updateUserPersonData(final Long userIdId, final boolean contact, final RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        // The 'classname' parameter selects the right: the SecSignId one for 'secsignid' in any
        // case, the User one otherwise.
        final String secSignIdName = getRequestParam("classname");
        String apiMethod = "welroren.secsignid.rest.v1.User.updateUserPersonData";
        if("secsignid".equalsIgnoreCase(secSignIdName))
            apiMethod = "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData";
        if (!hasDataRight(apiMethod))
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update person or contact data.", 403);

        storePersonAndContactData(userIdId, contact, reqCtx, con);
    }
    

    private final void storePersonAndContactData(final Long userIdId, final boolean contact,
            final RequestContext reqCtx, Connection con)
    throws RestException, SQLException, ServiceException
    {
        // The user is loaded with details and checked before its person id is compared.
        final UserId userId = loadUserId(userIdId, true, reqCtx, con);
        checkUserId(userId);

        final String personIdText = getRequestParam("personid");
        // 'personid' must be numeric and must equal the user's person id, or the request fails
        // with 400; the person is loaded before that comparison.
        final Long personId = Long.valueOf(personIdText);
        final PersonMapper personDao = new PersonMapper(reqCtx, getRequestContext());
        final Person person = personDao.getPersonWithDetails(con, personId, false);
        // Check if person belongs to user
        if(!userId.getPersonId().equals(personId))
            throw new RestException("Person data does not belong to user", 400);

        // Decided once for both branches: with a confirmation rule on the person data methods, the
        // change is written to a shadow table instead of the live row.
        final boolean addShadow = checkSecSignIds(ApiMethodNames.userPersonDataMethods, reqCtx, con);
        // The flag is true for the 'person' subresource; then the person fields are set, otherwise
        // a contact record is written.
        if (contact)
        {
            person.setFirstName(getRequestParam("firstname"));
            person.setLastName(getRequestParam("lastname"));
            person.setEmail(getRequestParam("email"));
            person.setNationality(getRequestParam("nationality"));
            person.setBirthFamilyName(getRequestParam("birthfamilyname"));
            String birthDate = getRequestParam("birthdate");

            // An empty or missing birth date leaves the stored date as it is; an unparsable one
            // raises a RestException.
            if (birthDate != null && !birthDate.isEmpty())
            {
                try
                {
                    person.setBirthDate(parseBirthDate(birthDate));
                }
                catch (ParseException e)
                {
                    throw new RestException("Cannot update person entry. The specified date '" + birthDate +
                            "' is not valid.", e);
                }
            }
            if(addShadow)
            {
                final PersonShadowDao personShadowDao = new PersonShadowDao(reqCtx, getRequestContext());
                // The shadow copies the edited person, so the live row keeps its old values until
                // the change is confirmed.
                final PersonShadow personShadow = personShadowDao.createShadow(person);
                personShadow.setShadowOrgId(getOrgId());
                personShadow.setShadowCreatedBy(getSessionUserId());
                personShadow.setShadowActionType(ActionType.UPDATE);
                personShadow.setShadowDateCreated(new Date());

                try
                {
                    personShadowDao.saveShadow(personShadow, con);
                }
                catch(DatabaseException dx)
                {
                    throw serverErrorWithCause("Cannot store user person data of user '" + userIdId + "' in " +
                            "shadow table", dx);
                }
                catch(SQLIntegrityConstraintViolationException sce)
                {
                    throw new RestException("Cannot update user person data of user '" + userIdId + "'" +
                            " because another update needs to be confirmed first", 409, sce);
                }
            }
            else
            {
                try
                {
                    personDao.update(person, con);
                }
                catch(DatabaseException e)
                {
                    throw new RestException("Could not update person entry of user " +
                            userIdId + ": " + e.getMessage(), e);
                }
            }
        }
        else
        {
            Long contactId = null;
            try
            {
                // A missing or non-numeric 'contactid' is only logged, and the null id that
                // remains means a new contact is created.
                contactId = Long.valueOf(getRequestParam("contactid"));
            }
            catch(Exception e)
            {
                Logger.logStackTrace(e);
            }

            final ContactDao contactDao = new ContactDao(reqCtx, getRequestContext());
            Contact contactData = null;
            Contact newContact = null;
            if(contactId != null)
            {
                // An existing contact must belong to the same person; otherwise a RestException is
                // raised before any field is set.
                contactData = contactDao.findById(contactId, con);
                // Check, if adressData belongs to user.
                if(!contactData.getPersonId().equals(personId))
                    throw new RestException("Contact data does not belong to users person data");
            }
            else
            {
                // For a new contact two objects are built: contactData receives all fields, while
                // newContact gets only the person id and contact type and is the one inserted on
                // the shadow path.
                contactData = new Contact();
                newContact = new Contact();
                try
                {
                    final Long pId = Long.valueOf(getRequestParam("personid"));
                    contactData.setPersonId(pId);
                    newContact.setPersonId(pId);
                }
                catch(Exception e)
                {
                    throw serverErrorWithCause("Cannot store user contact data of user '" + userIdId + "' because no person id exists", e);
                }
                Long contactTypeId = null;
                try
                {
                    contactTypeId = Long.valueOf(getRequestParam("contacttype"));
                }
                catch(Exception e)
                {
                    Logger.logStackTrace(e);
                    // A missing or non-numeric 'contacttype' falls back to ContactType.typeIdOne.
                    contactTypeId = ContactType.typeIdOne;
                }
                contactData.setContactTypeId(contactTypeId);
                newContact.setContactTypeId(contactTypeId);
            }
            contactData.setCo(getRequestParam("co"));
            contactData.setAddress1(getRequestParam("address1"));
            contactData.setAddress2(getRequestParam("address2"));
            contactData.setTelNr(getRequestParam("telephone"));
            contactData.setZipCode(getRequestParam("zip"));
            contactData.setCity(getRequestParam("city"));

            // Get country id by country name.
            String countryName = getRequestParam("country");

            final CountryDao countryDao = new CountryDao(reqCtx, getRequestContext());
            Long countryId = countryDao.getCountryId(countryName, con);
            // An unknown country name leaves an existing contact's country as it is and gives a
            // new contact the default country id 276.
            if(countryId != null)
                contactData.setCountryId(countryId);
            else
            {
                // Set a default country for a new contact.
                if(contactId == null)
                    contactData.setCountryId(Long.valueOf(276L));
            }

            if(addShadow)
            {
                // On the shadow path a new contact is first inserted with only its person and
                // type, so the shadow can reference its generated id; the address fields then live
                // only in the shadow until confirmed.
                if(contactId == null)
                {
                    try
                    {
                        contactDao.insert(newContact, con);
                        contactData.setId(newContact.getId());
                    }
                    catch(DatabaseException ex)
                    {
                        throw serverErrorWithCause("Cannot store user contact of user '" + userIdId + "'", ex);
                    }
                }

                final ContactShadowDao contactShadowDao = new ContactShadowDao(reqCtx, getRequestContext());
                final ContactShadow contactShadow = contactShadowDao.createShadow(contactData);
                contactShadow.setContactId(contactData.getId());
                contactShadow.setPersonId(contactData.getPersonId());
                contactShadow.setOrgId2(getOrgId());
                contactShadow.setCreatedBy(getSessionUserId());
                contactShadow.setDateCreated(new Date());
                contactShadow.setActionType(ActionType.UPDATE);

                try
                {
                    contactShadowDao.saveShadow(contactShadow, con);
                }
                catch(DatabaseException dx)
                {
                    throw serverErrorWithCause("Cannot store user contact data of user '" + userIdId + "' in shadow table", dx);
                }
                catch(SQLIntegrityConstraintViolationException sce)
                {
                    throw new RestException("Cannot update user person data of user " + 
                            "because another update needs to be confirmed first", 409, sce);
                }
            }
            else if(contactId == null)
            {
                // Create a new contact item.
                try
                {
                    contactDao.insert(contactData, con);
                }
                catch(DatabaseException ex)
                {
                    throw serverErrorWithCause("Cannot store user contact of user '" + userIdId + "'", ex);
                }
            }
            else
            {
                // Update an existing contact item.
                final List<String> changedList = ContactDao.getChangedAttributes(contactData);
                // If nothing changed, no attribute selection is set before the update.
                if(!changedList.isEmpty())
                {
                    // When the attribute list is not empty, only the changed attributes are
                    // selected for the update.
                    final String[] changedAttributes = changedList.toArray(new String[0]);
                    contactData.setSelectedAttributes(changedAttributes);
                }

                try
                {
                    contactDao.update(contactData, con);
                }
                catch(DatabaseException ex)
                {
                    throw serverErrorWithCause("Could not update contact of user '" + userIdId + "'", ex);
                }
            }
        }
    }

    @Override
    public StringBuilder getEmptyHtml()
    {
        // A path segment means a single user's details are shown; otherwise the list is rendered.
        if (hasUrlParams())
            return renderUserDetails();
        return renderUserList();
    }

    @Override
    protected String[] getInfoParamNames()
    {
        return subResourceNames;
    }

    /**
     * Every HTTP method is allowed for this resource.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }


    //    HTML rendering

    protected StringBuilder renderUserList()
    {
        // The list header comes from the shared renderUserList pattern for 'user'; items and the
        // list end are appended to it.
        StringBuilder sb = renderUserList("user");

        // Reads the 'userids' map placed by getUserList; a missing map fails with the given
        // message.
        Map<String, Object> userIdMap = (Map<String, Object>)result.get("userids");
        Objects.requireNonNull(userIdMap, "The userId map is missing in the result set. Cannot render the user list.");

        final StringBuilder itemPattern = getPattern("pattern/pattern_user_listitem.html");

        for(final Map.Entry<String, Object> entry : userIdMap.entrySet())
        {
            final String userIdId = entry.getKey();
            final Map<String, Object> userData = (Map<String, Object>)entry.getValue();
            final Map<String, Object> personMap = (Map<String, Object>)userData.get("person");
            final Map<String, Object> status = (Map<String, Object>)userData.get("status");

            // Each item merges the person fields and the status fields into one placeholder map;
            // the details link and the item REST link both use the resource path plus the user id.
            Map<String, String> map = toStringMap(personMap);
            mergeStringMap(map, status);
            // The shadow flag is true when getUserStatus attached a pending status shadow.
            map.put("%shadowuserstatus%", Boolean.toString(status.get("shadow") != null));
            map.put("%useridid%", userIdId);
            map.put("%details_url%", getPackagePath() + "/" + userIdId);
            map.put("%itemresturl%", getPackagePath() + "/" + userIdId);

            StringBuilder buffer = new StringBuilder(itemPattern);
            StringUtil.replacePatterns(buffer, map);

            sb.append(buffer);
        }

        sb.append(getPattern("pattern/pattern_listview_end.html"));

        Map<String, String> map = toStringMap(null);
        map.put("%listpattern%", getSimpleClassName().toLowerCase());
        fillListParams(map, result);

        // The list placeholders, including %listpattern% from the lowercased class name, are
        // replaced over the whole list after all items are appended.
        StringUtil.replacePatternsFlagged(sb, map, true);

        return sb;
    }

    protected StringBuilder renderUserDetails()
    {
        Map<String, String> mapString = toStringMap(null);
        mapString.put("%extcassystem%", RequestContext.current().getServerConfig().getExternalCasSystem());
        // The internal-user flag is always false on this page.
        mapString.put("%internuser%", String.valueOf(false));

        StringBuilder sb = getPattern("pattern/pattern_user_details.html");

        if (!result.isEmpty())
        {
            // A details result has one entry keyed by the user id and is unwrapped to that user's
            // map; with several entries the whole result is used as it is.
            Map<String, Object> map;

            // show details for a particular UserID
            if (result.size() == 1)
            {
                // if we have only one id, unwrap it
                map = (Map<String, Object>)CollectionUtils.firstElement(result.values());
            }
            else {
                // else use the complete map to directly show multiple ids
                map = result;
            }

            // Placeholders are filled from the user map first and then from its person map.
            StringUtil.replacePatterns(sb, toStringMap(map));

            StringUtil.replacePatterns(sb, toStringMap((Map<String, Object>)map.get("person")));

            // person details and contact data
            Map<String, Object> personMap = (Map<String, Object>)map.get("person"); 
            StringBuilder personJsb = renderPersonItems(personMap, false, null);

            Map<String, Object> groups = (Map<String, Object>)map.get("groups");
            StringBuilder groupsItem = HtmlPage.renderGroups(this, groups);

            // attach external ids
            Map<String, Object> extPersonData = (Map<String, Object>)map.get("extdata");
            final Map<String, Object> extPersonGuidMap = (Map<String, Object>)map.get("extguidmap");
            StringBuilder extJsb = getPattern("pattern/pattern_details_externguid_item.html");
            // External IDs fill the placeholders named by the extPersonTypes keys; the GUID text
            // fills only the extguids placeholder.
            StringUtil.replacePatterns(extJsb, toStringMapWithKeys(extPersonData, extPersonTypes.keySet().toArray(new String[0])));
            StringUtil.replacePatternsFlagged(extJsb, toStringMapWithKeys(extPersonGuidMap, new String[] { "extguids" }), false);

            // status
            StringBuilder statusJsb = renderStatusItem((Map<String, Object>)map.get("status"));

            Map<String, Object> softkeycertMap = (Map<String, Object>)map.get("softkeycertificates");
            Map<String, Object> smartcardcertMap = (Map<String, Object>)map.get("smartcardcertificates");
            StringBuilder certificateJsb = HtmlPage.renderCertificates(this, softkeycertMap, smartcardcertMap);

            mapString.put("%personitem%", personJsb.toString());
            mapString.put("%certificatesitem%", certificateJsb.toString());
            mapString.put("%extuseritem%", extJsb.toString());
            mapString.put("%statusitem%", statusJsb.toString());
            mapString.put("%groupsitem%", groupsItem.toString());
            StringUtil.replacePatternsFlagged(sb, mapString, false);
        }
        else
        {
            // With an empty result the item placeholders are cleared so the page has no leftover
            // markers.
            mapString.put("%personitem%", "");
            mapString.put("%extuseritem%", "");
            mapString.put("%statusitem%", "");
            mapString.put("%groupsitem%", "");
            StringUtil.replacePatternsFlagged(sb, mapString, false);
        }

        return sb;
    }

    protected StringBuilder renderPersonItems(Map<String, Object> person, boolean contactOnly, Long contactTypeId)
    {
        StringBuilder jsb;
        // The person item is rendered only outside contact-only mode and only for a non-null
        // person.
        if (!contactOnly && (person != null))
        {
            jsb = getPattern("pattern/pattern_details_person_item.html");
            Map<String, String> personMap = toStringMap(person);
            personMap.put("%shadowperson%", Boolean.toString(person.get("shadow") != null));
            StringUtil.replacePatterns(jsb, personMap);
        }
        else
            jsb = new StringBuilder();
        // Records whether any contact was rendered, which decides on the blank item below.
        boolean success = false;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> contacts = person != null ? (List<Map<String, Object>>)person.get("contact") : null;
        if(contacts != null)
        {
            for(Map<String, Object> contact : contacts)
            {
                boolean render = false;
                // With a contact type only contacts whose 'contacttype' equals it are rendered;
                // without one every contact is rendered.
                if(contactTypeId != null)
                {
                    if(contactTypeId.equals(contact.get("contacttype")))
                    {
                        render = true;
                        success = true;
                    }
                }
                else
                {
                    render = true;
                    success = true;
                }
                if(render)
                {
                    StringBuilder contactJsb = getPattern("pattern/pattern_details_contact_item.html");
                    Map<String, String> map = toStringMap(contact);
                    map.put("%shadowcontact%", Boolean.toString(contact.get("shadow") != null));
                    // person is never null here, because the contact list is read only from a
                    // non-null person.
                    map.put("%useridid%", String.valueOf(person.get("useridid")));
                    StringUtil.replacePatterns(contactJsb, map);
                    jsb.append(contactJsb);
                }
            }
        }
        // In contact-only mode with no rendered contact a blank contact item is added, carrying
        // the requested contact type and, when a person is given, its user and person ids.
        if((!success) && contactOnly)
        {
            StringBuilder contactJsb = getPattern("pattern/pattern_details_contact_item.html");

            Map<String, Object> noContact = new HashMap<String, Object>();
            noContact.put("id", null);
            noContact.put("contactid", null);
            noContact.put("co", null);
            noContact.put("address1", null);
            noContact.put("address2", null);
            noContact.put("city", null);
            noContact.put("zip", null);
            noContact.put("state", null);
            noContact.put("country", null);
            noContact.put("telephone", null);
            noContact.put("personid", null);
            noContact.put("countryid", null);
            noContact.put("parentid", null);
            noContact.put("contacttype", contactTypeId);
            if(person != null)
            {
                noContact.put("useridid", person.get("useridid"));
                noContact.put("personid", person.get("id"));
            }
            StringUtil.replacePatterns(contactJsb, toStringMap(noContact));
            jsb.append(contactJsb);
        }
        return jsb;
    }

    protected StringBuilder renderStatusItem(Map<String, Object> statusMap)
    {
        StringBuilder jsb = getPattern("pattern/pattern_details_status_item.html");
        Map<String, String> personMap = toStringMap(statusMap);
        // The shadow flag is false for a null status map.
        personMap.put("%shadowuserstatus%", Boolean.toString(statusMap != null && statusMap.get("shadow") != null));
        StringUtil.replacePatterns(jsb, personMap);

        // The bracketed segment is removed when there is no status, no status type, or status type
        // 3, the code that maps to the irrevocable lock right.
        if (statusMap == null || statusMap.get("statustypeid") == null || ((Long)statusMap.get("statustypeid")).intValue() == 3)
            StringUtil.removeBracketedSegment(jsb, "%user-not-irrecoverably-locked%");

        return jsb;
    }
}

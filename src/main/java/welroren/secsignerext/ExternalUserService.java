/*
 * Maps an external user's e-mail address to a per-org ExternalUser row found by the address hash,
 * creating or refreshing that row and, on demand, a UserId linked to it. resolveUserId runs
 * findOrCreateExternalUser, and then createUserId and linkUserIdToExternalUser only when the row
 * has no UserId yet. getUserIdForExternalUser only reads. Rows are stored either anonymized, with
 * org, hash and dates only, or named, with the lowercased address and personal fields; the org's
 * anonymize flag or the caller decides which. Lookups allow zero or one row per org and hash.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Externe User (gültiges Format einer E-Mail-Adresse). Die USERID für den externen User wird erst erzeugt,
 * wenn es notwendig ist.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ExternalUserService
{
  @Injected
  private UserIdRepository userIdDao;
  
  @Injected
  private ExternalUserDao externalUserDao;

  @Injected
  private WorkflowConfigService orgConfigService;
  
  /**
   * Handed to the user status insert in createUserId.
   */
  @Injected
  private Connection connection;

  /**
   * Suche zu einem E-Mail Address einen external user. Sollte dieser nicht vorhanden sein wird der Eintrag
   * angeleget. Zurückgegeben wird die USERID des externen Users
   */
  public TargetIdTO resolveUserId(@NotNull String externalUsername, @NotNull Long orgId) throws RestException
  {
    // Every failure, including the checked DAO and service exceptions, is wrapped into a single
    // RestException.
    try
    {
      ExternalUser externalUser = findOrCreateExternalUser(externalUsername, orgId);
      
      TargetIdTO result = new TargetIdTO();
      
      // A row returned by the upsert always lands here, because neither its insert nor its update
      // path sets userIdId on the returned object. The new UserId is then linked by org and hash
      // rather than by row id.
      if (externalUser.getUserIdId() == null)
      {
        UserId userId = createUserId(orgId);
        result.setTargetId(userId.getId());
        linkUserIdToExternalUser(externalUser.getEmailAddressSha256(), orgId, userId.getId());
      }
      else
      {
        result.setTargetId(externalUser.getUserIdId());
      }
      
      return result;
    }
    catch (Exception e)
    {
      throw new RestException("Error while creating external user", e);
    }
  }

  /**
   * Suche zu einem E-Mail Address einen external user. Sollte dieser nicht vorhanden sein wird der Eintrag angeleget. 
   */
  public ExternalUser findOrCreateExternalUser(@NotNull String externalUsername, @NotNull Long orgId) throws ServiceException
  {
    // The lookup comes first. Only a miss reads the org config, which decides between anonymized
    // and named storage, with all personal fields passed as null.
    ExternalUser externalUser = this.findExternalUser(externalUsername, orgId);
    if (externalUser != null)
    {
      return externalUser;
    }
    
    WorkflowConf orgConf = orgConfigService.getConfig(orgId);
    return upsertExternalUser(externalUsername, orgConf.isAnonymizeExternalUsers(), orgId);
  }

  /**
   * Suche zu einem E-Mail Address einen external user, ohne diesen anzulegen.
   */
  public ExternalUser findExternalUser(@NotNull String externalUsername, @NotNull Long orgId) throws ServiceException
  {
    // Null arguments fail here with NullPointerException, while findExternalUserByHash reports the
    // same conditions as ServiceException.
    Objects.requireNonNull(externalUsername, "Cannot get external user. External username is null.");
    Objects.requireNonNull(orgId, "Cannot get external user. OrgId is null.");
    String emailAddressSha256 = ExternalUserDao2.hashUsername(externalUsername);
    return this.findExternalUserByHash(emailAddressSha256, orgId);
  }
  
  /**
   * Suche zu einem E-Mail Address SHA-256 einen external user.
   */
  private ExternalUser findExternalUserByHash(String emailAddressSha256, Long orgId) throws ServiceException
  {
    // Checked again here because the upsert paths call this method directly with a hash they
    // computed themselves.
    if (StringUtil.isNullOrEmpty(emailAddressSha256))
    {
      throw new ServiceException("Cannot get external user. External username hash is null.");
    }
    
    if (orgId == null)
    {
      throw new ServiceException("Cannot get external user. OrgId is null.");
    }
    
    ExternalUser externalUser = new ExternalUser();
    externalUser.setOrgId(orgId);
    externalUser.setEmailAddressSha256(emailAddressSha256);
    List<ExternalUser> externalUsers = null;
    try
    {
      // The probe passed to the DAO carries only the org id and the hash.
      externalUsers = externalUserDao.findMatching(externalUser);
    }
    catch (DaoException e)
    {
      throw new ServiceException("Error while getting external user " + externalUser, e);
    }
    
    // Should be exactly one entry.
    if (externalUsers.isEmpty())
    {
      // No row is not an error: callers read null as "create it" or "no user id".
      return null;
    }
    else if (externalUsers.size() > 1)
    {
      // Two or more rows for the same org and hash, for example 2, abort with "Found 2 entries
      // ..." and no row is picked.
      throw new ServiceException("Found " + externalUsers.size() + " entries in ExternalUser for irg with ID '" + orgId + "' and hash " + emailAddressSha256 + ". Must be exactly 1.");
    }
    else
    {
      return externalUsers.get(0);
    }
  }
  
  /**
   * Upsert without personal data: mobile number, title, names and language are all null. On the
   * named path, an existing row therefore has those fields cleared.
   */
  public ExternalUser upsertExternalUser(String emailAddress, boolean anonymized, Long orgId) throws ServiceException
  {
    return saveExternalUser(emailAddress, null, null, null, null, null, anonymized, orgId);
  }
  
  /**
   * Suche zu einem E-Mail Address einen external user. Die USERID des externen Users wird nicht notwendigerweise erzeugt.
   * 
   * @throws ServiceException 
   */
  public ExternalUser saveExternalUser(String emailAddress, String mobilePhoneNumber, String title, String firstName, String lastName, String userLanguage, boolean anonymized, Long orgId) throws ServiceException
  {
    ExternalUser externalUser;
    
    // The anonymized flag alone chooses the path; in anonymized mode the personal arguments are
    // ignored.
    if (anonymized)
    {
      externalUser = upsertAnonymizedUser(emailAddress, orgId);
    }
    else
    {
      externalUser = upsertNamedExternalUser(emailAddress, mobilePhoneNumber, title, firstName, lastName, userLanguage, orgId);
    }
    
    return externalUser;
  }
  
  /**
   * Anonymized upsert keyed by the address hash. A miss inserts org, hash and both dates set to
   * the same instant. A hit only refreshes dateUsed and lists ANONYMIZED_ATTRIBUTES as the
   * attributes to write as null.
   */
  private ExternalUser upsertAnonymizedUser(String emailAddress, Long orgId) throws ServiceException
  {
    if (StringUtil.isNullOrEmpty(emailAddress))
    {
      throw new ServiceException("Cannot insert or update external user anonymized. External username is null.");
    }
    
    if (orgId == null)
    {
      throw new ServiceException("Cannot insert or update external user anonymized. OrgId is null.");
    }
    
    Date now = new Date();
    String emailAddressSha256 = ExternalUserDao2.hashUsername(emailAddress);
    
    ExternalUser externalUser = findExternalUserByHash(emailAddressSha256, orgId);
    if (externalUser == null) // Entry does not exist yet, so create new one
    {
      ExternalUser externalUserToSave = new ExternalUser();
      externalUserToSave.setOrgId(orgId);
      externalUserToSave.setEmailAddressSha256(emailAddressSha256);
      externalUserToSave.setDateCreated(now);
      externalUserToSave.setDateUsed(now);
      try
      {
        externalUserDao.save(externalUserToSave);
        return externalUserToSave;
      }
      catch (DaoException e)
      {
        throw new ServiceException("Cannot insert new external user with hash '" + emailAddressSha256 + "': " + e.getMessage(), e);
      }
    }
    else // There is an entry in ExternalUser, so update existing entry
    {
      ExternalUser whereToUpdate = new ExternalUser();
      whereToUpdate.setId(externalUser.getId());
      
      ExternalUser valuesToUpdate = new ExternalUser();
      valuesToUpdate.setDateUsed(now);
      valuesToUpdate.setUpdateNullAttributes(ExternalUserDao2.ANONYMIZED_ATTRIBUTES);
      try
      {
        externalUserDao.updateMatching(whereToUpdate, valuesToUpdate);
      }
      catch (DaoException e)
      {
        throw new ServiceException("Cannot update new external user with hash '" + emailAddressSha256 + "': " + e.getMessage(), e);
      }
      
      // The returned object holds the update values plus the row id, not a reloaded row, so orgId,
      // hash and userIdId are unset on it.
      valuesToUpdate.setId(externalUser.getId());
      return valuesToUpdate;
    }    
  }
  
  /**
   * Named upsert: the stored address is lowercased, while the hash is taken from the address as
   * passed.
   */
  private ExternalUser upsertNamedExternalUser(String emailAddress, String mobilePhoneNumber, String title, String firstName, String lastName, String userLanguage, Long orgId) throws ServiceException
  {
    if (StringUtil.isNullOrEmpty(emailAddress))
    {
      throw new ServiceException("Cannot insert or update external user. External username is null.");
    }
    
    if (orgId == null)
    {
      throw new ServiceException("Cannot insert or update external user. OrgId is null.");
    }
    
    Date now = new Date();
    String emailAddressUpdated = emailAddress.toLowerCase(); // Ein ggf. schon vorhandener Eintrag wird geupdatet. Das ist nicht schlimm.
    String emailAddressSha256 = ExternalUserDao2.hashUsername(emailAddress);
    ExternalUser externalUser = findExternalUserByHash(emailAddressSha256, orgId);
    
    if (externalUser == null) // Entry does not exist yet, so create new one
    {
      ExternalUser externalUserToSave = new ExternalUser();
      externalUserToSave.setOrgId(orgId);
      externalUserToSave.setEmailAddress(emailAddressUpdated);
      externalUserToSave.setEmailAddressSha256(emailAddressSha256);
      externalUserToSave.setTitle(title);
      externalUserToSave.setFirstName(firstName);
      externalUserToSave.setLastName(lastName);
      externalUserToSave.setMobilePhoneNr(mobilePhoneNumber);
      externalUserToSave.setDateCreated(now);
      externalUserToSave.setDateUsed(now);
      externalUserToSave.setUserLanguage(userLanguage);
      try
      {
        externalUserDao.save(externalUserToSave);
        return externalUserToSave;
      }
      catch (DaoException e)
      {
        throw new ServiceException("Cannot insert new external user with username '" + emailAddressUpdated + "': " + e.getMessage(), e);
      }
    }
    else // There is an entry in ExternalUser, so update existing entry
    {
      ExternalUser whereToUpdate = new ExternalUser();
      whereToUpdate.setId(externalUser.getId());
      
      // Every null or empty personal argument is collected under its attribute name so that the
      // update writes null instead of keeping the old value. For example, with only firstName
      // given, title, lastName, mobilePhoneNr and language are listed.
      List<String> attributesToClear = new ArrayList<>();
      
      ExternalUser valuesToUpdate = new ExternalUser();
      valuesToUpdate.setDateUsed(now);
      valuesToUpdate.setEmailAddress(emailAddressUpdated);
      
      if (StringUtil.isNullOrEmpty(title))
      {
        attributesToClear.add("title");
      }
      else
      {
        valuesToUpdate.setTitle(title);
      }
      
      if (StringUtil.isNullOrEmpty(firstName))
      {
        attributesToClear.add("firstName");
      }
      else
      {
        valuesToUpdate.setFirstName(firstName);
      }
      
      if (StringUtil.isNullOrEmpty(lastName))
      {
        attributesToClear.add("lastName");
      }
      else
      {
        valuesToUpdate.setLastName(lastName);
      }
      
      if (StringUtil.isNullOrEmpty(mobilePhoneNumber))
      {
        attributesToClear.add("mobilePhoneNr");
      }
      else
      {
        valuesToUpdate.setMobilePhoneNr(mobilePhoneNumber);
      }
      
      if (StringUtil.isNullOrEmpty(userLanguage))
      {
        attributesToClear.add("language");
      }
      else
      {
        valuesToUpdate.setUserLanguage(userLanguage);
      }
      
      // The list is set only when it has entries; when all five values are given, no attribute is
      // cleared.
      if (CollectionUtils.isNotEmpty(attributesToClear))
      {
        String[] attributesAsArray = attributesToClear.toArray(new String[0]);
        valuesToUpdate.setUpdateNullAttributes(attributesAsArray);
      }
      
      try
      {
        externalUserDao.updateMatching(whereToUpdate, valuesToUpdate);
      }
      catch (DaoException e)
      {
        throw new ServiceException("Cannot update new external user with username '" + emailAddressUpdated + "': " + e.getMessage(), e);
      }
      
      // As on the anonymized path, the result carries only the id and the new values.
      valuesToUpdate.setId(externalUser.getId());
      return valuesToUpdate;
    }
  }

  /**
   * Externe User bekommen standardmäßig den useridtyp 32
   * 
   * @throws DaoException
   */
  public UserId createUserId(Long orgId) throws DaoException
  {
    // Saves a UserId of type 32 for the org and then records a status row for the saved id. A
    // status failure is rethrown as DaoException.
    UserId userId = new UserId();
    userId.setOrgId(orgId);
    userId.setUserIdTypeId(32l);
    userIdDao.save(userId);
    
    try
    {
      DaoFactory.getDao(UserStatusService.class).insertStatus(userId.getId(), 1l, "External user created", null, connection);
    }
    catch (MaxLengthException | DatabaseException | ServiceException | SQLException e)
    {
      throw new DaoException("Cannot insert userstatus for new external user: " + e.getMessage(), e);
    }
    
    return userId;
  }

  /**
   * Selects the rows to update by org and address hash rather than by row id, and writes only the
   * UserId.
   */
  public void linkUserIdToExternalUser(String emailAddressSha256, Long orgId, Long userId) throws DaoException
  {
    ExternalUser whereToUpdate = new ExternalUser();
    whereToUpdate.setOrgId(orgId);
    whereToUpdate.setEmailAddressSha256(emailAddressSha256);
    
    ExternalUser valuesToUpdate = new ExternalUser();
    valuesToUpdate.setUserIdId(userId);
    
    externalUserDao.updateMatching(whereToUpdate, valuesToUpdate);
  }
  
  /**
   * Liest die User-ID des externen Users aus oder null, wenn kein User-ID-Eintrag existiert
   */
  public TargetIdTO getUserIdForExternalUser(@NotNull String externalUsername, @NotNull Long orgId) throws RestException
  {
    // Read only: it returns a TargetIdTO whose target id is null when no row exists or the row has
    // no UserId yet, and nothing is created.
    try
    {
      ExternalUser externalUser = findExternalUser(externalUsername, orgId);
      TargetIdTO result = new TargetIdTO();
      if (externalUser != null)
      {
        result.setTargetId(externalUser.getUserIdId());
      }
      
      return result;
    }
    catch (Exception e)
    {
      throw new RestException("Error while getting userid for external user", e);
    }
  }
}

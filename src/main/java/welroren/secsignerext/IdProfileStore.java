package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflStepSigner;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class IdProfileStore {

  @Injected
  private Connection connection;

  /**
   * Get the {@link IdProfile} of a SecSign ID. If none can be read, an empty entry is inserted.
   *
   * @param secSignId the secSignID
   * @return the id profile
   * @throws RestException        in case of database or other errors
   */
  @NotNull
  public IdProfile getIdProfile(SecSignID secSignId) throws RestException {
    Logger.debug("Get ID profile table of SecSign ID '" + secSignId.getUserName() + "' with userIdId '" + secSignId.getUserIdId() + "'");
    try {
      // Any exception, including a missing row, leads to inserting a default profile.
      return DaoFactory.getDao(IdProfileDao.class).findBySecSignId(secSignId, connection);
    } catch (Exception e) {
      Logger.error(e, "Cannot get ID profile table of SecSign ID '" + secSignId.getUserName() + "'. Insert an empty entry in table IdProfile.");
      // insert a new entry with empty names
      IdProfile newIdProfile = new IdProfile();
      // The new row is linked to the SecSign ID's userIdId and gets default values before saving.
      newIdProfile.setUserIdId(secSignId.getUserIdId());
      newIdProfile.setPublicAndVerfiedDefaultValues();
      try {
        DaoFactory.getDao(IdProfileDao.class).save(newIdProfile, connection);
        return newIdProfile;
      } catch (Exception e2) {
        // Status 404 is used only when the insert fails as well.
        throw new RestException("Did not find IdProfile entry in database", 404, e2);
      }
    }
  }

  /**
   * Gets a user's display name.
   *
   * @param secSignID the secsign id whose name is to be displayed
   * @return the display name, e.g. "Dr Jane Example (Example Ltd) / jexample"
   */
  public String getDisplayName(SecSignID secSignID) throws SQLException, RestException, ServiceException {
    Long userIdId = secSignID.getUserIdId();
    // The first lookup reads the database and caches the profile by userIdId.
    Cache<Long, IdProfile> idProfileCache = CacheManager.getInstance().getOrCreateLocalCache(getClass(), Long.class, IdProfile.class);
    IdProfile idProfile = idProfileCache.get(userIdId);
    if (idProfile == null) {
      idProfile = DaoFactory.getDao(IdProfileDao.class).findByUserIdId(userIdId, connection);
      idProfileCache.put(userIdId, idProfile);
    }

    ContactDirPerson person = BaseTransferObject.copyFromBusinessObject(idProfile, new ContactDirPerson());
    final StringBuilder displayName = new StringBuilder();
    displayName.append(formatDisplayName(person, secSignID.getUserName()));
    return displayName.toString();
  }

  /**
   * Parts are joined with single spaces and blank parts are left out. The company is bracketed
   * only when something precedes it. For example, Dr/Jane/Example/Example Ltd with "jexample"
   * gives "Dr Jane Example (Example Ltd) / jexample"; the company alone gives "Example Ltd /
   * jexample".
   */
  public String formatDisplayName(ContactDirPerson person, String secSignID) {
    final StringBuilder displayName = new StringBuilder();
    // fill display name if available
    if (StringUtil.hasText(person.getTitle())) {
      displayName.append(person.getTitle());
    }
    if (StringUtil.hasText(person.getFirstName())) {
      if (displayName.length() > 0) {
        displayName.append(" ");
      }

      displayName.append(person.getFirstName());
    }
    if (StringUtil.hasText(person.getLastName())) {
      if (displayName.length() > 0) {
        displayName.append(" ");
      }

      displayName.append(person.getLastName());
    }
    if (StringUtil.hasText(person.getCompany())) {
      boolean brackets = false;
      if (displayName.length() > 0) {
        displayName.append(" (");
        brackets = true;
      }

      displayName.append(person.getCompany());
      if (brackets) {
        displayName.append(")");
      }
    }
    // The separator is added only when a name part exists, so an empty person renders just the id.
    if (displayName.length() > 0) {
      displayName.append(" / ");
    }
    displayName.append(secSignID);
    return displayName.toString();
  }

  /**
   * Updates the row matching userIdId if one exists, otherwise inserts a new one.
   */
  public void updateIdProfile(Long userIdId, ContactDirPerson contactDirPerson) throws RestException {
    try {
      IdProfileDao dao = (DaoFactory.getDao(IdProfileDao.class));
      boolean exists = dao.hasProfile(userIdId, connection);
      // Values are copied from the person. userIdId is set only for an insert; an update matches
      // by the pattern filter.
      IdProfile idProfile = BaseDao.toBo(BaseTransferObject.toMap(contactDirPerson), new IdProfile());
      if (exists) {
        IdProfile patternFilter = new IdProfile();
        patternFilter.setUserIdId(userIdId);
        dao.update(idProfile, patternFilter, connection);
      } else {
        idProfile.setUserIdId(userIdId);
        dao.save(idProfile, connection);
      }
      Cache<Long, IdProfile> idProfileCache = CacheManager.getInstance().getOrCreateLocalCache(getClass(), Long.class, IdProfile.class);
      idProfileCache.put(userIdId, dao.findByUserIdId(userIdId, connection));
    } catch (Exception e) {
      throw new RestException("Error while updating IdProfile for UserId " + userIdId, e);
    }
  }

  public ContactDirPerson getNameParts(Long userIdId) throws RestException {
    try {
      IdProfile idProfile = DaoFactory.getDao(IdProfileDao.class).findByUserIdId(userIdId, connection);
      return BaseTransferObject.copyFromBusinessObject(idProfile, new ContactDirPerson());
    } catch (Exception e) {
      throw new RestException("Error while getting IdProfile for UserId " + userIdId, e);
    }
  }

  /**
   * Convenience method to get userinfo string for SecSign or external user.
   *
   * @param userIdIdOrSessionId The userIdId (negative if a sessionId is supplied)
   * @return the user info text
   * @throws SQLException     in case of database connection error
   * @throws RestException    no userId was found for the given id
   */
  public String getUserIdentifier(Long userIdIdOrSessionId) throws SQLException, RestException, ServiceException {
    return describeUser(userIdIdOrSessionId, false);
  }

  /**
   * Convenience method to get more detailed userinfo string for SecSign or external user.
   *
   * @param userIdIdOrSessionId The userIdId (negative if a sessionId is supplied)
   * @return the user info text
   * @throws SQLException     in case of database connection error
   * @throws RestException    no userId was found for the given id
   */
  public String getUserIdentifierDetailed(Long userIdIdOrSessionId) throws SQLException, RestException, ServiceException {
    return describeUser(userIdIdOrSessionId, true);
  }

  /**
   * Get a textual description of a user.
   *
   * @param userIdIdOrSessionId The userId, negative if sessionId
   * @param detailed          wether a detailed description is to be generated (complete: contains name for SecSignID as well)
   * @return name or other identifier
   * @throws SQLException     in case of database connection error
   * @throws RestException    no userId was found for the given id
   */
  protected String describeUser(Long userIdIdOrSessionId, boolean detailed) throws SQLException, RestException, ServiceException {
    // Null and ids below 1 return placeholder text without database access. For example, -5 gives
    // "(userIdId is -5)".
    if (userIdIdOrSessionId == null) {
      return "(userIdId is null)";
    }
    if (userIdIdOrSessionId.intValue() < 1) {
      return "(userIdId is " + userIdIdOrSessionId.intValue() + ")";
    }
    BusinessObject identity = loadIdentity(userIdIdOrSessionId);

    StringBuilder out = new StringBuilder();
    // SecSign IDs give the user name or the full display name. PIN users give the external account
    // name.
    if (identity instanceof SecSignID) {
      out.append(detailed ? getDisplayName((SecSignID) identity) : ((SecSignID) identity).getUserName());
    } else if (identity instanceof Pin) {
      out.append(((Pin) identity).getExtAccountName());
    } else { // UserId
      // The numeric id stands in for a SecSign ID. For example, user 42 named Jane Example gives
      // "Jane Example / 42".
      out.append(detailed ? formatDisplayName(getNameParts(userIdIdOrSessionId), userIdIdOrSessionId.toString()) : identity.toString());
    }
    return out.toString();
  }

  /**
   * Resolves and caches the identity per id: the Pin for type 4, the SecSignID for type 17 (or the
   * UserId if none exists), otherwise the UserId with its person loaded.
   */
  private final BusinessObject loadIdentity(Long userIdIdOrSessionId) throws SQLException, ServiceException, RestException {
    Cache<Long, BusinessObject> identityCache = CacheManager.getInstance().getOrCreateLocalCache(getClass(), Long.class, BusinessObject.class);
    BusinessObject identity = identityCache.get(userIdIdOrSessionId);
    if (identity == null) {
      final UserId userId = DaoFactory.getDao(UserIdManager.class).findById(userIdIdOrSessionId, connection);

      if (null == userId) {
        // An unknown id is an error, not an empty description.
        throw new RestException("No userId found for ID '" + userIdIdOrSessionId + "'.", 500);
      }
      // type 4 is a PIN user, type 17 a SecSign ID
      if (userId.getUserIdTypeId().intValue() == 4) {
        // The PIN is read only when it is not already attached.
        if (null == userId.getPin()) {
          // load the PIN for this userId
          userId.setPin(DaoFactory.getDao(PinDao.class).findPin(userId.getId(), userId.getOrgId(), connection));
        }
        identity = userId.getPin();
      } else if (userId.getUserIdTypeId().intValue() == 17) {
        SecSignID secSignID = DaoFactory.getDao(PasswordService.class).findById(userIdIdOrSessionId, connection);
        if(secSignID != null) {
          identity = secSignID;
        } else {
          // Falling back to the UserId makes describeUser take the generic branch.
          identity = userId;
        }
      } else {
        userId.setPerson(DaoFactory.getDao(PersonMapper.class).getPersonById(userId.getPersonId(), connection));
        identity = userId;
      }
      // The identity is cached whatever type it resolved to.
      identityCache.put(userIdIdOrSessionId, identity);
    }
    return identity;
  }

  /**
   * The profile values of the user behind a step signer (see toMap), so that a signer shows the
   * user's current names. A signer without user, or whose user has no profile, gives an empty map;
   * so does a failed lookup, which is logged.
   */
  public Map<String, Object> getProfileAttributes(WorkflStepSigner signer) {
    if (signer == null || signer.getUserIdId() == null) {
      return new HashMap<>();
    }
    try {
      IdProfile profile = DaoFactory.getDao(IdProfileDao.class).findByUserIdId(signer.getUserIdId(), connection);
      return profile == null ? new HashMap<>() : toMap(profile);
    } catch (SQLException e) {
      Logger.logStackTraceWithMessage(e, "Cannot get ID profile of user " + signer.getUserIdId() + " of step signer " + signer.getId());
      return new HashMap<>();
    }
  }

  public Map<String, Object> toMap(ProfileData profile) {
    return toFilteredMap(profile, null);
  }

  /**
   * A null predicate includes all seven keys; otherwise only the keys it accepts are included. A
   * HashMap is used so null profile values can be stored.
   */
  final Map<String, Object> toFilteredMap(ProfileData profile, Predicate<String> includeKey) {
    Map<String, Object> values = new HashMap<>();
    if(includeKey == null || includeKey.test("name")) {
      values.put("name", profile.getUserName());
    }
    if(includeKey == null || includeKey.test("title")) {
      values.put("title", profile.getTitle());
    }
    if(includeKey == null || includeKey.test("firstname")) {
      values.put("firstname", profile.getFirstName());
    }
    if(includeKey == null || includeKey.test("lastname")) {
      values.put("lastname", profile.getLastName());
    }
    if(includeKey == null || includeKey.test("emailaddress")) {
      values.put("emailaddress", profile.getEmailAddress());
    }
    if(includeKey == null || includeKey.test("mobilephonenr")) {
      values.put("mobilephonenr", profile.getMobilePhoneNr());
    }
    if(includeKey == null || includeKey.test("company")) {
      values.put("company", profile.getCompanyName());
    }
    return values;
  }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Request-scoped service. Every lookup uses the session's organisation and the request's database
 * connection.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IdProfileService {

  @Injected
  private RequestContext userService;
  @Injected
  private Connection connection;
  @Injected
  private SessionContext session;
  @Injected
  private UserIdService userIdService;
  @Injected
  private IdProfileRepository profileDao;
  @Injected
  private LdapUserService permissionChecker;
  @Injected
  private ExtLdapDirProvider configService;
  @Injected
  private IdProfileStore idProfileStore;
  @Injected
  private SecSignIdProvider secSignIdService;

  /**
   * Gets the IdProfiles for a set of userIdIds. If the session cache is enabled, profiles are taken from it and
   * profiles read from the database are put into it.
   *
   * @param userIdIds UserIdIds of users whose IdProfile will be found.
   * @return the IdProfiles of the given users
   * @throws ServiceException if no IdProfile was found for some of the given userIdIds
   */
  @NotNull
  public Set<IdProfile> getIdProfiles(Set<Long> userIdIds) throws RestException, ServiceException {
    // Empty input returns at once, so no cache is created and no query is built with an empty id
    // condition.
    if (userIdIds.isEmpty()) {
      return Collections.emptySet();
    }
    Logger.debug("Trying to get userIdIds from cache or database: " + userIdIds);
    Cache cache = null;
    Set<IdProfile> foundProfiles;
    Set<Long> missingUserIdIds;
    // With caching off, every id goes to the database and nothing is stored for later calls.
    if (session.isCacheEnabled()) {
      cache = CacheManager.getInstance().getOrCreateSessionCacheFor(getClass(), session, Long.class, IdProfile.class);
      foundProfiles = cache.getAll(userIdIds);
      Logger.debug("Found userIdIds in cache: " + userIdIds);
      missingUserIdIds = cache.getMissing(userIdIds);
      Logger.debug("Will try to get userIdIds from database: " + missingUserIdIds);
    } else {
      foundProfiles = new HashSet<>();
      missingUserIdIds = userIdIds;
    }
    // Every id was found in the cache, so no database query is run.
    if (missingUserIdIds.isEmpty()) {
      return foundProfiles;
    } else {
      IdProfile targetUser;

      try {
        targetUser = new IdProfile();
        // Only the ids still missing are queried, so cached profiles are not read again.
        targetUser.addCondition("userIdId", 12, missingUserIdIds);
      } catch (DatabaseException e) {
        throw new RestException("Error while building SQL to getIdProfilesFromCacheOrDatabase", e);
      }
      List<IdProfile> idProfilesFromDatabase;
      try {
        idProfilesFromDatabase = profileDao.findMatching(targetUser);
        Logger.debug("Found " + idProfilesFromDatabase.size() + " in database");
      } catch (DaoException e) {
        throw new RestException("Error while getIdProfilesFromCacheOrDatabase", e);
      }
      // The lambda needs an effectively final copy of the cache reference.
      Cache finalCache = cache;
      idProfilesFromDatabase.forEach(profile -> {
        // Each database result is cached under its userIdId, so later calls in this session skip
        // the query for it.
        if (session.isCacheEnabled() && finalCache != null) {
          finalCache.put(profile.getUserIdId(), profile);
        }
        foundProfiles.add(profile);
      });
    }
    // any invalid userId throws Exception
    if (userIdIds.size() != foundProfiles.size()) {
      // The difference is taken on a copy of userIdIds, not on the caller's set.
      Set<Long> missingIdProfiles = CollectionUtils.difference(new HashSet<>(userIdIds), foundProfiles.stream().map(IdProfile::getUserIdId).collect(Collectors.toSet()));
      throw new ServiceException("Did not find an IdProfile for the following userIdIds: " + missingIdProfiles);
    } else {
      return foundProfiles;
    }
  }

  /**
   * Get an {@link IdProfile} by email address, first from LDAP and then from the database.
   *
   * @param email                the e-mail address
   * @param throwIfMultipleFound whether to fail if more than one profile of the session's organisation has this address
   * @return the profile or null if none was found
   */
  public IdProfile getIdProfileByEmail(String email, boolean throwIfMultipleFound) throws ServiceException, RestException {
    IdProfile profile = null;
    // try to get idprofile from ldap first

    ExtLdapDir extLdapDir = configService.getExtLdapDir();
    SecSignLdapConnector ldapClient = null;
    if (null != extLdapDir) {
      try {
        // The connector is built for the session's organisation. Any failure here or in the
        // group-mapping check aborts the lookup instead of falling back to the database.
        ldapClient = DaoFactory.getDao(ExtLdapDirMetadata.class).findConnector(extLdapDir.getId(), session.getOrgId(), true, connection);

        // Without an auto group mapping for this directory, LDAP is skipped and only the database
        // is searched.
        if (!permissionChecker.hasAutoGroupMapping(ldapClient.getExtLdapDirId(), 5)) {
          ldapClient = null;
        }
      } catch (final Exception e) {
        throw new ServiceException("Could not look the LDAP connector to get the ID profile for the e-mail address " + email, e);
      }

      if (ldapClient != null) {
        //user is not allow to use ldap, just skip this part
        if (permissionChecker.isUserInLdapGroup(session.getUserName(), ldapClient, ldapClient.getOuAttributeNames(), session)) {
          Logger.debug("Get profile for email address '" + email + "' from LDAP.");
          // LDAP is searched by the directory's configured mail attribute.
          String ldapUserName = ldapClient.getMailAttribute();
          try {
            ActiveDirectoryUserProfile ldapProfile = ldapClient.getUserProfileByAttribute(ldapUserName, email, connection);
            profile = ldapProfile == null ? null : ldapProfile.getIdProfile();
          } catch (ServiceException ldapEx) {
            Logger.error(ldapEx, "Cannot query the user attribute of '" + email + "' from the LDAP server.");
            // For error code 32 the method returns null without searching the database. Every
            // other LDAP error falls through to the database search.
            if (ldapEx.getErrorCode() == 32) {
              return null;
            }
          } catch (Exception e) {
            Logger.error(e, "Cannot query attribute '" + ldapUserName + "' from LDAP server.");
          } finally {
            // The thread's LDAP client is closed on every path, including the early return above.
            ldapClient.closeThreadClient();
          }
          Logger.debug("IdProfile result from LDAP: " + profile);
        } else {
          Logger.warn("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapClient.getOuAttributeNames()));
        }
      }
    }
    // try to get idprofile from db if not found in ldap
    if (profile == null) {
      Logger.debug("Get profile for email address '" + email + "' from database.");
      IdProfile filter = new IdProfile();
      filter.setEmailAddress(email);

      List<IdProfile> profileList;
      try {
        profileList = new ArrayList<>(DaoFactory.getDao(IdProfileDao.class).findMatching(filter, connection));
      } catch (final SQLException e) {
        throw new ServiceException("Could not retrieve the IDProfile list from the database: " + e.getMessage(), e);
      }
      if (!profileList.isEmpty()) {
        //filter all idprofiles that do not belong to the sessions current org.
        for (int i = profileList.size() - 1; i >= 0; i--) {
          // The loop runs backwards so remove(i) does not shift entries that have not been visited
          // yet.
          IdProfile iPro = profileList.get(i);
          UserId uid = userIdService.findUserIdForOrg(iPro.getUserIdId(), session.getOrgId(), true);

          // Only profiles whose user belongs to the session's organisation are kept.
          if (!uid.getOrgId().equals(session.getOrgId())) {
            profileList.remove(i);
          }
        }
        // All matches belonged to other organisations, so this counts as not found.
        if (profileList.isEmpty()) {
          return null;
        }

        // With the flag off, duplicates are allowed and the first remaining entry is returned, in
        // the order the DAO returned them.
        if (profileList.size() > 1) {
          if (throwIfMultipleFound) {
            throw new RestException("Found " + profileList.size() + " user profiles with email address " + email, 409);
          }
        }
        //use first
        return profileList.get(0);
      } else {
        return null;
      }
    }
    return profile;
  }

  /**
   * Gets the {@link IdProfile} of the session's own user.
   *
   * @return the IdProfile of the own user, an empty one if the session has no identity
   * @throws SQLException in case of database error
   */
  @NotNull
  public IdProfile getOwnIdProfile() throws ServiceException, SQLException, RestException {
    // External signers have no login profile. They are looked up by the signer's e-mail address in
    // the session's organisation.
    if (session instanceof ExternalSignatureSession) {
      // external signer: look up by the signer's e-mail address
      ExternalSignatureSession external = (ExternalSignatureSession) session;
      return IdProfileDao.toIdProfile(DaoFactory.getDao(ExternalUserDao2.class).findByEmail(external.getSignerEmail(), session.getOrgId(), connection));
    } else if (session instanceof SignFeatureFlags) {
      SignFeatureFlags flags = (SignFeatureFlags) session;
      // This is checked before isUserSignRequired, so a session with both flags gets the empty
      // profile.
      if (flags.isSecretSignAllowed()) {
        // no identity available, return empty instance
        return new IdProfile();
      }
      if (flags.isUserSignRequired()) {
        // if authenticated via userIdValue
        return IdProfileDao.toIdProfile(DaoFactory.getDao(PersonMapper.class).findPersonByUserId(session.getUserId(), connection));
      }
    }
    // All other sessions, including flag sessions with neither flag set, use the login identifier
    // with merged profiles.
    return getCachedIdProfile(session.getLoginIdentifier(), session.getOrgId(), true);
  }


  /**
   * Get the {@link IdProfile} of a user from cache, ldap or database. The loaded result is cached.
   *
   * @param userName      Username whose profile will be get.
   * @param orgId         OrgId of the user given by a request
   * @param mergeProfiles whether LDAP and database profiles are merged
   * @return <li> (Empty) {@link IdProfile} if user is not cached and no profile information in LDAP or database. Caches this result as well.</li>
   * <li>Non empty {@link IdProfile} if user is cached or does have customer profiles.</li>
   * @throws RestException if the user name is empty
   */
  @NotNull
  public IdProfile getCachedIdProfile(String userName, Long orgId, boolean mergeProfiles) throws ServiceException, RestException {
    if (StringUtil.isEmpty(userName)) {
      throw new RestException("Cannot get profile for a user. User name is null.", 400);
    }
    // The key ignores the case of the user name and keeps merged and unmerged results apart. For
    // example, "JDoe" with merging gives "jdoe-merge:true".
    String profileKey = userName.toLowerCase() + "-merge:" + mergeProfiles;
    Cache<String, IdProfile> profileCache = CacheManager.getInstance().getOrCreateLocalCache(getClass(), String.class, IdProfile.class);
    // Users with no profile are cached as an empty IdProfile, so repeated lookups of unknown users
    // skip LDAP and the database. Checked exceptions are wrapped because the loader cannot throw
    // them.
    return profileCache.getOrCompute(profileKey, () -> {
      try {
        // The map is read with the unmodified user name, the same key loadIdProfiles stores under.
        return loadIdProfiles(CollectionUtils.listOf(userName), orgId, mergeProfiles).getOrDefault(userName, new IdProfile());
      } catch (RestException | ServiceException e) {
        throw new IllegalArgumentException("Cannot load profiles: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Gets the {@link IdProfile}s of the given users from LDAP and from their SecSign IDs in the database.
   *
   * @param userQueries   User names to get the profiles for
   * @param orgId         OrgId of the requested user
   * @param mergeProfiles whether a database profile is merged into a profile found in LDAP
   * @return map from user name to the found {@link IdProfile}
   * @throws ServiceException if the LDAP connector cannot be created
   */
  private final Map<String, IdProfile> loadIdProfiles(Collection<String> userQueries, Long orgId, boolean mergeProfiles) throws RestException, ServiceException {
    // Only users with a found profile get an entry. Unknown users have no key.
    Map<String, IdProfile> idProfileMap = new HashMap<>();
    /** number of users with valid profiles*/
    int canBeUsedProfiles = 0;
    ExtLdapDir extLdapDir = configService.getExtLdapDir();
    SecSignLdapConnector ldapClient = null;

    if (null != extLdapDir) {
      try {
        // Any exception while building the connector or checking the mapping ends the call with
        // ServiceException.
        ldapClient = DaoFactory.getDao(ExtLdapDirMetadata.class).findConnector(extLdapDir.getId(), orgId, true, connection);

        if (!permissionChecker.hasAutoGroupMapping(ldapClient.getExtLdapDirId(), 5)) {
          ldapClient = null;
        }
      } catch (final Exception e) {
        throw new ServiceException("Could not look the LDAP connector to get ID profiles.", e);
      }
      if (ldapClient != null) {
        // One failing user stops the LDAP loop and is only logged. Profiles found before the
        // failure stay; the rest are left to the database pass.
        try {
          for (String userQuery: userQueries) {
            ActiveDirectoryUserProfile ldapProfile = ldapClient.getUserProfile(userQuery, connection);
            IdProfile profile = ldapProfile == null ? null : ldapProfile.getIdProfile();
            Logger.debug("IdProfile result for user '" + userQuery + "' from LDAP: " + profile);
            if (profile != null) {
              idProfileMap.put(userQuery, profile);
              canBeUsedProfiles++;
            }
          }
        } catch (Exception e) {
          Logger.error(e, "Error connecting to ldap " + ldapClient.getLdapServerUrl());
        }
      }
    }
    // if not all profiles were found in ldap or profiles are to be merged
    if (canBeUsedProfiles < userQueries.size() || mergeProfiles) {
      for (String userQuery: userQueries) {
        IdProfile oldIdProfile = idProfileMap.get(userQuery);
        // Users without a SecSign ID keep their LDAP profile or stay absent from the map.
        SecSignID secSignID = secSignIdService.getSecSignIdForUsername(userQuery, orgId, false);
        if (secSignID != null) {
          // This may insert an empty profile row when none can be read.
          IdProfile newIdProfile = idProfileStore.getIdProfile(secSignID);
          Logger.debug("IdProfile result from database: " + newIdProfile);
          // The LDAP profile takes precedence. Without merging, a database profile only fills
          // users LDAP did not return.
          if (oldIdProfile == null) {
            oldIdProfile = newIdProfile;
          } else if (mergeProfiles) {
            // merge only if flag is set and if an old profile exists
            oldIdProfile = BaseDao.copyAttributes(newIdProfile, oldIdProfile, true);
          }
          idProfileMap.put(userQuery, oldIdProfile);
        }
      }
    }
    return idProfileMap;
  }

  /**
   * Fill a {@link ProfileData} object with user profile data taken from {@link #getCachedIdProfile(String, Long, boolean)}.
   *
   * @param <T>      Type of ProfileData
   * @param userName SecSign user name whose data will be used
   * @param orgId    Organisation this profile data is fetched from
   * @param data     The {@link ProfileData} (or subclass)
   * @return The given object data with filled user profile data
   */
  public <T extends ProfileData> T fillProfileData(@NotNull String userName, @NotNull Long orgId, @NotNull T data) throws ServiceException, RestException {
    // The null checks run before setUserName, so a failed call leaves data untouched.
    Objects.requireNonNull(orgId, "Cannot get user profile to fill profile data object. OrgId is null.");
    Objects.requireNonNull(userName, "Cannot get user profile to fill profile data object. SecSign user name is null.");
    Objects.requireNonNull(data, "Cannot get user profile to fill profile data object. ProfileData is null.");

    data.setUserName(userName);
    // This always uses the merged profile. An unknown user yields the empty profile's values.
    IdProfile idProfile = getCachedIdProfile(userName, orgId, true);

    data.setTitle(idProfile.getTitle());
    data.setFirstName(idProfile.getFirstName());
    data.setLastName(idProfile.getLastName());
    data.setMobilePhoneNr(idProfile.getMobilPhoneNr());
    data.setEmailAddress(idProfile.getEmailAddress());
    return data;
  }

  /**
   * Fills a workflow step signer with the profile data of a user as {@link #fillProfileData(String, Long, ProfileData)}
   * does; the user name becomes the signer's SecSign ID.
   *
   * @return The given signer with filled user profile data
   */
  public WorkflStepSigner fillProfileData(@NotNull String userName, @NotNull Long orgId, @NotNull WorkflStepSigner signer) throws ServiceException, RestException {
    Objects.requireNonNull(signer, "Cannot get user profile to fill step signer. Signer is null.");
    ProfileData data = fillProfileData(userName, orgId, new ProfileData());
    signer.setSecSignId(data.getUserName());
    signer.setTitle(data.getTitle());
    signer.setFirstName(data.getFirstName());
    signer.setLastName(data.getLastName());
    signer.setMobilePhoneNr(data.getMobilePhoneNr());
    signer.setEmailAddress(data.getEmailAddress());
    return signer;
  }

  /**
   * Builds a map with the entries prefix (profile data of the user), prefix + "userid" and prefix + "username".
   * <p>
   * A negative id designates a session; its user name is taken from the session. For SecSign ID users the profile
   * data is filled from their profile, for other users only the user name is set.
   *
   * @param prefix                  the prefix for all map entries
   * @param userIdIdOrSessionId     the userid of the user for whom the data is requested, <0 designates a session
   * @param includePropertyAccessor filter for properties
   * @return map described in method description
   * @throws SQLException in case of database error
   */
  public Map<String, Object> buildUserInfoMap(String prefix, Long userIdIdOrSessionId, final Predicate<String> includePropertyAccessor) throws SQLException, ServiceException, RestException {
    Map<String, Object> infoMap = new HashMap<>();

    // All three keys are present even without an id, so callers can read them without checking.
    if (userIdIdOrSessionId == null) {
      infoMap.put(prefix, Collections.emptyMap());
      infoMap.put(prefix + "userid", null);
      infoMap.put(prefix + "username", null);
      // return now, we have not userid so we can do nothing
      return infoMap;
    }

    // negative values are session ids
    if (userIdIdOrSessionId < 0) {
      // Sessions carry no profile data. Only the session's name from its session data is returned,
      // or null if the session is not found.
      infoMap.put(prefix, Collections.emptyMap());
      infoMap.put(prefix + "userid", userIdIdOrSessionId);
      final ServerSession s = SessionServer.getInstance().findSession(userIdIdOrSessionId.intValue(), 6, session.getOrgId());
      String sessionName = null;
      if (s != null) {
        sessionName = s.getSessionData();
      }
      infoMap.put(prefix + "username", sessionName);
      return infoMap;
    } else {
      // Zero and positive values are treated as user ids.
      infoMap.put(prefix + "userid", userIdIdOrSessionId);
    }

    final UserId userId = userIdService.getUserForOrg(userIdIdOrSessionId, session.getOrgId());
    String userIdentifier = idProfileStore.getUserIdentifier(userIdIdOrSessionId);
    // type 17 is a SecSign ID
    if(userId.getUserIdTypeId().intValue() == 17) {
      // The profile is loaded for the user's own organisation, not the session's.
      IdProfile idProfile = fillProfileData(userIdentifier, userId.getOrgId(), new IdProfile());
      infoMap.put(prefix, idProfileStore.toFilteredMap(idProfile, includePropertyAccessor));
      infoMap.put(prefix + "username", userIdentifier);
    } else {
      // Users other than SecSign IDs get a profile with only the user name set.
      IdProfile idProfile = new IdProfile();
      idProfile.setUserName(userIdentifier);
      infoMap.put(prefix, idProfileStore.toFilteredMap(idProfile, includePropertyAccessor));
      infoMap.put(prefix + "username", userIdentifier);
    }
    return infoMap;
  }


  /**
   * Gets an ID profile for a user, either external or internal (secsign).
   *
   * @param username the username (secsign login name or email address)
   * @return the ID profile, found in the user profile cache, in LDAP or in the database
   */
  public IdProfile getIdProfileForUser(String username, Long orgId) {
    // see if we already have an ID profile
    IdProfile idprofile = null;
    try {
      // try using cache
      idprofile = getCachedIdProfile(username, orgId, false);
    } catch (final Exception e) {
      Logger.error(e, "Could not get the IdProfile for  '" + username + "'");
    }
    // getCachedIdProfile never returns null, so the e-mail lookup runs only when it threw. An
    // unknown user yields an empty profile, not the e-mail fallback.
    if (idprofile == null) {
      // fall back to a lookup by e-mail address
      try {
        // Passing false allows several matches. The result may still be null.
        idprofile = getIdProfileByEmail(username, false);
      } catch (final Exception e) {
        Logger.logStackTrace(e);
        Logger.error(e, "Could not get the IdProfile for e-mail address  '" + username + "'");
      }
    }
    return idprofile;
  }

  /**
   * Same as {@link #buildUserInfoMap(String, Long, Predicate)} without a property filter.
   *
   * @param prefix              the prefix for all map entries
   * @param userIdIdOrSessionId the userid of the user for whom the data is requested, <0 designates a session
   * @return map described in {@link #buildUserInfoMap(String, Long, Predicate)}
   * @throws SQLException in case of database error
   */
  public Map<String, Object> getUserInfoMap(String prefix, Long userIdIdOrSessionId) throws SQLException, ServiceException, RestException {
    // A null filter keeps every property key.
    return buildUserInfoMap(prefix, userIdIdOrSessionId, (Predicate<String>) null);
  }

  /**
   * Convenience method calling {@link #getUserInfoMap(String, Long)} with prefix "UserInfoAsMap" and returning the profile data map.
   *
   * @param userIdIdOrSessionId the userid of the user for whom the data is requested, <0 designates a session
   * @return map with some information about given user
   * @throws SQLException in case of database error
   */
  public Map<String, Object> getUserInfoAsMap(Long userIdIdOrSessionId) throws SQLException, ServiceException, RestException {
    // Only the profile map under the bare prefix is returned; the userid and username entries are
    // dropped. For a null id or a session id this map is empty.
    return (Map<String, Object>) getUserInfoMap("UserInfoAsMap", userIdIdOrSessionId).get("UserInfoAsMap");
  }
}

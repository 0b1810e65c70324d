/*
 * Decides whether the session's user may run a named data process, and turns denials into
 * RestException errors carrying status 403, or 401 when checkDataProcessAccess finds the session
 * null or inactive. The name-based checks run through hasRight and getPermission: the permission
 * cache first, then the directory service via loadExternalPermission, then the user's group
 * memberships from the database, with the result stored back in the cache. Group lists and
 * per-process lookups sit in per-session caches, while data-process objects share one static map
 * across every instance. getDataPermissions is a separate path that loads the user's whole set of
 * data-process IDs and returns it read-only.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupMap;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

@ServiceComponent(
   scope = ServiceScope.REQUEST,
   async = false,
   type = ApplicationType.IDSERVER
)
public class DataPermissionChecker {
   /**
    * Shared read-only empty set, returned when there is no user ID or loading fails; its add
    * methods throw UnsupportedOperationException.
    */
   @NotNull
   public static final PermissionSet EMPTY_PERMISSIONS = new DataPermissionChecker.UnmodifiableDataPermissions();
   @Injected
   private ResultSupplier session;
   @Injected
   private Connection connection;
   @Injected
   private SessionContext userContext;
   @Injected
   private ClientInfo permissionContext;
   @Injected
   private UserGroupService userRoleChecker;
   /**
    * Static, so every checker instance reads and fills the same map, held under the single key
    * "dataProcessBoCacheMap".
    */
   private static SessionMap<String, Map<String, BusinessObject>> dataProcessCache = new SessionMap<>();

   @NotNull
   private final Long getUserId() {
      return this.userContext.getUserId();
   }

   @NotNull
   private final Long getOrgId() {
      return this.userContext.getOrgId();
   }

   /**
    * Both REST package prefixes are stripped for the message, so
    * "welroren.secsignid.rest.v1.SecSignId.updateUserRole" is reported as
    * "SecSignId.updateUserRole".
    */
   public void checkDataAccess(@NotNull String procName) throws RestException {
      if (!this.hasRight(procName)) {
         String suffix = StringUtil.removeAnyPrefix(procName, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
         throw new RestException("User '" + this.userContext.getUserName() + "' has not the data access right '" + suffix + "'", 403);
      }
   }

   /**
    * Grants access if any one role is allowed for the user in the org. An empty list, an anonymous
    * session or a missing user ID gives false. A null list throws NullPointerException before any
    * session check.
    */
   public boolean checkUserRoles(List<DefaultUserRole> user_roles) {
      Objects.requireNonNull(user_roles, "Cannot check secsign id user roles. List of user roles is null.");
      if (ServerSession.isAnonymousType(this.userContext.getSessionType())) {
         return false;
      } else if (this.userContext.getUserId() == null) {
         return false;
      } else {
         Iterator iterator = user_roles.iterator();

         while(iterator.hasNext()) {
            DefaultUserRole user_role = (DefaultUserRole)iterator.next();

            try {
               // No client address is passed for the log.
               boolean user_allowed = this.userRoleChecker.isAllowed(this.getUserId(), user_role.getRoleName(), this.getOrgId(), this.userContext, this.permissionContext, (InetAddress)null);
               if (user_allowed) {
                  return true;
               }
            } catch (ServiceException | SQLException e) {
               Logger.logStackTraceWithMessage(e, "Cannot check userrole " + user_role);
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Both arguments are null-checked before the session, so a null argument throws
    * NullPointerException even for an expired session.
    */
   public boolean checkDataProcessAccess(String dataProcessRight, List<DefaultUserRole> anyOfUserRoles) throws RestException, SQLException, ServiceException {
      Objects.requireNonNull(dataProcessRight, "Cannot check dataprocess right and secsign id user roles. Data processright name is null.");
      Objects.requireNonNull(anyOfUserRoles, "Cannot check dataprocess right and secsign id user roles. List of user roles is null.");
      if (this.userContext != null && this.userContext.isActive()) {
         boolean hasDataProcessRights = this.hasRight(dataProcessRight);
         // The role check runs only when the data-process right is denied. Roles therefore add
         // access but cannot take it away.
         return hasDataProcessRights ? hasDataProcessRights : this.checkUserRoles(anyOfUserRoles);
      } else {
         throw new RestException("Session is null or expired.", 401);
      }
   }

   /**
    * A null signature class for the action type means the action has no data-process restriction,
    * so the result is true. Otherwise the user must be allowed for that class.
    */
   public boolean checkUserAccess(Integer actionTypeId, String userName, Long orgId) {
      String dataSignNamesSet = WorkflActionTypeDao.getSignatureClass(actionTypeId);
      // Example: a class "X" that isUserAllowed denies gives false and logs at severe level. Class
      // "X" allowed, or no class at all, gives true.
      if (dataSignNamesSet != null && !this.isUserAllowed(dataSignNamesSet, userName, orgId)) {
         Logger.logSevere("Found user in SecPKI's database, but does not have data access permissions for this action");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Same pattern as checkUserAccess, except the group name goes to hasAccessRight, which asks the
    * directory service.
    */
   public boolean checkGroupAccess(Integer actionTypeId, String group, Long orgId) {
      String dataSignNamesSet = WorkflActionTypeDao.getSignatureClass(actionTypeId);
      if (dataSignNamesSet != null && !this.hasAccessRight(dataSignNamesSet, group, orgId)) {
         Logger.logSevere("Found group in SecPKI's database, but does not have data access permissions for this action");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Refreshes the directory service for the given org and checks the right against the client
    * address and the IP ranges. Any exception, including a failed refresh, is logged and counts as
    * a denial.
    */
   public boolean hasAccessRight(String processName, String userId, Long orgId) {
      try {
         return DirectoryServices.create(this.userContext, this.permissionContext, orgId).refresh().checkDataProcessRight(userId, processName, this.userContext.getClientAddress(), this.getExternalIpRanges(), this.connection, false);
      } catch (Exception e) {
         Logger.logStackTraceWithMessage(e, "Error when checking the access right for UserID " + userId + " to " + processName + ". Denying access. ");
         return false;
      }
   }

   /**
    * Builds the permission the same way getPermission does, but for any user name and org rather
    * than the session user. It passes a null proc-access cache and stores nothing in
    * PermissionCache.
    */
   public boolean isUserAllowed(String processName, String userName, Long orgId) {
      PermissionEntry permission = null;

      try {
         // A blank name skips the directory lookup. A null from loadExternalPermission, whether
         // the lookup was skipped or failed, leads to the database group check below.
         if (StringUtil.hasText(userName)) {
            permission = this.loadExternalPermission(userName, processName);
         }

         if (permission == null) {
            Long userId = null;

            try {
               PasswordService bl = DaoFactory.getDao(PasswordService.class);
               userId = bl.getUserIdIdByName(userName, orgId, this.connection);
            } catch (SQLException e) {
               Logger.logStackTrace(e);
               return false;
            } catch (ServiceException e) {
               // A ServiceException with error code 2 is tolerated: userId stays null and the
               // group check goes ahead. Any other code denies at once.
               if (e.getErrorCode() != 2) {
                  return false;
               }
            }

            UserGroupMap groups = this.getUserGroups(userId);
            DataProcessBl dataProcBl = DaoFactory.getDao(DataProcessBl.class);
            DataProcess proc = dataProcBl.findDataProcess(processName, this.getDataProcessCache(), this.connection);
            UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
            permission = userIdManager.checkGroupsAccess(groups.values(), proc, this.userContext.getClientAddress(), (Map)null, this.connection);
         }

         if (!permission.isFullyPermitted()) {
            Logger.logTrace("No access rights for user " + userName + " to " + processName);
         }

         Logger.logTrace("Permission for user " + userName + " to access the data process " + processName + " put into the cache.");
      } catch (Exception e) {
         Logger.logStackTraceWithMessage(e, "Error when checking the access right for user " + userName + " to " + processName + ". Denying access.");
         return false;
      }

      return permission.isFullyPermitted();
   }

   /**
    * The general update right covers every user. The tenant-level right covers only names that
    * OrgTenantUtils.isNotReservedName accepts.
    */
   public boolean canUpdateUserRole(String userName) {
      if (this.hasRight("welroren.secsignid.rest.v1.SecSignId.updateUserRole")) {
         return true;
      } else {
         return this.hasRight("welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole") ? OrgTenantUtils.isNotReservedName(userName) : false;
      }
   }

   public boolean canUpdateUserRoleFor(Long userId) throws ServiceException, SQLException {
      if (this.hasRight("welroren.secsignid.rest.v1.SecSignId.updateUserRole")) {
         return true;
      } else if (this.hasRight("welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole")) {
         // The user ID is used to load a UserGroup in the session's org, and that group's name
         // decides the tenant-level case.
         UserGroup group = DaoFactory.getDao(UserGroupDao.class).getUserGroup(userId, this.getOrgId(), this.connection);
         return this.canUpdateUserRole(group.getName());
      } else {
         return false;
      }
   }

   /**
    * On an empty array anyMatch returns false, so no rights are required only if the caller skips
    * this check.
    */
   public boolean hasAnyRight(@NotNull String[] dataIds) {
      return Arrays.stream(dataIds).anyMatch(this::hasRight);
   }

   public boolean hasAnyRightIn(@NotNull Collection<String> dataIds) {
      return dataIds.stream().anyMatch(this::hasRight);
   }

   /**
    * Refuses the request unless the user holds one of the rights. A caller that passes a message
    * instead of right names, after a failure it does not rethrow, has it logged and goes on.
    */
   public void revokeRights(@NotNull String... rights) throws RestException {
      if (rights.length == 1 && rights[0].indexOf(' ') >= 0) {
         Logger.logWarning(rights[0]);
         return;
      }
      this.requireAnyRight(rights);
   }

   /**
    * Example: ["welroren.secsignid.rest.v1.A.b", "welroren.secsignid.rest.signatureportal.v1.C.d"]
    * is reported as "A.b, C.d" in the 403 message.
    */
   public void requireAnyRight(@NotNull String[] dataIds) throws RestException {
      if (!this.hasAnyRight(dataIds)) {
         String formatted = Arrays.stream(dataIds).map((id) -> {
            return StringUtil.removeAnyPrefix(id, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
         }).collect(Collectors.joining(", "));
         throw new RestException("User '" + this.userContext.getUserName() + "' has none of the data access rights '" + formatted + "'", 403);
      }
   }

   /**
    * On an empty array allMatch returns true, the opposite of hasAnyRight.
    */
   public boolean hasAllRights(@NotNull String[] dataIds) {
      return Arrays.stream(dataIds).allMatch(this::hasRight);
   }

   public boolean hasRight(@NotNull String procName) {
      return this.getPermission(procName).isFullyPermitted();
   }

   /**
    * Resolution order: no user ID gives a persistent denial and nothing is cached. Next comes a
    * cached entry, then the PermissionCache.checkPermission gate and the isUsernameTaken gate, and
    * last a full lookup whose result is cached.
    */
   @NotNull
   private final PermissionEntry getPermission(@NotNull String procName) {
      Long userid = this.userContext.getUserId();
      if (userid == null) {
         return PermissionCache.getDeniedPersistent();
      } else {
         PermissionEntry cachedPermission = this.getCachedPermission(procName, userid);
         if (cachedPermission != null) {
            // The trace strings are built only when the logger's maximum log type is at least 60,
            // which spares the string work on every cache hit.
            if (Logger.getInstance().getMaxLogType() >= 60) {
               if (cachedPermission.isFullyPermitted()) {
                  Logger.logTrace("Allowed " + procName + " for userID " + userid + " because the permission of " + cachedPermission.getCreated() + " was found in the cache.");
               } else {
                  Logger.logTrace("Forbidden permission of " + procName + " for userID " + userid + " because the permission of " + cachedPermission.getCreated() + " was found in the cache.");
               }
            }

            return cachedPermission;
         } else if (!PermissionCache.checkPermission(procName, this.session)) {
            return PermissionCache.getDenied();
         } else if (!OrgTenantUtils.isUsernameTaken(procName, this.getOrgId(), this.connection)) {
            Logger.logTrace("No access rights for UserID " + userid + " to " + procName + " due to a restricting inheritable config.");
            return this.cachePermission(procName, userid, PermissionCache.getDeniedPersistent());
         } else {
            PermissionEntry permission = null;

            // The directory result takes priority. Group membership is consulted only when
            // loadExternalPermission returns null or the login identifier is blank.
            try {
               String loginUserName = this.userContext.getLoginIdentifier();
               if (StringUtil.hasText(loginUserName)) {
                  permission = this.loadExternalPermission(loginUserName, procName);
               }

               if (permission == null) {
                  UserGroupMap groups = this.getUserGroups(userid);
                  DataProcessBl dataProcBl = DaoFactory.getDao(DataProcessBl.class);
                  DataProcess proc = dataProcBl.findDataProcess(procName, this.getDataProcessCache(), this.connection);
                  UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
                  permission = userIdManager.checkGroupsAccess(groups.values(), proc, this.userContext.getClientAddress(), this.getProcAccessCache(), this.connection);
               }

               if (!permission.isFullyPermitted()) {
                  Logger.logTrace("No access rights for UserID " + userid + " to " + procName);
               }

               Logger.logTrace("Permission for UserID " + userid + " to access the data process " + procName + " put into the cache.");
               // Caching happens only after a permission was computed. When an exception
               // interrupts the lookup, nothing is cached and the next call repeats the full
               // lookup.
               this.cachePermission(procName, userid, permission);
            } catch (Exception e) {
               Logger.logStackTraceWithMessage(e, "Error when checking the access right for UserID " + userid + " to " + procName + ". Denying access.");
            }

            // A permission that is still null after an exception becomes a persistent denial, so
            // errors never grant access.
            return ObjectUtils.defaultIfNull(permission, () -> {
               return PermissionCache.getDeniedPersistent();
            });
         }
      }
   }

   /**
    * With session type 19 the cache key is a PermissionKey of process name and user ID. Any other
    * type keys by process name within the session context. cachePermission makes the same choice,
    * so reads and writes use the same key.
    */
   private final PermissionEntry getCachedPermission(@NotNull String procName, @NotNull Long userid) {
      return this.userContext.getSessionType() == 19 ? PermissionCache.getCached(new PermissionKey(procName, userid)) : PermissionCache.getCachedByName(procName, this.userContext);
   }

   @NotNull
   private final PermissionEntry cachePermission(@NotNull String procName, @NotNull Long userid, @NotNull PermissionEntry permission) {
      return this.userContext.getSessionType() == 19 ? PermissionCache.putCached(new PermissionKey(procName, userid), permission) : PermissionCache.putCachedByName(procName, permission, this.userContext);
   }

   /**
    * Memberships are cached per session under "userIsMemberIn::" plus the user ID. For example,
    * user 42 is stored as "userIsMemberIn::42", so a change of group membership does not show up
    * in this session.
    */
   private final UserGroupMap getUserGroups(@NotNull Long userid) throws ServiceException, SQLException {
      Cache<String, UserGroupMap> userCache = CacheManager.getInstance().getOrCreateSessionCache(this.userContext, String.class, UserGroupMap.class);
      Optional<UserGroupMap> userGroups = userCache.lookup("userIsMemberIn::" + userid);
      if (userGroups.isPresent()) {
         return userGroups.get();
      } else {
         UserGroupMap usergroupMap = new UserGroupMap();
         UserGroupDao dao = DaoFactory.getDao(UserGroupDao.class);
         // The two boolean flags are passed through to findGroupsOfUser as given. The map is keyed
         // by group ID, so a group listed twice keeps a single entry.
         List<UserGroup> userGroup = dao.findGroupsOfUser(userid, true, false, this.connection);
         Iterator iterator = userGroup.iterator();

         UserGroup group;
         while(iterator.hasNext()) {
            group = (UserGroup)iterator.next();
            usergroupMap.put(group.getId(), group);
         }

         // The groups found are loaded again by their IDs within the session's org, and each
         // result replaces the entry with the same ID in the map.
         GenericGroupCleanupDao genericGroupDao = DaoFactory.getDao(GenericGroupCleanupDao.class);
         List<UserGroup> allGroups = genericGroupDao.findGroupsByIds(new ArrayList(usergroupMap.keySet()), this.userContext.getOrgId(), this.connection);
         iterator = allGroups.iterator();

         while(iterator.hasNext()) {
            group = (UserGroup)iterator.next();
            usergroupMap.put(group.getId(), group);
         }

         return userCache.put("userIsMemberIn::" + userid, usergroupMap);
      }
   }

   /**
    * One map per session, created lazily under "procAccessBoCacheMap" and passed to
    * checkGroupsAccess in getPermission.
    */
   private final Map<String, BusinessObject> getProcAccessCache() {
      Cache<String, BusinessObjectCacheMap> userCache = CacheManager.getInstance().getOrCreateSessionCache(this.userContext, String.class, BusinessObjectCacheMap.class);
      return (Map)userCache.lookup("procAccessBoCacheMap").orElseGet(() -> {
         return userCache.put("procAccessBoCacheMap", new BusinessObjectCacheMap());
      });
   }

   private final Map<String, BusinessObject> getDataProcessCache() {
      return dataProcessCache.lookup("dataProcessBoCacheMap").orElseGet(() -> {
         return dataProcessCache.put("dataProcessBoCacheMap", new HashMap());
      });
   }

   /**
    * Returns null rather than throwing on any failure. Callers read null as "use the database
    * groups instead", not as a denial.
    */
   private final PermissionEntry loadExternalPermission(String loginUserName, String procName) {
      try {
         List<UserGroupIpRange> ranges = this.getExternalIpRanges();
         boolean isAllowed = DirectoryServices.create(this.userContext, this.permissionContext, this.userContext.getOrgId()).refresh().checkDataProcessRightForUser(loginUserName, procName, this.userContext.getClientAddress(), ranges, this.connection, false);
         DataProcessBl dataProcBl = DaoFactory.getDao(DataProcessBl.class);
         DataProcess proc = dataProcBl.findDataProcess(procName, this.getDataProcessCache(), this.connection);
         // isAllowed decides the result, and the data process is looked up through the shared
         // static cache.
         return new PermissionEntry(proc, isAllowed, true);
      } catch (Exception e) {
         Logger.logStackTraceWithMessage(e, "Cannot get external usergroups");
         return null;
      }
   }

   /**
    * The example object has no fields set, so the query is filtered only by whatever findByExample
    * does with an empty example.
    */
   private final List<UserGroupIpRange> getExternalIpRanges() throws SQLException {
      UserGroupIpRange range = new UserGroupIpRange();
      UserGroupIpRangeDao rangeDao = DaoFactory.getDao(UserGroupIpRangeDao.class);
      return rangeDao.findByExample(range, this.connection);
   }

   /**
    * The permission set is cached per session and user ID with a TTL of 600000. A user ID of null
    * returns the shared empty set without touching the cache.
    */
   @NotNull
   public PermissionSet getDataPermissions() {
      if (this.userContext.getUserId() == null) {
         return EMPTY_PERMISSIONS;
      } else {
         Cache<Long, PermissionSet> userCache = CacheManager.getInstance().getOrCreateSessionCacheFor(this.getClass(), this.userContext, Long.class, PermissionSet.class);
         userCache = userCache.withTtl(600000);
         return userCache.getOrCompute(this.userContext.getUserId(), this::loadDataPermissions);
      }
   }

   @NotNull
   private final PermissionSet loadDataPermissions() {
      try {
         PermissionSet permissionSet = DirectoryServices.create(this.userContext, this.permissionContext, this.userContext.getOrgId()).refresh().getDataProcessIds(this.userContext.getUserId(), this.connection);
         return new DataPermissionChecker.UnmodifiableDataPermissions(permissionSet);
      } catch (ServiceException e) {
         Logger.logStackTrace(e);
         return EMPTY_PERMISSIONS;
      }
   }

   /**
    * Read calls, equals, hashCode and toString go to the wrapped set. The three add methods throw,
    * so a cached set cannot be changed by a caller.
    */
   private static class UnmodifiableDataPermissions extends PermissionSet {
      @NotNull
      private final PermissionSet delegate;

      public UnmodifiableDataPermissions(@NotNull PermissionSet permissions) {
         this.delegate = Objects.requireNonNull(permissions, "Datapermission cannot be made unmodifiable. DataPermissions instance is null.");
      }

      public UnmodifiableDataPermissions() {
         this.delegate = new PermissionSet();
      }

      @Override
      public boolean hasPermission(@Nullable String permission) {
         return this.delegate.hasPermission(permission);
      }

      @Override
      public int hashCode() {
         return this.delegate.hashCode();
      }

      @Override
      public boolean hasAnyPermission(@NotNull String... permissions) {
         return this.delegate.hasAnyPermission(permissions);
      }

      @Override
      public void addAllFrom(@Nullable PermissionSet permissionSet) {
         throw new UnsupportedOperationException("Cannot add permissions to unmodifiable data permission instance.");
      }

      @Override
      public void add(@NotNull String... permissions) {
         throw new UnsupportedOperationException("Cannot add permissions to unmodifiable data permission instance.");
      }

      @Override
      public void addAll(@NotNull Collection<String> permissions) {
         throw new UnsupportedOperationException("Cannot add permissions to unmodifiable data permission instance.");
      }

      @Override
      public boolean equals(Object o) {
         return this.delegate.equals(o);
      }

      @Override
      public String toString() {
         return this.delegate.toString();
      }
   }
}

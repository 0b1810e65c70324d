package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Request-scoped service that checks the session user's data permissions on workflow templates,
 * portfolios and documents.
 * <p>
 * Role-based permissions (starter, signer, manager, observer, reviewer and the template roles) are
 * derived for the accessed object and combined with the global rights of the {@link DataPermissionChecker}.
 * The results of the individual role checks are cached in the session.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowAccessChecker {
  @Injected
  private Connection connection;
  @Injected
  private SessionContext session;
  @Injected
  private ClientInfo userService;
  @Injected
  private PortfolioLookup portfolioService;
  @Injected
  private WorkflowPortfolioStepService workflowStepService;
  @Injected
  private WorkflowTemplateService templateService;
  @Injected
  private ExternalUserGroupFinder contactDirectoryGroupService;
  @Injected
  private UserGroupService groupAccessService;
  @Injected
  private DataPermissionChecker permissionService;
  @Injected
  private SecSignIdProvider secSignIdService;
  @Injected
  private ContactDirectoryGroupService groupMembershipService;

  /**
   * Returns a session-scoped cache for storing boolean flags related to workflow access checks.
   *
   * @return a {@link Cache} instance keyed by {@link String} and storing {@link Boolean} values.
   */
  private @NotNull Cache<String, Boolean> getCache() {
    // The cache belongs to the session, not to this request-scoped instance, so results are reused
    // by later requests of the same session. Nothing in this class removes entries, so a role
    // change is not seen for keys already cached. Most keys hold only object IDs and rely on the
    // cache being per session.
    return CacheManager.getInstance().getOrCreateSessionCacheFor(WorkflowAccessChecker.class, session, String.class, Boolean.class);
  }

  /**
   * Returns the currently logged-in user's ID from the session context.
   *
   * @return the user ID or {@code null} if no user is associated with the session.
   */
  private @Nullable Long getUserId() {
    return session.getUserId();
  }

  /**
   * Returns the organization ID associated with the current session.
   *
   * @return the organization ID
   */
  private @NotNull Long getOrgId() {
    return session.getOrgId();
  }

  /**
   * Retrieves the workflow portfolio by ID within the current organization and session context.
   *
   * @param portfolioId the ID of the portfolio to retrieve
   * @return the {@link WorkflPortfolio} instance
   * @throws RestException if the portfolio cannot be found or accessed
   */
  private WorkflPortfolio getPortfolio(@NotNull Long portfolioId) throws RestException {
    return portfolioService.getPortfolio(getOrgId(), portfolioId, true, session);
  }

  /**
   * Checks whether the session user has the given dataprocess right, or is the workflow starter
   * or a workflow manager of the given portfolio.
   *
   * @param portfolio the portfolio being accessed.
   * @param rightName the name of the dataprocess right.
   * @return {@code true} if the session user has the right or one of the roles.
   * @throws RestException if the role checks fail.
   */
  public boolean hasDataProcessRight(
      @NotNull WorkflPortfolio portfolio,
      @NotNull String rightName) throws RestException {

    Objects.requireNonNull(rightName,
    "Cannot check dataprocess right for user as workflow starter. Data processright name is null.");

    Objects.requireNonNull(portfolio,
        "Cannot check dataprocess right for user as workflow starter. Portfolio is null.");

    // A global right decides alone; the portfolio roles are only consulted without it.
    if(permissionService.hasRight(rightName)){
      return true;
    }

    if(isPortfolioStarter(portfolio.getId())
       || isWorkflowManager(portfolio.getId())){
      return true;
    }

    return false;
  }

  /**
   * Null gives false. Only creator and starter count here; manager, observer and signer roles are
   * not consulted.
   */
  public boolean hasPortfolioAccess(@Nullable WorkflPortfolio portfolio) throws RestException {
    if (portfolio == null) {
      return false;
    }
    return isPortfolioCreator(portfolio.getId()) || isPortfolioStarter(portfolio.getId());
  }

  /**
   * Checks if the current user is the workflow starter for the given portfolio.
   * If the portfolio is null, the method returns {@code false}.
   *
   * @param portfolio the portfolio to check
   * @return {@code true} if the current user is the starter, {@code false} otherwise
   * @throws RestException if access validation fails
   */
  public boolean isWorkflowStarter(@Nullable WorkflPortfolio portfolio) throws RestException {
    return portfolio != null && isPortfolioStarter(portfolio.getId());
  }

  /**
   * Checks if the current user is a manager of the given portfolio.
   */
  public boolean isPortfolioManager(@Nullable WorkflPortfolio portfolio) throws SQLException, ServiceException, RestException {
    return isManagerOrObserver(portfolio, true, false);
  }

  /**
   * Checks if the current user is an observer of the given portfolio.
   */
  public boolean isPortfolioObserver(@Nullable WorkflPortfolio portfolio) throws SQLException, ServiceException, RestException {
    return isManagerOrObserver(portfolio, false, true);
  }

  /**
   * Determines whether the current session user is a manager or observer (or both) of a given portfolio.
   * <p>
   * The method iterates over the manager and/or observer entries of the portfolio and checks whether:
   * <ul>
   *   <li>The user is explicitly assigned as manager/observer.</li>
   *   <li>The user is part of a group that has been assigned to the portfolio.</li>
   * </ul>
   * <p>
   * Results are cached per session to avoid redundant checks.
   *
   * @param portfolio the {@link WorkflPortfolio} to check; may be {@code null}.
   * @param includeManagers whether to include managers in the check.
   * @param includeObservers whether to include observers in the check.
   * @return {@code true} if the current user is a manager or observer of the portfolio; {@code false} otherwise.
   * @throws SQLException if a database error occurs while fetching portfolio assignments.
   * @throws ServiceException if an application error occurs while resolving group memberships.
   * @throws RestException if a lookup fails.
   */
  private boolean isManagerOrObserver(
      @Nullable WorkflPortfolio portfolio,
      boolean includeManagers,
      boolean includeObservers) throws SQLException, ServiceException, RestException {

    // Administrative sessions are never treated as manager or observer, whatever the entries say.
    if (portfolio == null || isAdminSession()) {
      return false;
    }

    final Long userId = getUserId();
    if (userId == null) {
      return false;
    }

    // Both flags are part of the key, so manager-only, observer-only and combined results are
    // cached apart. Example: portfolio 42, user 7, managers only gives
    // "isUserPortfolioManagerOrObserver::42::userIdId::7::true::false".
    String cacheKey = "isUserPortfolioManagerOrObserver::" + portfolio.getId()
        + "::userIdId::" + userId + "::" + includeManagers + "::" + includeObservers;

    Cache<String, Boolean> sessionCache = getCache();
    if (sessionCache.containsKey(cacheKey)) {
      return ObjectUtils.isTrue(sessionCache.get(cacheKey));
    }

    final List<ManagerObserverBase> entries = new ArrayList<>();
    if (includeManagers) {
      entries.addAll(DaoFactory.getDao(PfManagerService.class).getManagersByPortfolio(portfolio.getId(), connection));
    }
    if (includeObservers) {
      entries.addAll(DaoFactory.getDao(WorkflPfObserverDao.class).findByPortfolioId(portfolio.getId(), connection));
    }

    if (CollectionUtils.isEmpty(entries)) {
      return sessionCache.put(cacheKey, false);
    }

    final SecSignID secSignID = secSignIdService.getSecSignIdForUser(userId, portfolio.getOrgId());
    final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);

    // Loaded lazily, only when an entry references an external group
    Set<?> externalUserIds = null;

    // An entry matches by user ID first, then by exactly one group kind: a user group ID wins over
    // a contact directory group, which wins over an external group. The first match returns true.
    for (ManagerObserverBase entry : entries) {
      if (userId.equals(entry.getUserId())) {
        return sessionCache.put(cacheKey, true);
      }
      if (entry.getUserGroupId() != null) {
        if (userGroupDao.getGroupIdsOfUser(userId, connection).contains(entry.getUserGroupId())) {
          return sessionCache.put(cacheKey, true);
        }
      } else if (entry.getContactDirGroupId() != null) {
        try {
          if (groupMembershipService.isMemberOfGroup(getOrgId(), userId, entry.getContactDirGroupId())) {
            return sessionCache.put(cacheKey, true);
          }
        } catch (RestException ex) {
          // Rethrown as ServiceException, which isWorkflowManager and isWorkflowObserver turn back
          // into a RestException.
          throw new ServiceException(
              "Error while checking if userIdId " + userId + " is member of contact directory group", ex);
        }

      } else if (entry.getGenericUserGroupId() != null) {
        // Fetched at most once per call, and only when an external group entry is reached.
        if (externalUserIds == null) {
          externalUserIds = contactDirectoryGroupService.getExternalUserIds(secSignID);
        }

        if (externalUserIds.contains(entry.getGenericUserGroupId())) {
          return sessionCache.put(cacheKey, true);
        }
      }
    }

    return sessionCache.put(cacheKey, false);
  }

  /**
   * Returns the permission set of the current session.
   *
   * @return the session's permission set
   */
  private @NotNull PermissionSet getPermissions() {
    return permissionService.getDataPermissions();
  }

  /**
   * Computes and aggregates all permissions for a portfolio and (optionally) a step,
   * based on the current session's roles and membership.
   *
   * @param portfolioId portfolio ID
   * @param stepId workflow step id (nullable)
   * @return an aggregated {@link PermissionSet} representing all computed data permissions
   * @throws RestException if portfolio access is denied or invalid
   */
  private @NotNull PermissionSet getPortfolioPermissions(@Nullable Long portfolioId, @Nullable Long stepId) throws RestException {

    if (portfolioId == null) {
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }

    // A portfolio that cannot be loaded yields no permissions instead of an error, so the public
    // checks fall back to the session's global rights.
    try{
      getPortfolio(portfolioId);
    }catch (RestException e){
      Logger.logStackTrace(e);
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }


    final boolean isStarter = isPortfolioStarter(portfolioId);
    final boolean isCreator = isPortfolioCreator(portfolioId);
    final boolean isManager = isWorkflowManager(portfolioId);
    final boolean isObserver = isWorkflowObserver(portfolioId);
    // Signer rights are considered only when a step ID is given.
    final boolean isSigner = stepId != null && isSignerForStep(portfolioId, stepId);
    final boolean isPermalink = session.getSessionType() == 24;
    final boolean isExternal = session.getSessionType() == 10;
    final boolean isAdmin = isAdminSession();
    final boolean isReviewer = isPortfolioParticipant(portfolioId)
        && permissionService.checkUserRoles(Collections.singletonList(DefaultUserRole.WORKFLOW_REVIEWER));

    // Creator status alone does not pass this gate. Passing through admin or global access alone
    // adds no role rights below, so the set may hold only template rights.
    if (!isStarter && !isManager && !isObserver && !isSigner && !isReviewer && !isAdmin && !hasGlobalAccess("portfolio")) {
      throw new RestException("User '" + session.getUserName() + "' has not the data permissions to access the workflow portfolio.", 403);
    }

    final PermissionSet permissionSet = new PermissionSet();

    // Rights are the union of every role that applies; no role removes rights.
    if (isStarter) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_STARTER.getImplementation().getDataProcessRights());
    }
    if (isManager) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_ADMINISTRATOR.getImplementation().getDataProcessRights());
    }
    if (isObserver) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_OBSERVER.getImplementation().getDataProcessRights());
    }
    if (isSigner) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_SIGNER.getImplementation().getDataProcessRights());
    }
    if (isReviewer) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_REVIEWER.getImplementation().getDataProcessRights());
    }

    final WorkflPortfolio portfolio = getPortfolio(portfolioId);

    if (portfolio.getWorkflowTemplateId() != null) {
      // buildTemplatePermissions is used instead of getTemplatePermissions, so template roles add
      // rights here without the template 403 gate.
      permissionSet.addAllFrom(buildTemplatePermissions(portfolio.getWorkflowTemplateId()));
    }

    // Permalink sessions get starter and signer rights only when the step signer ID in the session
    // equals the portfolio's template ID.
    if (isPermalink && Objects.equals(((SignerStep) session).getStepSignerId(), portfolio.getWorkflowTemplateId())) {
      permissionSet.addAll(DefaultUserRole.PERMALINK_STARTER.getImplementation().getDataProcessRights());
      permissionSet.addAll(DefaultUserRole.WORKFLOW_SIGNER.getImplementation().getDataProcessRights());
    }

    // For session type 10, the portfolio creator gets the document verifier rights.
    if (isExternal && isCreator) {
      permissionSet.addAll(DefaultUserRole.SIGNATURE_PORTAL_DOCUMENT_VERIFIER.getImplementation().getDataProcessRights());
    }

    // A creator gets starter and signer rights when the portfolio marks the creator as signer,
    // even without being the starter.
    if(ObjectUtils.isTrue(portfolio.getCreatorIsSigner()) && isCreator) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_STARTER.getImplementation().getDataProcessRights());
      permissionSet.addAll(DefaultUserRole.WORKFLOW_SIGNER.getImplementation().getDataProcessRights());
    }
    return permissionSet;
  }


  /**
   * Checks if the current user belongs to any default group registered for the given data type.
   *
   * @param role the data type to validate
   * @return {@code true} if authorized by group, {@code false} otherwise
   */
  private boolean hasGlobalAccess(@NotNull String role) {
    final Long userId = getUserId();
    if (userId == null) {
      return false;
    }

    final Long orgId = getOrgId();

    // The role selects the default groups registered under that annotation value, such as
    // "portfolio" or "template".
    for (DefaultUserGroup group : DefaultUserGroupRegistry.getDefaultUserGroupsByAnnotation(role)) {
      Logger.logSevereSupplier(() -> "Check global access via group '" + group.getName() + "' for session user '" + userId + "' in org '" + orgId + "'.");
      try {
        if (groupAccessService.isAllowed(userId, group.getName(), orgId, session, userService, null)) {
          return true;
        }
      } catch (ServiceException | SQLException e) {
        Logger.logStackTrace(e);
      }
    }
    return false;
  }

  /**
   * Checks whether the portfolio with the given ID qualifies for reviewer access.
   *
   * @param portfolioId the identifier of the portfolio to inspect.
   * @return {@code true} if the portfolio qualifies, {@code false} otherwise or if the ID is {@code null}.
   * @throws RestException if the portfolio cannot be loaded.
   */
  private boolean isPortfolioParticipant(@Nullable Long portfolioId) throws RestException {
    if (portfolioId == null) {
      return false;
    }
    // Reports only whether the portfolio is reviewable; the reviewer role itself is checked by the
    // caller.
    WorkflPortfolio portfolio = getPortfolio(portfolioId);
    return PortfolioMapper.isReviewable(portfolio);
  }



  /**
   * Returns the permission set for a specific template, depending on whether the
   * session user is the creator, an editor or an assigned accessor.
   *
   * @param templateId template ID
   * @return {@link PermissionSet} containing template-level permissions
   * @throws RestException if session user has no access
   */
  private @NotNull PermissionSet getTemplatePermissions(@Nullable Long templateId) throws RestException {
    if (templateId == null) {
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }

    final boolean isCreator = isTemplateCreator(templateId);
    final boolean isEditor = isTemplateEditor(templateId);
    final boolean isAccessor = isTemplateAccessor(templateId);
    final boolean isTemplateAdmin = permissionService.checkUserRoles(Collections.singletonList(DefaultUserRole.TEMPLATE_ADMINISTRATOR));

    // Template admins and global access pass the gate but add no rights in
    // buildTemplatePermissions, so the returned set can be empty and the public checks fall back
    // to global rights.
    if (!isCreator && !isEditor && !isAccessor && !isTemplateAdmin && !hasGlobalAccess("template")) {
      throw new RestException("User '" + session.getUserName() + "' has not the data permissions to access the template.", 403);
    }

    return buildTemplatePermissions(templateId);
  }

  /**
   * Builds the template-level permission set.
   *
   * @param templateId template ID
   * @return {@link PermissionSet} reflecting manager, editor, user, or permalink roles
   * @throws RestException if permission resolution fails
   */
  private @NotNull PermissionSet buildTemplatePermissions(@Nullable Long templateId) throws RestException {
    if (templateId == null) {
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }

    // No access gate here; callers that need one go through getTemplatePermissions.
    final PermissionSet permissionSet = new PermissionSet();
    final boolean isCreator = isTemplateCreator(templateId);
    final boolean isEditor = isTemplateEditor(templateId);
    final boolean isAccessor = isTemplateAccessor(templateId);

    if (isCreator) {
      permissionSet.addAll(DefaultUserRole.TEMPLATE_MANAGER.getImplementation().getDataProcessRights());
    }
    if (isEditor) {
      permissionSet.addAll(DefaultUserRole.TEMPLATE_EDITOR.getImplementation().getDataProcessRights());
    }
    if (isAccessor) {
      permissionSet.addAll(DefaultUserRole.TEMPLATE_USER.getImplementation().getDataProcessRights());
    }
    // Permalink rights apply when a session of type 24 carries this template's ID as its step
    // signer ID.
    if (session.getSessionType() == 24
        && Objects.equals(((SignerStep) session).getStepSignerId(), templateId)) {
      permissionSet.addAll(DefaultUserRole.PERMALINK_STARTER.getImplementation().getDataProcessRights());
    }

    return permissionSet;
  }

  /**
   * Returns the permission set for a template document: the permissions of its template if it
   * belongs to one, otherwise the template manager rights for its creator.
   *
   * @param documentId template document ID
   * @return {@link PermissionSet} with appropriate template permissions
   * @throws RestException on permission resolution error
   */
  private @NotNull PermissionSet getDocumentTemplatePermissions(@Nullable Long documentId) throws RestException {
    if (documentId == null) {
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }

    final WorkflDocTmplt template = templateService.getTemplateDocument(documentId, false);

    // A document of a template is judged by that template and can raise its 403.
    if (template.getWorkflowTemplateId() != null) {
      return getTemplatePermissions(template.getWorkflowTemplateId());
    }

    // A standalone template document grants manager rights only to its creator; everyone else gets
    // an empty set.
    final PermissionSet permissions = new PermissionSet();
    if (template.getCreatedBy() != null && template.getCreatedBy().equals(getUserId())) {
      permissions.addAll(DefaultUserRole.TEMPLATE_MANAGER.getImplementation().getDataProcessRights());
    }
    return permissions;
  }

  /**
   * Returns the permission set applicable to a specific document.
   *
   * @param documentId the document ID
   * @return {@link PermissionSet} reflecting document-level permissions
   * @throws RestException if the session lacks access
   */
  private @NotNull PermissionSet getDocumentPermissions(@Nullable Long documentId) throws RestException {
    if (documentId == null) {
      return DataPermissionChecker.EMPTY_PERMISSIONS;
    }

    WorkflDocument document;
    try {
      document = DaoFactory.getDao(WorkflDocumentMapper.class).findById(documentId, false, connection);
    } catch (ServiceException | SQLException e) {
      // DAO failures surface as RestException, like the other access errors.
      throw new RestException("Cannot get workflow document to check access.", e);
    }

    // Portfolio documents are checked without a step ID, so signer rights never come through this
    // path.
    if (document.getPortfolioId() != null) {
      return getPortfolioPermissions(document.getPortfolioId(), null);
    }

    // Documents outside a portfolio give starter rights to their creator only.
    final PermissionSet permissionSet = new PermissionSet();
    if (document.getOwnerId() != null && document.getOwnerId().equals(getUserId())) {
      permissionSet.addAll(DefaultUserRole.WORKFLOW_STARTER.getImplementation().getDataProcessRights());
    }
    return permissionSet;

  }

  /**
   * Checks whether the session user has access to a given template and can use it.
   *
   * @param templateId the template ID
   * @return {@code true} if the user can access it
   * @throws RestException if access verification fails
   */
  private boolean isTemplateAccessor(@NotNull Long templateId) throws RestException {
    Objects.requireNonNull(templateId,
        "Cannot check if session user has access to template and can use it. Template ID is null.");
    // The key holds only the template ID; the session cache separates users.
    final String cacheKey = "checkTemplateAccessor::" + templateId;
    final Cache<String, Boolean> cache = getCache();

    return cache.containsKey(cacheKey) ? cache.get(cacheKey)
        : cache.put(cacheKey, templateService.hasAccessToTemplate(templateId, getOrgId()));
  }

  /**
   * Checks whether the session user is the creator of a given template.
   *
   * @param templateId the template ID
   * @return {@code true} if user created the template
   * @throws RestException if verification fails
   */
  private boolean isTemplateCreator(@NotNull Long templateId) throws RestException {
    Objects.requireNonNull(templateId, "Cannot check if session user is template creator. Template ID is null.");
    final String cacheKey = "checkTemplateCreator::" + templateId;
    final Cache<String, Boolean> cache = getCache();

    if (cache.containsKey(cacheKey)){
      return cache.get(cacheKey);
    }

    final WorkflowTemplate template = templateService.getWorkflowTemplate(templateId, getOrgId());
    // The creator key also records template managers, so both receive template manager rights.
    if(ObjectUtils.isEqual(template.getCreatorId(), getUserId())){
      return cache.put(cacheKey, true);
    }

    return cache.put(cacheKey, templateService.hasAdminAccess(templateId, getOrgId()));
  }

  /**
   * Checks whether the session user has editor rights on the given template.
   *
   * @param templateId the template ID
   * @return {@code true} if user is an editor
   * @throws RestException if verification fails
   */
  private boolean isTemplateEditor(@NotNull Long templateId) throws RestException {
    Objects.requireNonNull(templateId, "Cannot check if session user is template editor. Template ID is null.");
    final String cacheKey = "checkTemplateEditor::" + templateId;
    final Cache<String, Boolean> cache = getCache();

    return cache.containsKey(cacheKey) ? cache.get(cacheKey) : cache.put(cacheKey, templateService
        .hasAdminAccess(templateId, getOrgId()));
  }

  /**
   * Checks whether the current session is an administrator session.
   *
   * @return {@code true} if admin session, {@code false} otherwise
   */
  private boolean isAdminSession() {
    return ServerSession.isAdministrative(session.getSessionType());
  }

  /**
   * Verifies whether the session user is the workflow starter of the portfolio.
   *
   * @param portfolioId portfolio ID
   * @return {@code true} if user is starter or admin-starter
   * @throws RestException if access cannot be determined
   */
  private boolean isPortfolioStarter(@Nullable Long portfolioId) throws RestException {
    if (portfolioId == null) {
      return false;
    }
    final String cacheKey = "checkWorkflowStarter::" + portfolioId;
    final Cache<String, Boolean> cache = getCache();

    if (cache.containsKey(cacheKey)){
      return cache.get(cacheKey);
    }

    final WorkflPortfolio portfolio = getPortfolio(portfolioId);
    // An administrative session first matches by the admin ID that started the portfolio, then
    // still falls through to the user ID comparison.
    if(isAdminSession()){
      if (ObjectUtils.isEqual(portfolio.getStartedByAdminId(), session.getUserId())) {
        return cache.put(cacheKey, true);
      }
    }

    if (ObjectUtils.isEqual(portfolio.getStartedBy(), getUserId())) {
      return cache.put(cacheKey, true);
    }

    return cache.put(cacheKey, false);
  }

  /**
   * Checks whether the session user is the creator of the portfolio.
   *
   * @param portfolioId portfolio ID
   * @return {@code true} if user created the portfolio
   * @throws RestException if verification fails
   */
  private boolean isPortfolioCreator(@Nullable Long portfolioId) throws RestException {
    if (portfolioId == null){
      return false;
    }
    final String cacheKey = "checkPortfolioCreator::" + portfolioId;
    final Cache<String, Boolean> cache = getCache();

    if (cache.containsKey(cacheKey)){
      return cache.get(cacheKey);
    }

    final WorkflPortfolio portfolio = getPortfolio(portfolioId);
    // An administrative session compares the creator ID with its admin ID before the user ID
    // comparison.
    if(isAdminSession()){
      if (ObjectUtils.isEqual(portfolio.getCreatedBy(), session.getUserId())) {
        return cache.put(cacheKey, true);
      }
    }

    if (ObjectUtils.isEqual(portfolio.getCreatedBy(), getUserId())) {
      return cache.put(cacheKey, true);
    }

    return cache.put(cacheKey, false);

  }

  /**
   * Determines whether the current session user acts as a workflow manager for the given portfolio.
   * <p>
   * The check is delegated to {@link #isPortfolioManager(WorkflPortfolio)} and the result is cached
   * per session to avoid repeated database lookups.
   * </p>
   *
   * @param portfolioId the ID of the portfolio to check; may be {@code null}.
   * @return {@code true} if the current user is a manager of the portfolio; {@code false} otherwise or if {@code portfolioId} is {@code null}.
   * @throws RestException if the portfolio cannot be retrieved or access cannot be verified.
   */
  private boolean isWorkflowManager(@Nullable Long portfolioId) throws RestException {
    if (portfolioId == null) {
      return false;
    }

    // Cached under this key as well as the key of isManagerOrObserver; an administrative session
    // always ends up false.
    final String cacheKey = "checkWorkflowManager::" + portfolioId;
    final Cache<String, Boolean> cache = getCache();
    if (cache.containsKey(cacheKey)) {
      return cache.get(cacheKey);
    }

    final WorkflPortfolio portfolio = getPortfolio(portfolioId);

    try {
      if (isPortfolioManager(portfolio)) {
        return cache.put(cacheKey, true);
      }
    } catch (ServiceException | SQLException e) {
      throw new RestException("Cannot check if session user is portfolio manager.", e);
    }

    return cache.put(cacheKey, false);
  }

  /**
   * Determines whether the current session user is configured as a workflow observer for the given portfolio.
   * <p>
   * The check delegates to {@link #isPortfolioObserver(WorkflPortfolio)} and the result is cached to avoid
   * unnecessary repeated database access during the same session.
   * </p>
   *
   * @param portfolioId the portfolio identifier; may be {@code null}.
   * @return {@code true} if the current user is registered as an observer; {@code false} otherwise or when {@code portfolioId} is {@code null}.
   * @throws RestException if the portfolio cannot be loaded or observer rights cannot be determined.
   */
  private boolean isWorkflowObserver(@Nullable Long portfolioId) throws RestException {
    if (portfolioId == null) {
      return false;
    }

    // Same caching as isWorkflowManager, with observers only.
    final String cacheKey = "checkWorkflowObserver::" + portfolioId;
    final Cache<String, Boolean> cache = getCache();
    if (cache.containsKey(cacheKey)) {
      return cache.get(cacheKey);
    }

    final WorkflPortfolio portfolio = getPortfolio(portfolioId);

    try {
      if (isPortfolioObserver(portfolio)) {
        return cache.put(cacheKey, true);
      }
    } catch (ServiceException | SQLException e) {
      throw new RestException("Cannot check if session user is portfolio observer.", e);
    }

    return cache.put(cacheKey, false);
  }

  /**
   * Checks whether the session user is authorized to act as a signer for a given step.
   *
   * @param portfolioId portfolio ID
   * @param stepId workflow step ID
   * @return {@code true} if user is an authorized signer
   * @throws RestException if verification fails
   */
  private boolean isSignerForStep(@NotNull Long portfolioId, @NotNull Long stepId) throws RestException {

    Objects.requireNonNull(portfolioId, "Cannot check if session user is signer in workflow. Portfolio ID is null.");
    Objects.requireNonNull(stepId, "Cannot check if session user is signer in workflow. Portfolio workflow step id ID is null.");
    final String cacheKey = "checkForSigner::" + portfolioId + "::" + stepId;
    final Cache<String, Boolean> cache = getCache();

    if (cache.containsKey(cacheKey)) {
      return cache.get(cacheKey);
    }

    // External signature sessions are decided from session data and the signer's email; other
    // sessions go through canActOnStep with the user ID.
    if (session instanceof ExternalSignatureSession) {

      Long portfolioIdFromSession = ((ExternalSignatureSession) session).getPortfolioId();
      final Long workflowPortfolioStepIdFromSession = ((ExternalSignatureSession) session).getStepId();
      // Sessions of type 10 may lack these IDs and then rely on the email check; any other
      // external type without both gets 403.
      if (session.getSessionType() != 10
          && (portfolioIdFromSession == null || workflowPortfolioStepIdFromSession == null)) {
        throw new RestException("Missing value in external signature portalsession: portfolioIdFromSession="
            + portfolioIdFromSession + ", workflowPortfolioStepIdFromSession=" + workflowPortfolioStepIdFromSession, 403);
      }

      // Both IDs must match the session for this shortcut.
      if (Objects.equals(portfolioId, portfolioIdFromSession) && Objects.equals(stepId, workflowPortfolioStepIdFromSession)) {
        return cache.put(cacheKey, true);
      }

      return cache.put(cacheKey, this.workflowStepService.hasSignerRoleInStep(
          ((ExternalSignatureSession) session).getSignerEmail(), portfolioId, stepId));
    }

    try {
      final WorkflPortfolio portfolio = getPortfolio(portfolioId);
      final WorkflPfStep step = this.workflowStepService.getPortfolioStep(portfolio.getId(), stepId);
      if (this.workflowStepService.canActOnStep(portfolio, getUserId(), step)) {
        return cache.put(cacheKey, true);
      }
    } catch (ServiceException | SQLException e) {
      throw new RestException("Cannot check if session user is signer in the workflow.", e);
    }
    return cache.put(cacheKey, false);
  }


  // region PUBLIC API - ACCESS CHECK METHODS

  /**
   * Grants access if the session has any of the specified permissions; otherwise
   * delegates to {@link DataPermissionChecker#requireAnyRight(String...)}.
   */
  public void checkGlobalPermission(@NotNull String... permissions) throws RestException {
    // The session permissions decide first; otherwise requireAnyRight makes the decision.
    if (getPermissions().hasAnyPermission(permissions)) {
      return;
    }
    permissionService.requireAnyRight(permissions);
  }

  /**
   * Grants access if the template has any of the specified permissions; otherwise
   * falls back to global rights check.
   */
  public void checkTemplatePermission(@Nullable Long templateId, @NotNull String... permissions) throws RestException {
    // getTemplatePermissions can throw 403 before the global fallback is reached.
    if (getTemplatePermissions(templateId).hasAnyPermission(permissions)) {
      return;
    }
    checkGlobalPermission(permissions);
  }

  /**
   * Grants access if the portfolio has any of the specified permissions; otherwise
   * falls back to global rights check.
   */
  public void checkPortfolioPermission(@Nullable Long portfolioId, @Nullable Long stepId, @NotNull String... permissions) throws RestException {
    // getPortfolioPermissions can throw 403 before the global fallback is reached.
    if (getPortfolioPermissions(portfolioId, stepId).hasAnyPermission(permissions)) {
      return;
    }
    checkGlobalPermission(permissions);
  }

  /**
   * Shortcut for checking a single dataprocess right.
   */
  public void checkPermission(@NotNull String permission) throws RestException {
    // Without context permissions, only the session permissions and checkDataAccess apply.
    checkPermissionIn(permission, null);
  }


  private void checkPermissionIn(
      @NotNull String permission,
      @Nullable PermissionSet contextPermissions
  ) throws RestException {
    Objects.requireNonNull(permission,
        "Cannot check data permissions for dataprocess right. Datas process right is null.");

    // Order: context permissions, then session permissions, then checkDataAccess for the final
    // decision.
    if (contextPermissions != null && contextPermissions.hasPermission(permission)) {
      return;
    }

    if (getPermissions().hasPermission(permission)) {
      return;
    }

    permissionService.checkDataAccess(permission);
  }

  /**
   * Checks if the session user has a given data access right.
   * First tries the permissions from the user's roles on the template,
   * then falls back to the standard check of the permission service.
   */
  public void checkTemplateAccess(@Nullable Long templateId, @NotNull String permission) throws RestException {
    checkPermissionIn(permission, getTemplatePermissions(templateId));
  }

  /**
   * Checks if the session user has a given data access right.
   * First tries the permissions from the user's roles on the template document,
   * then falls back to the standard check of the permission service.
   */
  public void checkTemplateEditAccess(@Nullable Long documentId, @NotNull String permission) throws RestException {
    checkPermissionIn(permission, getDocumentTemplatePermissions(documentId));
  }

  /**
   * Checks if the session user has a given data access right.
   * First tries the permissions from the user's roles on the portfolio,
   * then falls back to the standard check of the permission service.
   */
  public void checkPortfolioAccess(@Nullable Long portfolioId, @Nullable Long stepId, @NotNull String permission) throws RestException {
    checkPermissionIn(permission, getPortfolioPermissions(portfolioId, stepId));
  }

  /**
   * Checks if the session user has a given data access right.
   * First tries the permissions from the user's roles on the document,
   * then falls back to the standard check of the permission service.
   */
  public void checkDocumentAccess(@Nullable Long documentId, @NotNull String permission) throws RestException {
    checkPermissionIn(permission, getDocumentPermissions(documentId));
  }



  // endregion PUBLIC API
}

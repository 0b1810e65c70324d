package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Request-scoped. Template lists are cached per session, so results can lag behind database
 * changes until they expire or clearTemplateCache is called.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowTemplateService {
    @Injected
    private Connection connection;
    @Injected
    private SessionContext user;
    @Injected
    private SecSignIdProvider secSignIdService;
    @Injected
    private ExternalUserGroupFinder userGroupService;
    @Injected
    private ContactDirectoryGroupService contactDirService;
    @Injected
    private WorkflDocTmpltService workflDocTmpltService;
    @Injected
    private WorkflDocAccessRepository workflDocAccessService;

    @NotNull
    private final Long currentUserId() {
        return this.user.getUserId();
    }

    public Optional<TemplateList> getCachedTemplates(final Long userId, final String userRoleName) {
        // The key combines a fixed prefix, the role name and the user ID. cacheTemplates must
        // build exactly the same key, or entries are never found. Role names are the simple class
        // names "WorkflAdmin" and "WorkflAccess", plus "UserCreated", so each list type gets its
        // own entry.
        final String key = Cache.keyOf("TemplatesForUserIdId", userRoleName, userId);
        return CacheManager.getInstance()
                .getOrCreateSessionCacheFor(getClass(), this.user, String.class, TemplateList.class)
                .lookup(key);
    }

    public void cacheTemplates(final Long userId, final String userRoleName, final List<WorkflowTemplate> templates, final long lifetime) {
        // A null list is not cached, so the next call queries the database again. An empty list is
        // cached.
        if (templates == null) {
            return;
        }
        final String key = Cache.keyOf("TemplatesForUserIdId", userRoleName, userId);
        CacheManager.getInstance()
                .getOrCreateSessionCacheFor(getClass(), this.user, String.class, TemplateList.class)
                .put(key, TemplateList.of(templates), lifetime);
    }

    public void clearTemplateCache() {
        // Removes every template list of the current session, for all users and roles.
        CacheManager.getInstance().clearSessionCacheFor(this.user, getClass(), String.class, TemplateList.class);
    }

    public PdfDocument getTemplatePdf(final Long workflDocTmpltId)
            throws RestException, ServiceException, DaoException {
        final WorkflDocTmplt templateDocument = this.getTemplateDocument(workflDocTmpltId, true);
        final byte[] pdf;
        try {
            pdf = WorkflDocumentMapper.readDocumentBytes(templateDocument, Integer.MAX_VALUE);
        } catch (final Exception e) {
            throw new ServiceException(
                    "Could not read the template document " + "with ID " + templateDocument.getId() +
                            " to parse a PDF document from it: " + e.getMessage(), e);
        }
        // Any failure while reading the template document is wrapped in a ServiceException. Parse
        // errors from parsePdf propagate unwrapped.
        return WorkflowPortfolioProcessor.parsePdf(pdf);
    }

    /**
     * Get all template documents for the given workflow template.
     *
     * @param workflowTemplate
     *            Template object.
     * @return
     *         List of template documents (A list with 0 elements if none).
     *
     * @throws RestException
     * @throws DaoException
     */
    public List<WorkflDocTmplt> getTemplateDocuments(final WorkflowTemplate workflowTemplate)
            throws RestException, DaoException {
        final List<WorkflDocTmplt> templateDocs = this.listTemplateDocuments(workflowTemplate.getId(), true);

        // Only documents which are used or signed in the workflow are added.
        final List<WorkflDocTmplt> validDocs = new ArrayList<>();
        for (final WorkflDocTmplt currentDoc : templateDocs) {
            // A document needs inline data or a stored file name. A document with neither is
            // dropped and only logged.
            if ((currentDoc.getDocument() == null) && (currentDoc.getDocStoredFileName() == null)) {
                Logger.logSevere("Found workflow template document with ID '" + currentDoc.getId()
                        + "' which does not have a document."
                        + " Will not add it into the workflow.");
                continue;
            } else if (ObjectUtils.isNotTrue(currentDoc.getUseInWorkflow()) && ObjectUtils.isNotTrue(currentDoc.getSignInWorkflow())) {
                Logger.logSevere("Found workflow template document with ID '" + currentDoc.getId()
                        + "' which shall not be used or signed in workflow."
                        + " Will not add it into the workflow.");
                continue;
            }

            // getDocAccess throws when a document has more than one access entry. That aborts the
            // whole list, not just this document.
            final WorkflDocAccess workflAccess = this.getDocAccess(currentDoc.getId());
            // A document without an access entry is kept and gets no doc access. Only an existing
            // entry can exclude it.
            if (workflAccess != null) {
                // If 'Approve By All' is not set to true, then ensure that we have at least 1 signer/approver.
                if (ObjectUtils.isNotTrue(workflowTemplate.getApproveByAll())
                        && ObjectUtils.isNotTrue(workflAccess.getWorkflowDocSign())
                        && ObjectUtils.isNotTrue(workflAccess.getWorkflowDocAccess())) {
                    Logger.logSevere("Found workflow template document with ID '" + currentDoc.getId()
                            + "' which shall not be used or signed in workflow."
                            + " Will not add it into the workflow.");
                    continue;
                }

                currentDoc.setWorkflDocAccess(workflAccess);
            }

            validDocs.add(currentDoc);
        }

        return validDocs;
    }

    /**
     * Get the template document with the given {@code workflDocTmpltId}.
     *
     * @param workflDocTmpltId
     *            Template document id.
     * @param withProps
     *            {@code true} if the document properties and the document data shall be returned.
     * @return
     *         The template document.
     *
     * @throws RestException
     *             In case of an db error or if the document does not exist.
     */
    public WorkflDocTmplt getTemplateDocument(
            final Long workflDocTmpltId,
            final boolean withProps)
            throws RestException {
        final WorkflDocTmplt docTemplate = this.loadTemplateDocument(workflDocTmpltId, withProps);
        if (docTemplate == null) {
            throw RestRequest.itemNotFound("workflow template document", (Object) workflDocTmpltId);
        }
        return docTemplate;
    }

    private final WorkflDocTmplt loadTemplateDocument(
            final Long workflDocTmpltId,
            final boolean withProps)
            throws RestException {
        try {
            // Without properties, the record is matched by ID with a field pattern that leaves the
            // properties out, and no document data is read.
            if (!withProps) {
                final WorkflDocTmplt filterProps = WorkflDocTmpltMapper.getNoPropertiesPattern();
                final WorkflDocTmplt filter = new WorkflDocTmplt();
                filter.setId(workflDocTmpltId);
                filter.setSelectPattern(filterProps);
                return BaseDao.getSingleResult(
                        this.workflDocTmpltService.findMatching(filter),
                        "WorkflDocTmplt", workflDocTmpltId, true);
            } else {
                // The service is refreshed before getById, so the properties and data come from
                // the current database state.
                this.workflDocTmpltService.refresh();
                final WorkflDocTmplt doc = this.workflDocTmpltService.findById(workflDocTmpltId);
                try {
                    doc.setDocument(WorkflDocumentMapper.readDocumentBytes(doc));
                } catch (final ServiceException e) {
                    throw new RestException(
                            "Could not read the template document with ID " + doc.getId() + ": " + e.getMessage(), e);
                }
                return doc;
            }

        } catch (final DaoException e) {
            // A RestException thrown in the inner catch is not caught here. Only DAO and service
            // errors are turned into a 500.
            throw new RestException("Error during fetching of template document from the db.", 500, e);
        }
    }

    public WorkflDocAccess getDocAccess(final Long workflDocTmpltId) throws RestException, DaoException {
        if (workflDocTmpltId == null) {
            throw new RestException("Cannot get workflow template document access entry."
                    + " The workflow template document ID is null.", 400);
        }

        final WorkflDocAccess workflAccessFilter = new WorkflDocAccess();
        workflAccessFilter.setWorkflDocTmpltId(workflDocTmpltId);

        final List<WorkflDocAccess> accessEntries =
                this.workflDocAccessService.findMatching(workflAccessFilter);

        // No entry gives null and exactly one is returned. More than one is a data error (500).
        if (accessEntries.isEmpty()) {
            return null;
        } else if (accessEntries.size() == 1) {
            return accessEntries.get(0);
        } else {
            throw new RestException("Found " + accessEntries.size()
                    + " workflow template doc access entries for ID. Must be exactly 1!"
                    + " (workflDocTmpltId=" + workflDocTmpltId + ")",
                    500);
        }
    }

    /**
     * Update a template document.
     *
     * @param workflDocTmpltId
     *            The ID of the template document.
     * @param newDocValues
     *            Attributes to be updated.
     * @throws DaoException
     */
    public void updateTemplateDocument(final Long workflDocTmpltId, final WorkflDocTmplt newDocValues)
            throws DaoException {
        final WorkflDocTmplt filter = new WorkflDocTmplt();
        filter.setId(workflDocTmpltId);

        this.workflDocTmpltService.updateMatching(filter, newDocValues);
    }

    /**
     * Updates the document data of the given template document, either in its stored file
     * or in the database, and updates the document size in the database.
     *
     * @param workflDocTmpltId
     *            Template document ID of the document to update.
     * @param docData
     *            Document data to set.
     *
     * @throws DaoException
     * @throws IOException
     * @throws ServiceException
     */
    public void updateDocumentData(final Long workflDocTmpltId, final byte[] docData)
            throws ServiceException, IOException, DaoException {
        if (workflDocTmpltId == null) {
            throw new ServiceException("Cannot update document data in workflow document."
                    + " Workflow document ID is null.");
        } else if (docData == null) {
            throw new ServiceException("Cannot update document data in workflow document."
                    + " Document data is null.");
        }

        // Load the original template document first.
        final WorkflDocTmplt origDoc = this.workflDocTmpltService.findById(workflDocTmpltId);

        final WorkflDocTmplt idFilter = new WorkflDocTmplt();
        idFilter.setId(workflDocTmpltId);

        final WorkflDocTmplt newDocData = new WorkflDocTmplt();
        newDocData.setDocumentSize(Long.valueOf(docData.length));

        // If the document was stored in external file, then just update the file.
        // If the document was stored in database, then update the document data in the database.
        final String docStoredFileName = origDoc.getDocStoredFileName();
        // For a stored file, the file is written before the database update. If the update then
        // fails, the file already holds the new data.
        if (null != docStoredFileName) {
            FileUtil.writeBytes(docStoredFileName, docData);
            // Only the size is updated in the database. The document column is excluded from the
            // update.
            newDocData.ignoreAttribute("document");
        } else {
            newDocData.setDocument(docData);
            // The data goes into the document column. The stored file name is excluded from the
            // update.
            newDocData.ignoreAttribute("docStoredFileName");
        }

        long updatedRowCount;
        try {
            updatedRowCount = this.workflDocTmpltService.updateMatching(idFilter, newDocData);
        } catch (final DaoException e) {
            throw new ServiceException("Cannot update the document in template document: " +
                    e.getMessage(), e);
        }
        // Exactly one row must change. 0 means the ID was not found, and more than one means it
        // was not unique.
        if (1 != updatedRowCount) {
            throw new ServiceException("Could not update"
                    + " the document in template document " + origDoc.getId()
                    + ". Updated " + updatedRowCount + " rows instead of 1.");
        }
    }

    /**
     * List the template documents for the given workflowTemplateId.
     * May be empty
     *
     * @param workflowTemplateId Workflowtemplate Id.
     * @param withProperties {@code true} if template document properties should be returned.
     * @return List of template documents
     */
    @NotNull
    public List<WorkflDocTmplt> listTemplateDocuments(final Long workflowTemplateId, final boolean withProperties)
            throws DaoException {

        final WorkflDocTmplt filter = new WorkflDocTmplt();
        filter.setWorkflowTemplateId(workflowTemplateId);
        // Documents come back in ascending workflowDocIndex order.
        filter.setOrderBy("workflowDocIndex ASC");
        if (!withProperties) {
            filter.setSelectPattern(WorkflDocTmpltMapper.getNoPropertiesPattern());
        }

        return this.workflDocTmpltService.findMatching(filter);
    }

    /**
     * Get all workflow templates for User and all templates that match, that he is in the adminpattern of
     * Use only templateIds, all other informations, especially template documents, cannot be assured to be correct.
     * May be empty
     *
     * @param userId User who should be admin. If null, an empty list is returned.
     * @param orgId Organization ID.
     * @return List of workflowtemplates with only templateId
     * @throws RestException
     */
    @NotNull
    public List<WorkflowTemplate> getAdminTemplates(
            @Nullable final Long userId,
            @NotNull final Long orgId)
            throws RestException {
        if (null == userId) {
            // A null user gets an empty list without any lookup or cache access.
            return Collections.emptyList();
        }

        try {
            return this.loadTemplatesForRole(new WorkflAdmin(), userId, orgId);
        } catch (InstantiationException | IllegalAccessException | ServiceException | SQLException e) {
            // Instantiation, service and SQL errors become a RestException with the original
            // message. RestExceptions pass through unchanged.
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Get all access workflow templates for User UserId and all templates that match, that he is in the accesspattern of
     * Use only templateIds, all other informations, especially template documents, cannot be assured to be correct.
     * May be empty
     *
     * @param userId User who should be in accesspattern. If null, an empty list is returned.
     * @param orgId Organization ID.
     * @return List of workflowtemplates with only templateId.
     * @throws RestException
     */
    @NotNull
    public List<WorkflowTemplate> getAccessTemplates(
            @Nullable final Long userId,
            @NotNull final Long orgId)
            throws RestException {
        if (null == userId) {
            return Collections.emptyList();
        }

        try {
            return this.loadTemplatesForRole(new WorkflAccess(), userId, orgId);
        } catch (InstantiationException | IllegalAccessException | ServiceException | SQLException e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    @NotNull
    private final <T extends WorkflowLinkHandler> List<WorkflowTemplate> loadTemplatesForRole(
            @NotNull final T role,
            @NotNull final Long userId,
            @NotNull final Long orgId)
            throws RestException, SQLException, ServiceException, InstantiationException,
            IllegalAccessException {

        // role is used only for its class and simple name. Its fields are never read.
        Objects.requireNonNull(role, () -> "Cannot get templates for given userrole. UserRole is null.");
        Objects.requireNonNull(userId, () -> "Cannot get templates for given userrole " + role.getClass().getName() + ". UserIdId is null.");
        Objects.requireNonNull(orgId, () -> "Cannot get templates for given userrole " + role.getClass().getName() + ". OrgId is null.");

        final SecSignID secSignIdObj = this.secSignIdService.getSecSignIdForUser(userId, orgId);
        // A user without a SecSignID gets an empty list. That result is not cached, so the lookup
        // repeats on every call.
        if (secSignIdObj == null) {
            return new ArrayList<>();
        }

        final Class<? extends WorkflowLinkHandler> clazz = role.getClass();
        final String userRoleName = role.getClass().getSimpleName();
        Logger.logInfo("Get workflow templates for user " + userId + " with role " + userRoleName);

        // A cache hit skips every group lookup below. Group changes show up only after expiry or
        // clearTemplateCache.
        final Optional<TemplateList> cachedTemplates = getCachedTemplates(userId, userRoleName);
        if (cachedTemplates.isPresent()) {
            Logger.logSevere("Found workflow templates for user " + userId + " with role "
                    + userRoleName + " in session cache.");
            return (List<WorkflowTemplate>) cachedTemplates.get();
        }

        // First, get the user groups to which the user belongs. These group IDs
        // are added to the WorkflowTemplate search filter.
        final UserGroupDao dirUserGroupDao = DaoFactory.getDao(UserGroupDao.class);
        final List<UserGroup> userGroups =
                dirUserGroupDao.getUserGroups(userId,
                        false,
                        false,
                        this.connection);

        // newInstance needs an accessible no-arg constructor on the role class. Otherwise it
        // throws InstantiationException or IllegalAccessException.
        final WorkflowLinkHandler clearAll = clazz.newInstance();
        // This one instance is shared as the field pattern of every union member and of the final
        // pattern.
        clearAll.setTemplateId(1L);

        // Build a union pattern with one entry per user group.
        final WorkflowLinkHandler userGroupUnionPattern = clazz.newInstance();
        Set<Long> userGroupIds;
        if (!userGroups.isEmpty()) {
            // Collected for the duplicate check on bound user groups further below.
            userGroupIds = userGroups.stream().map(UserGroup::getId).collect(Collectors.toSet());
            for (final UserGroup ug : userGroups) {
                final WorkflowLinkHandler role2 = clazz.newInstance();
                role2.setUserGroupId(ug.getId());
                role2.setSelectPattern((BusinessObject) clearAll);
                role2.setTableName(userRoleName);
                try {
                    userGroupUnionPattern.addOrPattern((BusinessObject) role2);
                } catch (final DatabaseException e) {
                    throw new RestException("Cannot add usergroup union pattern", e);
                }
            }
        } else {
            userGroupIds = Collections.emptySet();
        }

        // Now, we get the user's contacts directory group ID and use that as pattern as well.
        final Set<Long> contactGroupIds = this.contactDirService.getGroupIdsOfSecSignId(orgId, secSignIdObj.getUserName());
        if (!contactGroupIds.isEmpty()) {
            for (final Long id : contactGroupIds) {
                final WorkflowLinkHandler role2 = clazz.newInstance();
                role2.setContactDirGroupId(id);
                role2.setSelectPattern((BusinessObject) clearAll);
                role2.setTableName(userRoleName);
                try {
                    userGroupUnionPattern.addOrPattern((BusinessObject) role2);
                } catch (final DatabaseException e) {
                    throw new RestException("Cannot add contact dir group union pattern", e);
                }
            }
        }

        final Set<Long> genericUserGroupIds = new HashSet<>();
        final List<? extends DirectoryGroup> groups =
                this.userGroupService.getExternalUserGroups(secSignIdObj, orgId);
        for (final DirectoryGroup dg : groups) {
            if (dg.getGenericUserGroupId().isPresent()) {
                final WorkflowLinkHandler role2 = clazz.newInstance();
                role2.setGenericUserGroupId(dg.getGenericUserGroupId().get());
                role2.setSelectPattern((BusinessObject) clearAll);
                role2.setTableName(userRoleName);
                try {
                    userGroupUnionPattern.addOrPattern((BusinessObject) role2);
                } catch (final DatabaseException e) {
                    throw new RestException("Cannot add user generic usergroup id union pattern", e);
                }

                // Remember generic user group IDs to get their user group bindings later on.
                if (dg.isGeneric()) {
                    genericUserGroupIds.add(dg.getGenericUserGroupId().get());
                }
            }
        }

        if (!genericUserGroupIds.isEmpty()) {
            final Set<Long> genericGroupUserGroupIds = new HashSet<>();
            final UserGroupBindingDao ugBindDao = DaoFactory.getDao(UserGroupBindingDao.class);
            final GenericUserGroupDao genericGroupDao = DaoFactory.getDao(GenericUserGroupDao.class);

            for (final Long genericGroupId : genericUserGroupIds) {
                final ExtUserGroup extUserGroup = (ExtUserGroup) genericGroupDao.resolveGroupById(genericGroupId, this.connection);
                final List<Long> genericGroupUserGroups = ugBindDao.getUserGroupIds(extUserGroup.getId(), this.connection);
                if (CollectionUtils.isNotEmpty(genericGroupUserGroups)) {
                    genericGroupUserGroupIds.addAll(genericGroupUserGroups);
                }
            }

            // Add the generic group user group IDs to the search. But ignore such user group
            // IDs which were already added above.
            if (!genericGroupUserGroupIds.isEmpty()) {
                for (final Long ugId : genericGroupUserGroupIds) {
                    // Ignore already added user group IDs.
                    if (userGroupIds.contains(ugId)) {
                        continue;
                    }

                    final WorkflowLinkHandler role2 = clazz.newInstance();
                    role2.setUserGroupId(ugId);
                    role2.setSelectPattern((BusinessObject) clearAll);
                    role2.setTableName(userRoleName);
                    try {
                        userGroupUnionPattern.addOrPattern((BusinessObject) role2);
                    } catch (final DatabaseException e) {
                        throw new RestException("Cannot add usergroup union pattern", e);
                    }
                }
            }
        }

        // Find all workflow templates that match the user directly.
        final WorkflowLinkHandler userUnionPattern = clazz.newInstance();
        userUnionPattern.setUserIdId(userId);
        userUnionPattern.setSelectPattern((BusinessObject) clearAll);
        userUnionPattern.setTableName(userRoleName);
        try {
            userGroupUnionPattern.addOrPattern((BusinessObject) userUnionPattern);
        } catch (final DatabaseException e) {
            throw new RestException("Cannot add user user union pattern", e);
        }

        // This is the same object as userGroupUnionPattern, so the settings below also apply to
        // it.
        final WorkflowLinkHandler finalSearchPattern = userGroupUnionPattern;
        finalSearchPattern.setSelectPattern((BusinessObject) clearAll);
        finalSearchPattern.setTableName(userRoleName);

        // Search for non-running, non-one-time, internal templates of the organization.
        final WorkflowTemplate searchQuery = new WorkflowTemplate();
        searchQuery.setOrgId(orgId);
        searchQuery.setRunningTemplate(false);
        searchQuery.setOneTimeTemplate(false);
        searchQuery.setInternalTemplate(true);
        // now search for all Templates that match the query.
        try {
            searchQuery.addCondition("workflowTemplateId", 12,
                    (BusinessObject) finalSearchPattern);
        } catch (final DatabaseException e) {
            throw new RestException("Cannot get workflows for role " + role + " with pattern "
                    + finalSearchPattern, e);
        }
        final WorkflowTemplateMapper dao = DaoFactory.getDao(WorkflowTemplateMapper.class);
        final List<WorkflowTemplate> templateList = dao.findMatching(searchQuery, this.connection);

        // Cache for 30 minutes.
        cacheTemplates(userId, userRoleName, templateList, 1800000L);

        Logger.logInfo("Found " + CollectionUtils.size(templateList) + " workflow templates"
                + " for user " + userId + " with role " + userRoleName);
        return templateList;
    }

    /**
     * Get all workflow templates that were created by the given user ID.
     * Use only templateIds, all other informations, especially template documents, cannot be
     * assured to be correct.
     * The list may be empty.
     *
     * @param creatorUserId UserIdId of the user who created the template.
     * @param orgId Organization ID.
     * @return List of workflow templates with only template ID created by this user.
     * @throws RestException
     */
    @NotNull
    public List<WorkflowTemplate> getUserCreatedTemplates(
            @NotNull final Long creatorUserId,
            @NotNull final Long orgId)
            throws RestException {

        Objects.requireNonNull(creatorUserId, "Cannot get user created templates. Creator useridId is null.");
        Objects.requireNonNull(orgId, "Cannot get user created templates. OrgId is null.");

        // "UserCreated" keeps this list apart from the role-based lists cached for the same user.
        final String userRoleName = "UserCreated";

        final Optional<TemplateList> cachedTemplates = getCachedTemplates(creatorUserId, userRoleName);
        if (cachedTemplates.isPresent()) {
            Logger.logSevere("Found workflow templates created by user " + creatorUserId
                    + " in session cache.");
            return (List<WorkflowTemplate>) cachedTemplates.get();
        }

        Logger.logInfo("Get workflow templates created by user " + creatorUserId);

        // Search for non-running, non-one-time, internal templates created by the user.
        final WorkflowTemplate searchQuery = new WorkflowTemplate();
        searchQuery.setOrgId(orgId);
        searchQuery.setCreatorId(creatorUserId);
        searchQuery.setRunningTemplate(false);
        searchQuery.setOneTimeTemplate(false);
        searchQuery.setInternalTemplate(true);

        // now search for all Templates
        final WorkflowTemplateMapper dao = DaoFactory.getDao(WorkflowTemplateMapper.class);
        final List<WorkflowTemplate> templateList;
        try {
            templateList = dao.findMatching(searchQuery, this.connection);
        } catch (final SQLException e) {
            throw new RestException("Cannot get template list created by user.", e);
        }

        // Cache for 30 minutes.
        cacheTemplates(creatorUserId, userRoleName, templateList, 1800000L);

        Logger.logInfo("Found " + CollectionUtils.size(templateList) + " workflow templates"
                + " created by user " + creatorUserId);
        return templateList;
    }

    /**
     * Check if the current user has created the template with the given ID.
     *
     * @param docId
     *            The template ID to check.
     * @param orgId
     *            The organization ID used for the check.
     * @return
     *         {@code true} if the user has created the template.
     *
     * @throws RestException
     */
    public boolean hasCreatedTemplate(
            @NotNull final Long docId,
            @NotNull final Long orgId)
            throws RestException {
        Objects.requireNonNull(docId, "Access for document for user cannot be verified. templateId is null");
        Objects.requireNonNull(orgId, "Access for document for user cannot be verified. OrgId is null");
        // Without a user ID there is no lookup. currentUserId() returns the same value, which is
        // known to be non-null here.
        if (this.user.getUserId() == null) {
            return false;
        }

        // Uses the cached list, so a template created in the last 30 minutes may be missing until
        // the cache is cleared.
        final List<WorkflowTemplate> userCreatedTemplates = this.getUserCreatedTemplates(currentUserId(), orgId);
        return userCreatedTemplates.stream().anyMatch(t -> t.getId().equals(docId));
    }

    /**
     * Determines if the current user has acess to use the given template.
     *
     * @param templateId TemplateId. Must not be null.
     * @param orgId Organization ID. Must not be null.
     * @throws RestException
     */
    public boolean hasAccessToTemplate(
            @NotNull final Long templateId,
            @NotNull final Long orgId)
            throws RestException {
        Objects.requireNonNull(templateId, "Access for template for user cannot be verified. templateId is null");
        Objects.requireNonNull(orgId, "Access for template for user cannot be verified. OrgId is null");
        if (this.user.getUserId() == null) {
            return false;
        }

        // Access means the user, one of its groups or a bound group is linked to the template
        // through the access pattern.
        final List<WorkflowTemplate> accessTemplates = this.getAccessTemplates(currentUserId(), orgId);
        return accessTemplates.stream().anyMatch(t -> t.getId().equals(templateId));
    }

    /**
     * Determines if the current user is admin for the given template.
     *
     * @param templateId TemplateId. Must not be null.
     * @param orgId Organization ID. Must not be null.
     * @throws RestException
     */
    public boolean hasAdminAccess(
            @NotNull final Long templateId,
            @NotNull final Long orgId)
            throws RestException {
        Objects.requireNonNull(templateId, "Access for template for user cannot be verified. templateId is null");
        Objects.requireNonNull(orgId, "Access for template for user cannot be verified. OrgId is null");
        if (this.user.getUserId() == null) {
            return false;
        }

        final List<WorkflowTemplate> adminTemplates = this.getAdminTemplates(currentUserId(), orgId);
        return adminTemplates.stream().anyMatch(t -> t.getId().equals(templateId));
    }

    /**
     * Get the workflow template from the db.
     *
     * @param templateId Template id to load. Must not be null.
     * @param orgId Organization ID. Must not be null.
     * @return The entry.
     * @throws RestException
     */
    public WorkflowTemplate getWorkflowTemplate(
            @NotNull final Long templateId,
            @NotNull final Long orgId)
            throws RestException {
        Objects.requireNonNull(templateId, "Cannot get workflow template. templateId is null");
        Objects.requireNonNull(orgId, "Cannot get workflow template. OrgId is null");

        WorkflowTemplate filter = new WorkflowTemplate();
        // Filtering by organization as well makes a template of another organization count as not
        // found.
        filter.setOrgId(orgId);
        filter.setId(templateId);

        try {
            final WorkflowTemplateMapper dao = DaoFactory.getDao(WorkflowTemplateMapper.class);
            final List<WorkflowTemplate> templates = dao.findMatching(filter, this.connection);
            return BaseDao.getSingleResult(templates, "WorkflowTemplate", templateId, false);
        } catch (final SQLException e) {
            throw new RestException("Cannot load workflow template"
                    + " with ID '" + templateId + "'.", e);
        }
    }

}

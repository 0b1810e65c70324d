/*
 * Answers signature-portal requests for workflow portfolios: the lists a user created, started,
 * manages, observes or must sign, single-portfolio and step details, and status changes. List
 * queries are built as query-by-example patterns, WorkflPortfolio templates combined through OR
 * patterns, AND patterns and nested IN conditions on step, signer, manager or observer tables.
 * These run through PortfolioMapper on the injected connection, then go through the status and
 * deleted filters here, and buildPortfolioDetails turns the survivors into maps keyed by portfolio
 * ID string. The current user and org are read from the injected session context on each call
 * rather than cached. recordStepHistory sets the write order: finish the step, leave the
 * collection, update the portfolio row, record history, process closures, then clear approvals.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Registered as a synchronous signature-portal service component whose collaborators are all
 * field-injected; every query in the class uses the injected connection, and every user or org ID
 * not passed in comes from sessionContext through getCurrentUserId and getCurrentOrgId.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SignaturePortalPortfolioServiceImpl implements PortfolioService {

    @Injected
    private RequestContext organisationService;
    /**
     * Shared by every DAO, repository and helper call in the class, so all reads and the updates
     * in updatePortfolioStatus, finalizePortfolio and refreshPortfolio go through this one
     * connection.
     */
    @Injected
    private Connection connection;
    @Injected
    private WorkflowConfigService workflowConfigService;
    @Injected
    private SecSignIdProvider secSignIdService;
    @Injected
    private IdProfileService userAttributeService;
    @Injected
    private IdProfileStore signerAttributeService;
    /**
     * Source of the logged-in user ID and org ID; when it is an ExternalSignatureSession, its hash
     * ID replaces the user ID as modifier, signer and exthash, and its signer email selects the
     * external-signer list.
     */
    @Injected
    private SessionContext sessionContext;
    @Injected
    private UserIdService userIdService;
    @Injected
    private PatternUnion signerResolver;
    @Injected
    private DataPermissionChecker accessChecker;
    @Injected
    private WorkflowAccessChecker operationAuthorizer;
    @Injected
    private UserGroupService workflowRuleService;
    @Injected
    private WorkflowPortfolioStepService portfolioStepService;
    @Injected
    private WorkflowPortfolioService workflowTemplateService;
    @Injected
    private WorkflStepHandler authenticationService;
    @Injected
    private PortfolioRepository portfolioRepository;
    @Injected
    private ContactDirectoryGroupService contactDirGroupService;
    @Injected
    private PortfolioLookup portfolioLookup;
    @Injected
    private OrgContextProvider workflowCollectionProvider;
    @Injected
    private HistoryRecorder historyRecorder;
    @Injected
    private WorkflowClosureProcessor eventPublisher;

    /**
     * Rights checked with hasAnyRight in findPortfoliosByFilter; a caller holding either one gets
     * the org-wide list built with a null user ID, while a caller holding neither falls back to
     * their own list.
     */
    private static final String[] restOperationNames = new String[] { "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList" };

    @Override
    public Map<String, Object> findPortfolioDetails(Long userId, Boolean signed, Boolean pending, Set<FilterCondition<?>> filters)
            throws SQLException, RestException, ServiceException {
        Long currentUserId = this.getCurrentUserId();
        // No session user means no identity to compare or fall back to, so the request is refused
        // with HTTP status 401 before any query runs.
        if (currentUserId == null) {
            throw new RestException("Cannot get portfolio details list. A user must be logged in.", 401);
        }
        // A null userId never equals the current user, so an org-wide request always goes through
        // the data-access check.
        if (!currentUserId.equals(userId)) {
            this.accessChecker.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }
        return this.getCreatedPortfolioDetails(userId, filters, pending, signed, this.getCurrentOrgId());
    }

    /**
     * Collects the created, started, managed and observed portfolios, then builds maps with
     * documents included unfiltered and no step data. Whether document names are loaded depends on
     * the org flag read here. When the org shows direct-signature portfolios, those are added as
     * well; because both maps are keyed by portfolio ID string, putAll replaces an entry already
     * present for the same ID.
     */
    private final Map<String, Object> getCreatedPortfolioDetails(Long userId, Set<FilterCondition<?>> filters, Boolean pending, Boolean signed, Long orgId)
            throws RestException, SQLException, ServiceException {
        List<WorkflPortfolio> portfolios = this.getCreatedPortfolios(userId, filters, pending, signed, orgId);
        WorkflowConf conf = this.workflowConfigService.getConfig(orgId);
        boolean showDocName = conf.getBooleanValue("showdocname_in_startedworkflow_list");
        long startTime = System.currentTimeMillis();
        Map<String, Object> details = this.buildPortfolioDetails(portfolios, true, showDocName, false);
        Logger.logSevere("Getting details for created portfolios including steps took " + (System.currentTimeMillis() - startTime) + "ms.");
        if (conf.getBooleanValue("show_directsignature_portfolios_in_startedworklow_list")) {
            // The direct-signature lookup is per owner, so an org-wide request (null userId) falls
            // back to the session user.
            Long ownerId = userId != null ? userId : this.getCurrentUserId();
            // The callback applies the same filter set to the DAO's pattern. It cannot throw
            // checked exceptions, so failures are rethrown as IllegalArgumentException. The result
            // then drops portfolios whose status counts as deleted and removes duplicates.
            details.putAll(this.buildPortfolioDetails(DaoFactory.getDao(PortfolioMapper.class).findDirectSignaturePortfolios(ownerId, orgId, portfolio -> {
                try {
                    this.applyPortfolioFilters(filters, portfolio);
                } catch (RestException | DatabaseException e) {
                    throw new IllegalArgumentException("Cannot apply workflow template filter.", e);
                }
            }, this.connection).stream().filter(portfolio -> {
                return !WorkflPfStatusDao.isDeleted(portfolio.getStatus());
            }).distinct().collect(Collectors.toList()), true, showDocName, false));
        }
        return details;
    }
    @NotNull
    private final List<WorkflPortfolio> getCreatedPortfolios(Long userId, Set<FilterCondition<?>> filters, Boolean pending, Boolean signed, Long orgId)
            throws RestException, SQLException, ServiceException {
        long startTime = System.currentTimeMillis();
        UserId id = null;
        if (userId == null) {
            Logger.logInfo("Get portfolio list");
        } else {
            // The resolved UserId is used only in the log lines here and at the end of the method.
            id = this.userIdService.getUserForOrg(userId, this.sessionContext.getOrgId());
            Logger.logInfo("Get portfolios created by user " + id);
        }
        PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        WorkflPortfolio portfolio = new WorkflPortfolio();
        if (userId != null) {
            // With signed true, the user is matched as the one who started the portfolio;
            // otherwise as its creator. A null userId leaves both unset, so the pattern spans the
            // whole org.
            if (ObjectUtils.toBoolean(signed)) {
                portfolio.setStartedBy(userId);
            } else {
                portfolio.setCreatedBy(userId);
            }
        }
        portfolio.setOrgId(orgId);
        portfolio.setTableName("WorkflPortfolio");
        // pending takes precedence. pending true pins status 8 whatever signed is; otherwise
        // signed false pins status 1. When both are null, or signed is true and pending is not, no
        // status is constrained.
        if (ObjectUtils.isTrue(pending)) {
            portfolio.setStatus(Integer.valueOf(8));
        } else if (ObjectUtils.isFalse(signed)) {
            portfolio.setStatus(Integer.valueOf(1));
        }
        try {
            this.applyPortfolioFilters(filters, portfolio);
        } catch (DatabaseException dbe) {
            throw new RestException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolio, dbe);
        }
        // Applies only when neither signed nor pending was given. The unstarted pattern (status 1,
        // same creator and filters) is ORed with the base pattern in a fresh union object, which
        // then replaces portfolio for the query.
        if (this.workflowConfigService.getConfig(orgId).getBooleanValue("show_unstarted_workflows_in_startedworklow_list")
                && signed == null
                && pending == null) {
            WorkflPortfolio unstartedPattern = new WorkflPortfolio();
            if (userId != null) {
                unstartedPattern.setCreatedBy(userId);
            }
            unstartedPattern.setOrgId(orgId);
            unstartedPattern.setTableName("WorkflPortfolio");
            unstartedPattern.setStatus(Integer.valueOf(1));
            try {
                this.applyPortfolioFilters(filters, unstartedPattern);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolio, dbe);
            }
            WorkflPortfolio unionPattern = new WorkflPortfolio();
            try {
                unionPattern.addOrPattern(unstartedPattern);
                unionPattern.addOrPattern(portfolio);
                portfolio = unionPattern;
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot set created union pattern to get portfolios of user for workflow pattern " + portfolio, dbe);
            }
        }
        List<WorkflPortfolio> portfolios = new ArrayList<>(portfolioDao.findByPattern(portfolio, this.connection));

        // Manager and observer matches only make sense for a concrete user, so an org-wide request
        // skips both extra queries.
        if (userId != null) {
            SecSignID secSignId = this.secSignIdService.getSecSignIdForUser(userId, orgId);
            // Templates select the portfolio ID column for the nested IN patterns
            WorkflPfManager managerTemplate = new WorkflPfManager();
            managerTemplate.setWorkflPortfolioId(1L);
            WorkflPfObserver observerTemplate = new WorkflPfObserver();
            observerTemplate.setWorkflPortfolioId(1L);
            WorkflPfManager managerUnion = new WorkflPfManager();
            WorkflPfObserver observerUnion = new WorkflPfObserver();
            // Builds one manager pattern per group the resolver reports, matching exactly one
            // group kind. User group wins over contact-directory group, which wins over generic
            // group. When all three IDs are null it returns null instead of a pattern.
            PatternUnion.GroupPatternFactory<WorkflPfManager> managerPatternCallback = (userGroupId, contactDirGroupId, genericGroupId) -> {
                WorkflPfManager managerGroup = new WorkflPfManager();
                managerGroup.setUserGroupId(userGroupId);
                managerGroup.setSelectPattern(managerTemplate);
                managerGroup.setTableName("WorkflPfManager");
                if (userGroupId != null) {
                    managerGroup.setUserGroupId(userGroupId);
                } else if (contactDirGroupId != null) {
                    managerGroup.setContactDirGroupId(contactDirGroupId);
                } else {
                    if (genericGroupId == null) {
                        return null;
                    }
                    managerGroup.setGenericUserGroupId(genericGroupId);
                }
                return managerGroup;
            };
            // Same precedence as the manager factory, producing WorkflPfObserver patterns whose
            // select template yields the portfolio ID column.
            PatternUnion.GroupPatternFactory<WorkflPfObserver> observerPatternCallback = (userGroupId, contactDirGroupId, genericGroupId) -> {
                WorkflPfObserver observerGroup = new WorkflPfObserver();
                observerGroup.setSelectPattern(observerTemplate);
                observerGroup.setTableName("WorkflPfObserver");
                if (userGroupId != null) {
                    observerGroup.setUserGroupId(userGroupId);
                } else if (contactDirGroupId != null) {
                    observerGroup.setContactDirGroupId(contactDirGroupId);
                } else {
                    if (genericGroupId == null) {
                        return null;
                    }
                    observerGroup.setGenericUserGroupId(genericGroupId);
                }
                return observerGroup;
            };
            // union becomes true only when the resolver reports that it added group patterns;
            // without a SecSignID for the user no group lookup happens, and only the direct user
            // patterns below are used.
            boolean union = false;
            if (secSignId != null) {
                union = this.signerResolver.addManagerAndObserverGroupPatterns(secSignId, managerUnion, managerPatternCallback, observerUnion, observerPatternCallback);
            }
            WorkflPfManager managerUserPattern = new WorkflPfManager();
            managerUserPattern.setUserId(userId);
            managerUserPattern.setSelectPattern(managerTemplate);
            managerUserPattern.setTableName("WorkflPfManager");
            WorkflPfObserver observerUserPattern = new WorkflPfObserver();
            observerUserPattern.setUserId(userId);
            observerUserPattern.setSelectPattern(observerTemplate);
            observerUserPattern.setTableName("WorkflPfObserver");

            // With groups present, the user's own manager and observer rows are ORed into the
            // group unions. Otherwise the plain user patterns replace the empty union objects, so
            // the IN subselects below are never empty patterns.
            if (union) {
                try {
                    managerUnion.addOrPattern(managerUserPattern);
                } catch (DatabaseException dbe) {
                    throw new RestException("Cannot add portfolio manager user union pattern", dbe);
                }
                try {
                    observerUnion.addOrPattern(observerUserPattern);
                } catch (DatabaseException dbe) {
                    throw new RestException("Cannot add portfolio observer user union pattern", dbe);
                }
            } else {
                managerUnion = managerUserPattern;
                observerUnion = observerUserPattern;
            }

            // Query for managed portfolios: same org, status 8 when pending is true, portfolio ID
            // IN the manager subselect, plus the request filters. The signed flag is not applied
            // to this query.
            WorkflPortfolio managedPortfoliosTemplate = new WorkflPortfolio();
            managedPortfoliosTemplate.setOrgId(orgId);
            managedPortfoliosTemplate.setTableName("WorkflPortfolio");
            if (ObjectUtils.isTrue(pending)) {
                managedPortfoliosTemplate.setStatus(8);
            }
            try {
                // Table name and select template are set here because the union object may be the
                // freshly created one, which had neither.
                managerUnion.setTableName("WorkflPfManager");
                managerUnion.setSelectPattern(managerTemplate);
                managedPortfoliosTemplate.addCondition("workflPortfolioId", 12, managerUnion);
                this.applyPortfolioFilters(filters, managedPortfoliosTemplate);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot set QBE IN pattern fort portfolios managed by user", dbe);
            }
            List<WorkflPortfolio> managedPortfolios = portfolioDao.findByPattern(managedPortfoliosTemplate, this.connection);
            if (CollectionUtils.isNotEmpty(managedPortfolios)) {
                // Stamping managedBy makes applyPortfolioChanges add the managedby user info to
                // each map. The same holds for observedBy at the observer step below.
                for (WorkflPortfolio p : managedPortfolios) {
                    p.setManagedBy(userId);
                }
                portfolios = CollectionUtils.merge(portfolios, managedPortfolios);
            }
            WorkflPortfolio observedPortfoliosTemplate = new WorkflPortfolio();
            observedPortfoliosTemplate.setOrgId(orgId);
            observedPortfoliosTemplate.setTableName("WorkflPortfolio");
            if (ObjectUtils.isTrue(pending)) {
                observedPortfoliosTemplate.setStatus(8);
            }
            try {
                observerUnion.setTableName("WorkflPfObserver");
                observerUnion.setSelectPattern(observerTemplate);
                observedPortfoliosTemplate.addCondition("workflPortfolioId", 12, observerUnion);
                this.applyPortfolioFilters(filters, observedPortfoliosTemplate);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot set QBE IN pattern fort portfolios observed by user", dbe);
            }
            List<WorkflPortfolio> observedPortfolios = portfolioDao.findByPattern(observedPortfoliosTemplate, this.connection);
            if (!observedPortfolios.isEmpty()) {
                for (WorkflPortfolio p : observedPortfolios) {
                    p.setObservedBy(userId);
                }
                portfolios = CollectionUtils.merge(portfolios, observedPortfolios);
            }
        }
        Logger.logInfo("Found " + portfolios.size() + " portfolios " + (userId != null ? "created (or can be managed) by user " + id : "") + "in " + (System.currentTimeMillis() - startTime) + "ms.");
        // A portfolio found by several of these queries can appear more than once after merging;
        // distinct() in filterPortfolioList removes such repeats by WorkflPortfolio equality.
        return filterPortfolioList(portfolios, ObjectUtils.isNotTrue(pending));
    }
    /**
     * Turns portfolios into detail maps keyed by portfolio ID string. Steps for all IDs come from
     * one batch query, and documents from one batch query only when showDocName is set. With
     * includeSteps, portfolios for which the session user has no current step are skipped.
     * Example: three portfolios, one without a current step for the user, give a map with two
     * entries.
     */
    private final Map<String, Object> buildPortfolioDetails(List<WorkflPortfolio> portfolios, boolean includeDocs, boolean showDocName, boolean includeSteps)
            throws SQLException, RestException, ServiceException {
        if (CollectionUtils.isEmpty(portfolios)) {
            // Returns a new mutable map even for empty input, because getCreatedPortfolioDetails
            // calls putAll on the result.
            return new HashMap<>();
        }
        Logger.logSevere("Get portfolio details for " + portfolios.size() + " portfolios in list.");
        Set<Long> portfolioIds = portfolios.stream().map(BusinessObject::getId).collect(Collectors.toSet());
        WorkflDocumentMapper documentDao = DaoFactory.getDao(WorkflDocumentMapper.class);
        Map<Long, List<Object>> stepsByPortfolio = DaoFactory.getDao(WorkflPfStepMapper.class).getStepsByPortfolioIds(portfolioIds, this.connection);
        Map<Long, List<WorkflDocument>> docsByPortfolio = null;
        if (showDocName) {
            docsByPortfolio = documentDao.findByPortfolioIds(portfolioIds, false, this.connection);
        }
        Map<String, Object> result = new HashMap<>();
        for (WorkflPortfolio portfolio : portfolios) {
            List<WorkflDocument> docs = null;
            Long stepId = null;
            WorkflPfStep step = null;
            if (includeSteps) {
                step = this.getCurrentStep(portfolio);
                if (step == null) {
                    continue;
                }
                stepId = step.getId();
            }
            if (docsByPortfolio != null) {
                // The access check for the document-list operation runs only when documents were
                // loaded, once for each portfolio whose documents go into its entry; stepId is
                // null unless includeSteps is set.
                this.operationAuthorizer.checkPortfolioAccess(portfolio.getId(), stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList");
                docs = docsByPortfolio.get(portfolio.getId());
            }
            // With showDocName off, docs stays null, so the entry's docs list is empty;
            // includeDocs true passes loaded documents through without DocAccessUtil filtering.
            Map<String, Object> details = this.getPortfolioDetailsWithDocuments(portfolio, docs, stepId, includeDocs, false, false);
            // A portfolio ID missing from the batch step map yields a null "steps" value rather
            // than an empty list.
            details.put("steps", stepsByPortfolio.get(portfolio.getId()));
            if (includeSteps && step != null) {
                Map<String, Object> stepReport = this.portfolioStepService.buildStepReport(step, portfolio, false, false, false, false, false);
                details.put("workflowstepidtosign", step.getId());
                details.put("workflowstep", stepReport);
            }
            result.put(portfolio.getId().toString(), details);
        }
        return result;
    }
    @NotNull
    private static List<WorkflPortfolio> filterPortfolioList(List<WorkflPortfolio> portfolios, boolean filterDeleted) {
        Stream stream = portfolios.stream();
        if (filterDeleted) {
            stream = stream.filter((Predicate<WorkflPortfolio>) pf -> {
                return !WorkflPfStatusDao.isDeleted(pf.getStatus());
            });
        }
        return (List) stream.filter((Predicate<WorkflPortfolio>) pf -> {
            return ObjectUtils.isNotTrue(pf.getDeleted());
        }).distinct().collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> findPortfoliosByFilter(Set<FilterCondition<?>> filters, Boolean signed, Boolean pending) throws SQLException, RestException, ServiceException {
        if (!this.accessChecker.hasAnyRight(restOperationNames)) {
            return this.findPortfolioDetails(this.getCurrentUserId(), signed, pending, filters);
        }
        return this.getCreatedPortfolioDetails(null, filters, pending, signed, this.getCurrentOrgId());
    }

    @Override
    public Map<String, Object> findPortfolioSummary(Long userId, boolean signable, Set<FilterCondition<?>> filters) throws RestException, SQLException, ServiceException {
        Long currentUserId = this.getCurrentUserId();
        if (currentUserId == null) {
            throw new RestException("Cannot get portfolio details list. A user must be logged in.", 401);
        }
        if (!currentUserId.equals(userId)) {
            this.accessChecker.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }
        Long orgId = this.getCurrentOrgId();
        long startTime = System.currentTimeMillis();
        List<WorkflPortfolio> list = this.getSignablePortfolios(userId, signable, filters);
        if (signable) {
            Logger.logInfo("Found " + CollectionUtils.sizeOf(list) + " portfolios user '" + userId + "' must sign in org '" + this.organisationService.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - startTime) + "ms.");
        } else {
            Logger.logInfo("Found " + CollectionUtils.sizeOf(list) + " portfolios user '" + userId + "' is signer in org '" + this.organisationService.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - startTime) + "ms.");
        }
        return this.buildSignRequestDetails(list);
    }

    /**
     * Collection assignment runs before the maps are built, so the portfolio objects are read
     * after the collection manager has handled them. The detail maps carry step reports but filter
     * documents by step access.
     */
    private final Map<String, Object> buildSignRequestDetails(List<WorkflPortfolio> list) throws ServiceException, SQLException, RestException {
        this.assignPortfoliosToCollection(list);
        boolean showDocName = this.workflowConfigService.getConfig(this.getCurrentOrgId()).getBooleanValue("showdocname_in_sigrequest_list");
        long startTime = System.currentTimeMillis();
        Map<String, Object> details = this.buildPortfolioDetails(list, false, showDocName, true);
        Logger.logSevere("Getting details for portfolios to be signed including steps took " + (System.currentTimeMillis() - startTime) + "ms.");
        return details;
    }

    @Override
    public long countPendingSigners(@NotNull Long userId) throws RestException, SQLException, ServiceException {
        List<WorkflPortfolio> supplier = this.getSignablePortfolios(userId, true, null);
        return supplier.size();
    }
    @Override
    public long countCompletedSigners(@NotNull Long userId) throws RestException, SQLException, ServiceException {
        List<WorkflPortfolio> supplier = this.getCreatedPortfolios(userId, null, null, null, this.getCurrentOrgId());
        return supplier.size();
    }
    @NotNull
    private final List<WorkflPortfolio> getSignablePortfolios(@NotNull Long userId, boolean signable, @Nullable Set<FilterCondition<?>> filters)
            throws ServiceException, RestException, SQLException {
        List<WorkflPortfolio> list;
        Long orgId = this.getCurrentOrgId();
        UserId id = this.userIdService.getUserForOrg(userId, this.sessionContext.getOrgId());
        if (signable) {
            Logger.logInfo("Retrieve all pending portfolios user '" + id + "' must sign in org '" + this.organisationService.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
        } else {
            Logger.logInfo("Retrieve all portfolios user '" + id + "' is signer in org '" + this.organisationService.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
        }
        SecSignID secSignId = this.secSignIdService.getSecSignIdForUser(userId, orgId);
        WflPfStepSigner template = new WflPfStepSigner();
        // The template makes every signer subselect return the step ID column, which the portfolio
        // and step IN conditions compare against.
        template.setWorkflPfStepId(1L);
        WflPfStepSigner stepSignerUnion = new WflPfStepSigner();
        boolean union = this.signerResolver.addSignerGroupPatterns(secSignId, stepSignerUnion, (userGroupId, contactDirGroupId, genericGroupId) -> {
            WflPfStepSigner stepSignerGroup = new WflPfStepSigner();
            if (userGroupId != null) {
                stepSignerGroup.setUserGroupId(userGroupId);
            } else if (contactDirGroupId != null) {
                stepSignerGroup.setContactDirGroupId(contactDirGroupId);
            } else {
                if (genericGroupId == null) {
                    return null;
                }
                stepSignerGroup.setGenericUserGroupId(genericGroupId);
            }
            // Group rows are matched only when their signer type is GROUP and they are active, so
            // inactive signer rows never put a portfolio on the list.
            stepSignerGroup.setSignerTypeId(Long.valueOf(SignerType.GROUP.getTypeCode()));
            stepSignerGroup.setActive(true);
            stepSignerGroup.setSelectPattern(template);
            stepSignerGroup.setTableName("WflPfStepSigner");
            return stepSignerGroup;
        });
        WflPfStepSigner stepSignerUser = new WflPfStepSigner();
        stepSignerUser.setUserId(userId);
        stepSignerUser.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeCode()));
        stepSignerUser.setActive(true);
        stepSignerUser.setSelectPattern(template);
        stepSignerUser.setTableName("WflPfStepSigner");
        WflPfStepSigner stepSigner = null;
        // The external-username pattern exists only when a SecSignID with a user name is found;
        // the name is lowercased before it is matched.
        if (secSignId != null && secSignId.getUserName() != null) {
            stepSigner = new WflPfStepSigner();
            stepSigner.setExternalUsername(secSignId.getUserName().toLowerCase());
            stepSigner.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeCode()));
            stepSigner.setActive(true);
            stepSigner.setSelectPattern(template);
            stepSigner.setTableName("WflPfStepSigner");
        }
        // With no group patterns and no user name, the user pattern replaces the empty union
        // object. Otherwise it is ORed in, and so is the username pattern when present.
        if (!union && stepSigner == null) {
            stepSignerUnion = stepSignerUser;
        } else {
            try {
                stepSignerUnion.addOrPattern(stepSignerUser);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot add signer portfolio union pattern", dbe);
            }
            if (stepSigner != null) {
                try {
                    stepSignerUnion.addOrPattern(stepSigner);
                } catch (DatabaseException dbe) {
                    throw new RestException("Cannot add extusername signer portfolio union pattern", dbe);
                }
            }
        }
        // The flag is inverted: signable lists use the active-status path, while non-signable
        // lists use the unprocessed-step path, which has no status limit.
        List<WorkflPortfolio> portfolios = this.getSignerPortfolios(stepSignerUnion, !signable, filters);
        Logger.logInfo("Found " + portfolios.size() + " portfolios the user '" + id + "' is signer in. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');

        // Mutates portfolios in place before the visibility filters, which is why
        // getSignerPortfolios returns modifiable lists.
        this.removeForbiddenSignerPortfolios(portfolios, userId, orgId);

        list = filterPortfolioList(filterVisiblePortfolios(portfolios), signable);
        Logger.logInfo(list.size() + " portfolios the user '" + id + "' is signer in after filtering. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');
        return list;
    }

    @NotNull
    private final List<WorkflPortfolio> getExternalSignerPortfolios(@NotNull String externalSignerName, boolean signable, @Nullable Set<FilterCondition<?>> filters)
            throws ServiceException, RestException, SQLException {
        Objects.requireNonNull(externalSignerName, "Cannot retrieve portfolios for external signer. Given external signer name must not be null.");
        if (signable) {
            Logger.logInfo("Retrieve all pending portfolios the external signer '" + externalSignerName + "' must sign. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');
        } else {
            Logger.logInfo("Retrieve all portfolios the external signer '" + externalSignerName + "' is signer in. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');
        }
        WflPfStepSigner template = new WflPfStepSigner();
        template.setWorkflPfStepId(1L);
        WflPfStepSigner stepSigner = new WflPfStepSigner();
        stepSigner.setSelectPattern(template);
        stepSigner.setTableName("WflPfStepSigner");
        stepSigner.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));
        stepSigner.setActive(true);
        stepSigner.setSignerName(externalSignerName.toLowerCase());
        boolean allPortfolios;
        try {
            // Adds a where-function on the SignerName column with code 23, the same code the
            // WorkflowName filter pairs with a lowercased search value.
            stepSigner.addWhereFunctionPattern("SignerName", 23);
            allPortfolios = !signable;
        } catch (ConfigParseException cde) {
            throw new ServiceException("Cannot set lower case for signer name: " + cde.getMessage(), cde);
        }
        List<WorkflPortfolio> portfolios = this.getSignerPortfolios(stepSigner, allPortfolios, filters);
        Logger.logInfo("Found " + portfolios.size() + " portfolios the external signer '" + externalSignerName + "' is signer in. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');

        List<WorkflPortfolio> list = filterPortfolioList(filterVisiblePortfolios(portfolios), signable);
        Logger.logInfo(list.size() + " portfolios the external signer '" + externalSignerName + "' is signer in after filtering. Org for signer is: '" + this.organisationService.getOrgName(this.getCurrentOrgId(), this.connection) + "' (" + this.getCurrentOrgId() + ')');
        return list;
    }

    @NotNull
    private final List<WorkflPortfolio> getSignerPortfolios(@NotNull WflPfStepSigner stepSigner, boolean allPortfolios, @Nullable Set<FilterCondition<?>> filters) throws RestException,
            SQLException {
        Long orgId = this.getCurrentOrgId();
        PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        if (allPortfolios) {
            WorkflPortfolio portfolioTemplate = new WorkflPortfolio();
            try {
                WorkflPfStep step = new WorkflPfStep();
                // The step template makes the step subselect return portfolio IDs; the signer
                // pattern inside it narrows steps to those with a matching signer row.
                step.setWorkflPortfolioId(Long.valueOf(1L));
                WorkflPfStep step2 = new WorkflPfStep();
                step2.addCondition("workflPfStepId", 12, stepSigner);
                step2.setProcessed(Boolean.FALSE);
                step2.setTableName("WorkflPfStep");
                step2.setSelectPattern(step);
                portfolioTemplate.setOrgId(orgId);
                portfolioTemplate.addCondition("WorkflPortfolioId", 12, step2);
                portfolioTemplate.setTableName("WorkflPortfolio");
                this.applyPortfolioFilters(filters, portfolioTemplate);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot get portfolios for user as signer for nested pattern", dbe);
            }
            return new ArrayList<>(portfolioDao.findByPattern(portfolioTemplate, this.connection));
        }
        WorkflPortfolio portfolioTemplate = new WorkflPortfolio();
        portfolioTemplate.setOrgId(orgId);
        try {
            // Both callers already set this table name, and setting it again here keeps the IN
            // condition valid for any signer pattern passed in.
            stepSigner.setTableName("WflPfStepSigner");
            portfolioTemplate.addCondition("workflPfStepId", 12, stepSigner);
            portfolioTemplate.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
            this.applyPortfolioFilters(filters, portfolioTemplate);
        } catch (DatabaseException dbe) {
            throw new RestException("Cannot get portfolios user is signer in workflow portfolio steps for pattern list", dbe);
        }
        List<WorkflPortfolio> result = new ArrayList<>(portfolioDao.findByPattern(portfolioTemplate, this.connection));

        // The count query uses no filters and no signer condition. It only decides whether the
        // more expensive nested query for unordered portfolios is worth running; when the org has
        // no active unordered portfolio, that query is skipped.
        WorkflPortfolio noOrderQuery = new WorkflPortfolio();
        noOrderQuery.setOrdered(false);
        noOrderQuery.setOrgId(orgId);
        try {
            noOrderQuery.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
        } catch (DatabaseException dbe) {
            throw new RestException("Cannot get number of unordered portfolios in org", dbe);
        }
        boolean hasUnordered = portfolioDao.count(noOrderQuery, this.connection) > 0L;

        if (hasUnordered) {
            WorkflPortfolio nestedPortfolioTemplate = new WorkflPortfolio();
            nestedPortfolioTemplate.setOrgId(orgId);
            try {
                WorkflPfStep step3 = new WorkflPfStep();
                step3.setWorkflPortfolioId(Long.valueOf(1L));
                WorkflPfStep step4 = new WorkflPfStep();
                step4.addCondition("workflPfStepId", 12, stepSigner);
                step4.setProcessed(Boolean.FALSE);
                step4.setSkipped(false);
                step4.setTableName("WorkflPfStep");
                step4.setSelectPattern(step3);
                nestedPortfolioTemplate.setTableName("WorkflPortfolio");
                nestedPortfolioTemplate.setOrdered(false);
                nestedPortfolioTemplate.addCondition("workflPortfolioId", 12, step4);
                nestedPortfolioTemplate.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
                this.applyPortfolioFilters(filters, nestedPortfolioTemplate);
            } catch (DatabaseException dbe) {
                throw new RestException("Cannot get portfolios for user as signer for nested pattern", dbe);
            }
            List<WorkflPortfolio> nestedResult = portfolioDao.findByPattern(nestedPortfolioTemplate, this.connection);
            if (!nestedResult.isEmpty()) {
                // Portfolios found by both queries are appended twice; the callers remove the
                // repeats through the distinct() in filterPortfolioList.
                result.addAll(nestedResult);
            }
        }
        return result;
    }

    @NotNull
    private static List<WorkflPortfolio> filterVisiblePortfolios(List<WorkflPortfolio> list) {
        return list.stream().filter(portfolio -> !WorkflPfStatusDao.isHiddenStatus(portfolio.getStatus().intValue())).collect(Collectors.toList());
    }

    /**
     * Resolves the step for the session user, not for any userId passed to the list methods, so
     * lists built for another user still use the caller's step.
     */
    public WorkflPfStep getCurrentStep(WorkflPortfolio portfolio) throws SQLException, RestException, ServiceException {
        return this.portfolioStepService.getStepForPortfolio(getCurrentUserId(), portfolio);
    }

    /**
     * Builds one portfolio's map: entity fields, then changes and user info from
     * applyPortfolioChanges, then approval data for approval workflows, plus a "docs" list. With
     * includeDocs set, the given documents are used as they are. Otherwise they go through
     * DocAccessUtil for the step, which defaults to the portfolio's current step when stepId is
     * null.
     */
    public Map<String, Object> getPortfolioDetailsWithDocuments(WorkflPortfolio portfolio, List<WorkflDocument> docs, Long stepId, boolean includeDocs, boolean filterDocs,
                                                                boolean filterSteps)
            throws SQLException, RestException, ServiceException {
        Long portfolioId = portfolio.getId();
        Map<String, Object> map = BaseDao.toMap(portfolio);
        this.applyPortfolioChanges(portfolio, map);
        if (PortfolioMapper.isApprovalWorkflow(portfolio)) {
            this.addApprovalDetails(portfolio, map);
        }

        if (stepId == null) {
            stepId = portfolio.getCurrentStepId();
        }
        List<WorkflDocument> visibleDocs;
        if (includeDocs) {
            visibleDocs = docs;
        } else {
            visibleDocs = DocAccessUtil.filterDocuments(docs, portfolio, stepId, filterDocs, filterSteps, this.organisationService, this.connection);
        }
        List<Object> docList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(visibleDocs)) {
            for (WorkflDocument document : visibleDocs) {
                // Every document must belong to this portfolio; one foreign document aborts the
                // whole map with HTTP status 500 instead of being skipped.
                if (portfolioId.equals(document.getPortfolioId())) {
                    docList.add(SignDocument.toMap(document));
                    continue;
                }
                throw new RestException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
            }
        }
        map.put("docs", docList);
        return map;
    }

    @Override
    public WorkflPortfolio loadPortfolio(Long id) throws RestException {
        return this.getPortfolioForUser(id, true);
    }

    @Override
    public WorkflPortfolio getPortfolioForUser(Long id, boolean displayMe) throws RestException {
        return this.portfolioLookup.getPortfolio(this.getCurrentOrgId(), id, displayMe, this.sessionContext);
    }

    @Override
    public Map<String, Object> findPortfoliosById(Set<Long> ids) throws RestException, ServiceException, SQLException {
        try {
            return this.buildPortfolioDetails(this.portfolioRepository.findByIds(ids), true, false, false);
        } catch (DaoException daoEx) {
            throw new RestException("Workflow portfolio with IDs '" + ids.toString() + "' could not be found.", daoEx);
        }
    }

    /**
     * Only when the org's forbid-same-signer flag is set: it removes each portfolio for which the
     * step service's checkPortfolioAccess returns false for this user. The list is changed in
     * place. Any exception, including one thrown by the config or access check, is wrapped in a
     * RestException.
     */
    private final void removeForbiddenSignerPortfolios(List<WorkflPortfolio> portfolios, Long userId, Long orgId) throws ServiceException, RestException {
        try {
            if (CollectionUtils.isEmpty(portfolios)) {
                return;
            }
            if (!this.workflowConfigService.hasForbidSameSignerFlag(orgId)) {
                return;
            }
            List<Long> forbiddenPfs = new ArrayList<>();
            for (WorkflPortfolio pf : portfolios) {
                // IDs are collected first and removed afterwards, so the list is not modified
                // while it is being iterated.
                boolean userLastSign = this.portfolioStepService.checkPortfolioAccess(pf, userId);
                if (!userLastSign) {
                    forbiddenPfs.add(pf.getId());
                }
            }
            int sizeBefore = portfolios.size();
            if (!forbiddenPfs.isEmpty()) {
                portfolios.removeIf(p -> {
                    return forbiddenPfs.contains(p.getId());
                });
            }
            int sizeAfter = portfolios.size();
            Logger.logTrace(sizeBefore - sizeAfter + " portfolios filtered from pending view");
            return;
        } catch (Exception ex) {
            throw new RestException("Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on", ex);
        }
    }

    /**
     * Uses one collection manager from the org context for the whole list and hands it each
     * portfolio with the session user's current step. Portfolios without such a step are left out,
     * and an empty or null list returns immediately.
     */
    public void assignPortfoliosToCollection(List<WorkflPortfolio> portfolios) throws SQLException, RestException, ServiceException {
        if (CollectionUtils.isEmpty(portfolios)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        WorkflowCollectionManager collectionManager = this.workflowCollectionProvider.getOrgContext();
        for (WorkflPortfolio portfolio : portfolios) {
            WorkflPfStep step = this.getCurrentStep(portfolio);
            if (step == null) {
                continue;
            }
            collectionManager.assign(portfolio, step, this.organisationService, this.connection);
        }
        Logger.logSevere("Assigning " + CollectionUtils.sizeOf(portfolios) + " workflow portfolios to a workflow collection took " + (System.currentTimeMillis() - startTime) + "ms.");
    }

    @Override
    public void refreshPortfolios() throws SQLException, RestException, ServiceException {
        List<WorkflPortfolio> list;
        if (this.sessionContext instanceof ExternalSignatureSession) {
            list = this.getExternalSignerPortfolios(((ExternalSignatureSession) this.sessionContext).getSignerEmail(), true, null);
        } else {
            list = this.getSignablePortfolios(this.getCurrentUserId(), true, null);
        }
        this.assignPortfoliosToCollection(list);
    }

    @Override
    public Map<String, Object> applyPortfolioChanges(WorkflPortfolio portfolio, Map<String, Object> map) throws ServiceException, SQLException, RestException {
        Long id = portfolio.getId();
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("portfolioid", id);
        map.put("portfolioname", portfolio.getName());
        map.put("portfolionote", portfolio.getNote());
        map.put("workflowcontextid", portfolio.getWorkflowContextId());
        map.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
        // The collection ID is written under both workflowcollectionid and collectionid, so
        // readers of either key get the same value.
        map.put("collectionid", portfolio.getWorkflowCollectionId());
        if (portfolio.getBulkSignProcessId() != null) {
            map.put("bulkSignProcessId", portfolio.getBulkSignProcessId());
        }
        try {
            map.putAll(this.userAttributeService.getUserInfoMap("createdby", portfolio.getCreatedBy()));
            map.putAll(this.userAttributeService.getUserInfoMap("modifiedby", portfolio.getModifiedBy()));
        } catch (Exception exc) {}
        try {
            map.putAll(this.userAttributeService.getUserInfoMap("startedby", portfolio.getStartedBy()));
            // Placed inside the startedby try, so startedbyname is missing whenever that lookup
            // throws.
            map.put("startedbyname", portfolio.getStartedByName());
        } catch (Exception exc) {}
        try {
            map.putAll(this.userAttributeService.getUserInfoMap("lockedby", portfolio.getLockedBy()));
        } catch (Exception exc) {}
        try {
            map.putAll(this.userAttributeService.getUserInfoMap("managedby", portfolio.getManagedBy()));
        } catch (Exception exc) {}
        try {
            map.putAll(this.userAttributeService.getUserInfoMap("observedby", portfolio.getObservedBy()));
        } catch (Exception exc) {}
        Long extHash;
        // External sessions identify themselves by hash ID; for logged-in users the user ID goes
        // into exthash instead.
        if (this.sessionContext instanceof ExternalSignatureSession) {
            extHash = ((ExternalSignatureSession) this.sessionContext).getHashId();
        } else {
            extHash = this.getCurrentUserId();
        }
        map.put("exthash", extHash);
        List<WorkflPfMetaData> metaDataList = DaoFactory.getDao(PfMetaDataService.class).getMetaDataResolvingTypes(id, this.getCurrentOrgId(), true, this.connection);
        if (!metaDataList.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (WorkflPfMetaData metaData : metaDataList) {
                list.add(PfMetaDataService.toMap(metaData));
            }
            map.put("metadata", list);
            Map<String, String> dataMap = PfMetaDataService.toNameValueMap(metaDataList);
            // Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
            // null and therefore false, so no redirect keys are added.
            if (Boolean.parseBoolean(dataMap.get("redirectToApplicationAtWorkflowEnd.Enabled"))) {
                String url = dataMap.get("redirectToApplicationAtWorkflowEnd.Url");
                String dURL = dataMap.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
                String name = dataMap.get("redirectToApplicationAtWorkflowEnd.Name");
                String message = dataMap.get("redirectToApplicationAtWorkflowEnd.Message");
                String timeout = dataMap.get("redirectToApplicationAtWorkflowEnd.Timeout");
                // When the org flag is set, portfolioid is appended to both the success and
                // decline URLs, so the target application receives the portfolio ID.
                if (this.workflowConfigService.getConfig(this.getCurrentOrgId()).getBooleanValue("redirecturl_add_portfolioid")) {
                    url = HttpUrl.append(url, "portfolioid=" + id);
                    dURL = HttpUrl.append(dURL, "portfolioid=" + id);
                }
                map.put("redirect", Boolean.TRUE);
                map.put("redirecturl", url);
                map.put("redirectdeclineurl", dURL);
                map.put("redirectname", name);
                map.put("redirectmessage", message);
                map.put("redirecttimeout", ObjectUtils.toLong(timeout));
            }
        }
        return map;
    }
    @Override
    public void updatePortfolioFields(WorkflPortfolio portfolio, Map<String, Object> map) throws SQLException, RestException, ServiceException {
        if (portfolio.getWorkflowTemplateId() != null) {
            WorkflowTemplate workflowTemplate = ServiceLocator.getInstance().getService(WorkflowTemplateService.class).getWorkflowTemplate(portfolio.getWorkflowTemplateId(), this.getCurrentOrgId());
            if (workflowTemplate != null) {
                map.put("description", workflowTemplate.getDescription());
                map.put("workflowname", workflowTemplate.getShortName());
                map.put("workflownote", workflowTemplate.getNote());
                map.put("sigposbyworkfluser", workflowTemplate.getSigPosByWorkflUser());
                if (portfolio.getNote() == null || portfolio.getNote().isEmpty()) {
                    map.put("note", workflowTemplate.getNote());
                }
                if (!map.containsKey("signerareordered")) {
                    map.put("signerareordered", workflowTemplate.getSignersAreOrdered());
                }
                if (!map.containsKey("sigposbysigner")) {
                    map.put("sigposbysigner", workflowTemplate.getSigPosBySigner());
                }
            }
            List<WorkflClosure> closures = DaoFactory.getDao(WorkflowClosureRepository.class).findByTemplateId(portfolio.getWorkflowTemplateId(), this.connection);
            if (!closures.isEmpty()) {
                List<Object> closureList = new ArrayList<>(closures.size());
                for (WorkflClosure closure : closures) {
                    closureList.add(BaseDao.toMap(closure));
                }
                map.put("workflowclosures", closureList);
            } else {
                map.put("workflowclosures", Collections.emptyList());
            }
        }
        // Portfolio closures are read by portfolio ID even when no template is set, so
        // "workflowclosures" is always present, as an empty list when nothing is found.
        List<WorkflPfClosure> closures = DaoFactory.getDao(PortfolioClosureDao.class).findByPortfolioId(portfolio.getId(), this.connection);
        if (closures.isEmpty()) {
            map.put("workflowclosures", Collections.emptyList());
        } else {
            List<Object> closuresList = new ArrayList<>(closures.size());
            for (WorkflPfClosure closure : closures) {
                closuresList.add(BaseDao.toMap(closure));
            }
            map.put("workflowclosures", closuresList);
        }
        // Because a portfolio ID is passed, getManagerDetails reads the portfolio's own managers;
        // the template ID matters there only when the portfolio ID is null.
        map.put("portfoliomanagers", this.getManagerDetails(portfolio.getWorkflowTemplateId(), portfolio.getId()));
        map.put("portfolioobservers", this.getPortfolioObservers(portfolio.getId()));
        WorkflowConf conf = this.workflowConfigService.getConfig(this.getCurrentOrgId());
        Map<String, Object> closureconfig = new HashMap<>();
        closureconfig.put("closuresallowed", conf.getClosuresAllowed());
        closureconfig.put("archiveemailaddress", conf.getArchiveEmailAddress());
        closureconfig.put("emailaddressonerror", conf.getEmailAddressOnError());
        closureconfig.put("emailaddressoncancel", conf.getEmailAddressOnCancel());
        map.put("workflowclosureconfig", closureconfig);
    }

    /**
     * Loads all approvals of the portfolio, then all their approval data in a single query with an
     * IN condition on the approval IDs. workflowapproval is set only when approvals exist, and
     * workflowapprovaldata only when data rows exist as well.
     */
    public Map<String, Object> addApprovalDetails(WorkflPortfolio portfolio, Map<String, Object> map) throws SQLException, ServiceException {
        WorkflPfApproval approvalTemplate = new WorkflPfApproval();
        approvalTemplate.setWorkflPortfolioId(portfolio.getId());

        List<WorkflPfApproval> approvals = DaoFactory.getDao(ApprovalDao.class).findMatching(approvalTemplate, this.connection);
        if (!approvals.isEmpty()) {
            WorkflApprovData workflowApprovalDataTemplate = new WorkflApprovData();
            List<Long> ids = approvals.stream().map(BusinessObject::getId).collect(Collectors.toList());
            try {
                workflowApprovalDataTemplate.addCondition("workflPfApprovalId", 12, ids);
            } catch (DatabaseException dbe) {
                throw new ServiceException("Error while adding workflPfApprovalId List condition", dbe);
            }
            List<WorkflApprovData> approvalDataList = DaoFactory.getDao(ApprovalDataDao.class).findMatching(workflowApprovalDataTemplate, this.connection);

            List<Object> approvalResult = new ArrayList<>();
            for (WorkflPfApproval approval : approvals) {
                approvalResult.add(BaseDao.toMap(approval));
            }

            map.put("workflowapproval", approvalResult);

            if (!approvalDataList.isEmpty()) {
                List<Object> workflPfApprovalData = approvalDataList.stream().map(BaseDao::toMap).collect(Collectors.toList());
                map.put("workflowapprovaldata", workflPfApprovalData);
            }
        }
        return map;
    }

    @Override
    public WorkflowHistory recordStepHistory(@NotNull WorkflPortfolio pf, WorkflPfStep step, @NotNull WorkflowTask workflowTask) throws RestException,
            ServiceException, SQLException {
        Objects.requireNonNull(pf, "Cannot set portfolio to end status. Given portfolio must not be null.");
        Objects.requireNonNull(workflowTask, "Cannot set portfolio to end status. Given workflow portfolio status update event must not be null.");
        WorkflPfStepMapper wflPfStepDao = DaoFactory.getDao(WorkflPfStepMapper.class);
        // External sessions are recorded by hash ID, others by user ID.
        Long signerId = ServerSession.isExternalSession(this.sessionContext) ? ((ExternalSignatureSession) this.sessionContext).getHashId() : this.getCurrentUserId();
        try {
            wflPfStepDao.finishStep(step.getId(), workflowTask.isSignAction() ? signerId : null, this.connection);
        } catch (DatabaseException dbe) {
            throw new ServiceException("Cannot finish workflow step with ID '" + step.getId() + "' of portfolio with ID '" + pf.getId() + "'.", dbe);
        }
        this.workflowCollectionProvider.getOrgContext().unassign(pf.getId(), step.getId());
        this.updatePortfolioStatus(pf, step.getId(), workflowTask);
        WorkflowHistory history = this.historyRecorder.recordHistory(pf, step, workflowTask, null, null);
        this.eventPublisher.processClosures(FinishedPortfolio.createListWithContext(pf, step, workflowTask));
        this.setStepStatus(pf, step, workflowTask);
        return history;
    }

    @Override
    public void setStepStatus(WorkflPortfolio pf, WorkflPfStep wflPfStep, WorkflowTask task) throws SQLException, ServiceException {
        if (WorkflPfStatusDao.isFinalState(WorkflPfStatusDao.toPortfolioState(task.getStatus()))) {
            long deleted = DaoFactory.getDao(ApprovalDao.class).deleteByPortfolioId(pf.getId(), this.connection);
            Logger.logSevere("Deleted " + deleted + " workflow approval entries for portfolio with ID '" + pf.getId() + "' as portfolio was set into status " + WorkflPfStatusDao.getStatusDescription(task.getStatus()));
        }
    }
    @Override
    public WorkflPortfolio updatePortfolioStatus(@NotNull WorkflPortfolio pf, Long stepId, WorkflowTask task) throws RestException, ServiceException, SQLException {
        Objects.requireNonNull(pf, "Cannot update portfolio status. Portfolio is null.");
        int newStatus = task.getStatus();
        int portfolioState = WorkflPfStatusDao.toPortfolioState(newStatus);
        String message = task.getMessage();
        Logger.logSevere("Update portfolio with ID '" + pf.getId() + "' status to " + WorkflPfStatusDao.getStatusDescription(newStatus) + " and to portfolio state " + WorkflPfStatusDao.getStatusDescription(portfolioState) + '.');
        Long initiatorId = this.getCurrentUserId();
        Date now = new Date();
        List<String> nullFields = new ArrayList<>();
        WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
        portfolioUpdate.setModifiedDate(now);
        portfolioUpdate.setStatus(newStatus);
        if (newStatus == 2 || newStatus == 24) {
            portfolioUpdate.setStartedBy(initiatorId);
            portfolioUpdate.setStartDate(now);
        }
        // The stored status is the portfolio state derived from the task status; the raw task
        // status only decides the start fields above.
        portfolioUpdate.setStatus(portfolioState);
        // An empty message clears the PortfolioStatusMsg column through the null-attribute list;
        // any other message is passed through StringUtil.truncate with a limit of 1023.
        if (StringUtil.isEmpty(message)) {
            nullFields.add("PortfolioStatusMsg");
        } else {
            portfolioUpdate.setStatusMessage(StringUtil.truncate(message, 1023));
        }
        if (ServerSession.isExternalSession(this.sessionContext)) {
            portfolioUpdate.setModifiedBy(((ExternalSignatureSession) this.sessionContext).getHashId());
        } else {
            portfolioUpdate.setModifiedBy(initiatorId);
        }
        // A null stepId leaves the current step column untouched rather than clearing it.
        if (stepId != null) {
            portfolioUpdate.setCurrentStepId(stepId);
        }
        if (!nullFields.isEmpty()) {
            portfolioUpdate.setNullAttributes(nullFields.toArray(new String[0]));
        }
        WorkflPortfolio wherePortfolio = new WorkflPortfolio();
        wherePortfolio.setId(pf.getId());
        try {
            PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
            long records = portfolioDao.update(portfolioUpdate, wherePortfolio, this.connection);
            if (records != 1L) {
                throw new SQLException("Updated " + records + " entries in table WorkflPortfolio for portfolio with ID '" + pf.getId() + "'. Must be exactly one!");
            }
        } catch (DatabaseException dbe) {
            throw new SQLException("Cannot update portfolio with ID '" + pf.getId() + "'", dbe);
        }
        return this.getPortfolioForUser(pf.getId(), false);
    }

    /**
     * Narrows a query pattern by ANDing one sub-pattern per recognised filter key. Unknown keys
     * are ignored, a null pattern is a no-op, and a pattern without org ID is rejected, so every
     * filtered query stays org-scoped. Example: filters WorkflPfStatusId=-1 and
     * WorkflowName="Lease" add only a name pattern for "%lease%".
     */
    public void applyPortfolioFilters(Set<FilterCondition<?>> filters, WorkflPortfolio portfolio) throws RestException, DatabaseException {
        if (portfolio == null) {
            return;
        }
        if (portfolio.getOrgId() == null) {
            throw new RestException("The workflow portfolio pattern has not orgId set.");
        }
        if (CollectionUtils.isNotEmpty(filters)) {
            for (FilterCondition condition : filters) {
                switch (condition.getKey()) {
                    case "WorkflPfStatusId": {
                        // A status value of -1 means no status filter. Other values must be Long
                        // or the cast throws ClassCastException.
                        if (condition.getValue().equals(-1L)) {
                            continue;
                        }
                        int statusId = ((Long) condition.getValue()).intValue();
                        WorkflPortfolio pattern = new WorkflPortfolio();
                        if (6 == statusId || 7 == statusId) {
                            pattern.setStatus(statusId);
                        } else {
                            pattern.setStatus(statusId);
                        }
                        portfolio.addAndPattern(pattern);
                        break;
                    }
                    case "WorkflowTemplateId": {
                        WorkflPortfolio pattern = new WorkflPortfolio();
                        // A template ID of -2 selects portfolios whose WorkflowTemplateId is null;
                        // any other value must be a Long template ID.
                        if (condition.getValue().equals(-2L)) {
                            pattern.setNullAttributes(new String[] { "WorkflowTemplateId" });
                        } else {
                            pattern.setWorkflowTemplateId((Long) condition.getValue());
                        }
                        portfolio.addAndPattern(pattern);
                        break;
                    }
                    case "WorkflowName": {
                        WorkflPortfolio pattern = new WorkflPortfolio();
                        // The column gets the where-function with code 23, and the lowercased
                        // search text is wrapped in % on both sides under condition code 5.
                        pattern.addWhereFunctionPattern("name", 23);
                        pattern.addCondition("name", 5, "%" + condition.getValue().toString().toLowerCase() + "%");
                        portfolio.addAndPattern(pattern);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int replaceDocument(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument oldDoc, @NotNull WorkflDocument newDoc) throws ServiceException, SQLException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        Objects.requireNonNull(oldDoc, "Given old document must not be null.");
        Objects.requireNonNull(newDoc, "Given new document must not be null.");
        int pages = comparePageCounts(oldDoc, newDoc);
        if (pages == -1) {
            return 0;
        }
        PortfolioSigAnnotDao portfolioSigAnnotDao = new PortfolioSigAnnotDao(this.organisationService, null);
        List<WflPfDocSigAnnot> annotations = portfolioSigAnnotDao.listAnnotsByDocument(oldDoc.getId(), this.connection);
        return removeOutOfRangeAnnotations(annotations, pages);
    }

    /**
     * Each annotation is JSON with an optional zero-based "page" value, which must come back as a
     * Long. Example: with pages 3, page 3 becomes 4, which is over 3, and the annotation is
     * deleted; page 2 becomes 3 and stays. Annotations without a page key are kept, and unparsable
     * JSON aborts with a ServiceException.
     */
    private final int removeOutOfRangeAnnotations(@NotNull List<WflPfDocSigAnnot> annotations, int pages) throws ServiceException, SQLException {
        Objects.requireNonNull(annotations, "Given annotations list must not be null.");
        int removedAnnotations = 0;
        PortfolioSigAnnotDao portfolioSigAnnotDao = new PortfolioSigAnnotDao(this.organisationService, null);
        for (WflPfDocSigAnnot annotation : annotations) {
            Map<String, Object> annotationMap;
            String annotationString = annotation.getSigAnnotation();
            try {
                annotationMap = JsonParser.parse(annotationString).toMap();
            } catch (JsonParseException jpe) {
                throw new ServiceException("Error while parsing sigannotation string: ", jpe);
            }
            if (annotationMap.containsKey("page")) {
                int pageIndex = ((Long) annotationMap.get("page")).intValue();
                pageIndex++;
                if (pageIndex > pages) {
                    portfolioSigAnnotDao.delete(annotation, this.connection);
                    ++removedAnnotations;
                }
            }
        }
        return removedAnnotations;
    }

    /**
     * Returns the new page count only when it is strictly lower than the old one, otherwise -1;
     * for example 5 and 3 give 3, and 4 and 4 give -1. The old document's in-memory content is
     * used when non-empty, while the new document is always read through readContentBytes. Both
     * documents must be SignDocument instances for that call.
     */
    private static int comparePageCounts(@NotNull WorkflDocument oldDoc, @NotNull WorkflDocument newDoc) throws ServiceException {
        Objects.requireNonNull(oldDoc, "Given old document must not be null.");
        Objects.requireNonNull(newDoc, "Given new document must not be null.");
        try {
            byte[] oldDocBytes = oldDoc.getContent() != null && oldDoc.getContent().length > 0 ? oldDoc.getContent() : WorkflDocumentMapper.readContentBytes((SignDocument) oldDoc);
            PdfDocument oldPdfDoc = new PdfDocument(oldDocBytes);
            PdfDocument newPdfDoc = new PdfDocument(WorkflDocumentMapper.readContentBytes((SignDocument) newDoc));
            int oldPageCount = oldPdfDoc.getPageCount();
            int newPageCount = newPdfDoc.getPageCount();
            return oldPageCount > newPageCount ? newPageCount : -1;
        } catch (PdfException | ParseException e) {
            throw new ServiceException("Error while parsing document: ", e);
        }
    }

    @Override
    public void savePortfolioContents(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents) throws SQLException, RestException, ServiceException {
        WorkflPortfolio portfolio = this.loadPortfolio(portfolioId);
        Map<Long, WorkflDocPattern> patternCache = new HashMap<>();
        PortfolioStepSignerDao signerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
        DocumentPatternRepository patternRepository = DaoFactory.getDao(DocumentPatternRepository.class);
        PortfolioSigAnnotDao annotDao = DaoFactory.getDao(PortfolioSigAnnotDao.class);
        for (WorkflPfStep step : steps) {
            List<WflPfStepSigner> signerList = signerDao.getStepSigners(step.getId(), portfolioId, this.connection);
            if (signerList.isEmpty()) {
                throw new RestException("Found no portfolio tep signer in database for workflow portfolio step with ID '" + step.getId() + "'.", 404);
            }
            List<WorkflDocument> documentList = DocAccessUtil.filterDocuments(documents, portfolio, step.getId(), true, false, this.organisationService, this.connection);
            if (documentList.isEmpty()) {
                throw new RestException("Cannot start workflow portfolio. In workflow portfolio step with ID '" + step.getId() + "' with signer '" + PortfolioStepSignerDao.joinSignerNames(signerList) + "' no document is visible or signable.", 409);
            }
            // Steps without an external signer, or calls without documents, skip the pattern
            // check. Otherwise every supplied document is checked, not only those visible in this
            // step.
            if (!signerList.stream().anyMatch(signer -> signer.getSignerTypeId() == SignerType.EXTERNAL_SIGNER.getTypeCode()) || CollectionUtils.isEmpty(documents)) {
                continue;
            }
            for (WorkflDocument document : documents) {
                Long patternId = document.getWorkflDocPatternId();
                if (patternId == null) continue;
                WorkflDocPattern pattern = patternCache.get(patternId);
                // Patterns are cached by ID so documents sharing a pattern cause one lookup; the
                // pattern must exist, since its ID is read for the cache key.
                if (pattern == null) {
                    pattern = patternRepository.findById(patternId, this.connection);
                    patternCache.put(pattern.getId(), pattern);
                }
                if (!ObjectUtils.isTrue(pattern.getExternDocAccess()) || !ObjectUtils.isTrue(pattern.getExternDocSign())) {
                    WflPfDocSigAnnot annotTemplate = new WflPfDocSigAnnot();
                    annotTemplate.setWorkflPfStepId(step.getId());
                    annotTemplate.setWorkflDocumentId(document.getId());
                    long annotCount = annotDao.countMatching(annotTemplate, this.connection);
                    if (annotCount > 0L) {
                        throw new RestException("Cannot start workflow. Document '" + document.getDocumentName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + PortfolioStepSignerDao.joinSignerNames(signerList) + "'.", 409);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, Object> findStepSummary(Long portfolioId, Long stepId) throws SQLException, RestException, ServiceException {
        if (stepId == null) {
            return this.getPortfolioAnnotations(portfolioId);
        }
        WorkflPortfolio portfolio = this.loadPortfolio(portfolioId);
        WorkflPfStep step = this.getStep(stepId);
        Map<String, Object> map = new LinkedHashMap<>();
        Map<?, List<WflPfDocSigAnnot>> stepAnnots = this.portfolioStepService.getDocAnnotationsByStep(portfolio, step);
        if (stepAnnots != null) {
            for (Map.Entry<?, List<WflPfDocSigAnnot>> entry : stepAnnots.entrySet()) {
                List<Object> list = new ArrayList<>();
                for (WflPfDocSigAnnot annot : entry.getValue()) {
                    list.add(PortfolioSigAnnotDao.toMap(annot));
                }
                map.put(String.valueOf(entry.getKey()), list);
            }
        }
        return map;
    }

    /**
     * Loads the portfolio first, so the same lookup as loadPortfolio applies. It collects every
     * step's annotations, flattens them and regroups them by each annotation's own step ID. A
     * portfolio without steps gives an immutable empty map, and Collectors.groupingBy throws if an
     * annotation has a null step ID.
     */
    public Map<String, Object> getPortfolioAnnotations(Long portfolioId) throws SQLException, RestException, ServiceException {
        WorkflPortfolio portfolio = this.loadPortfolio(portfolioId);
        List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepMapper.class).findByPortfolioId(portfolioId, this.connection);
        if (steps.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Map<?, List<WflPfDocSigAnnot>>> stepAnnotList = new ArrayList<>();
        for (WorkflPfStep step : steps) {
            stepAnnotList.add(this.portfolioStepService.getDocAnnotationsByStep(portfolio, step));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        Map<Long, List<WflPfDocSigAnnot>> groupedMap = stepAnnotList.stream().flatMap(annotMap -> {
            return annotMap.values().stream().flatMap(Collection::stream);
        }).collect(Collectors.groupingBy(WflPfDocSigAnnot::getWorkflPfStepId));
        if (groupedMap != null) {
            for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : groupedMap.entrySet()) {
                List<Object> listMap = new ArrayList<>();
                for (WflPfDocSigAnnot annotation : entry.getValue()) {
                    listMap.add(PortfolioSigAnnotDao.toMap(annotation));
                }
                map.put(String.valueOf(entry.getKey()), listMap);
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> findStepDetails(Long id, Long workflowstepid) throws RestException, SQLException, ServiceException {
        WorkflPortfolio portfolio = this.loadPortfolio(id);
        Long currentUserId = this.getCurrentUserId();
        WorkflPfStep step = this.portfolioStepService.findStepByIds(portfolio, workflowstepid, currentUserId);
        List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolio(portfolio.getId(), false, true, this.connection);
        // In a bulk-sign portfolio, only the documents whose IDs getStepIds returns for the
        // resolved step are kept. An empty result aborts the request instead of showing no
        // documents.
        if (portfolio.getBulkSignProcessId() != null && step != null) {
            List<Long> stepDocs = this.portfolioStepService.getStepIds(step.getId());
            if (CollectionUtils.isEmpty(stepDocs)) {
                throw new RestException("There is no workflowdocument to be signed by the signer");
            }
            documents = documents.stream().filter(d -> {
                return stepDocs.contains(d.getId());
            }).collect(Collectors.toList());
        }
        Logger.logSevere("Get portfolio details for portfolio with ID '" + portfolio.getId() + "'.");
        Map<String, Object> map = new LinkedHashMap(BaseDao.toMap(portfolio));
        this.applyPortfolioChanges(portfolio, map);
        if (PortfolioMapper.isApprovalWorkflow(portfolio)) {
            this.addApprovalDetails(portfolio, map);
        }
        // Set to null first so the key is always present, even when the next-signer conditions
        // below are not met.
        map.put("nextsigner", null);
        if (ObjectUtils.isTrue(this.workflowConfigService.getConfig(this.getCurrentOrgId()).getShowNextSigner()) && step != null && !ServerSession.isExternalSession(this.sessionContext) && !portfolio.isFinished()) {
            WorkflPfStep nextStep = this.portfolioStepService.getNextStep(portfolio, step);
            if (nextStep != null) {
                map.put("nextsigner", this.portfolioStepService.getStepSignerInfos(nextStep, portfolio));
            }
        }
        // Document filtering is applied only when a step ID was requested; with none,
        // DocAccessUtil is called with filterDocs false.
        List<WorkflDocument> visibleDocs = DocAccessUtil.filterDocuments(documents, portfolio, workflowstepid, workflowstepid != null, false, this.organisationService, this.connection);
        List<Object> docList = new LinkedList<>();
        for (WorkflDocument d : visibleDocs) {
            if (id.equals(d.getPortfolioId())) {
                docList.add(SignDocument.toMap(d));
                continue;
            }
            throw new RestException("Found workflow document which does not belong to the portfolio with ID '" + id + "'.");
        }
        map.put("docs", docList);
        this.updatePortfolioFields(portfolio, map);
        List<Long> steps = new ArrayList<>();
        List<WorkflPfStep> allSteps = this.portfolioStepService.getPortfolioSteps(portfolio.getId());
        if (!allSteps.isEmpty()) {
            steps = allSteps.stream().map(BusinessObject::getId).collect(Collectors.toList());
            // Except for direct-signature portfolios, the requested step, or the current step when
            // none is requested, must be one of the portfolio's steps, otherwise 400. With no
            // steps at all the check is skipped.
            if (!PortfolioMapper.isDirectSignature(portfolio)) {
                Long wflPfStepId = workflowstepid;
                if (wflPfStepId == null) {
                    wflPfStepId = portfolio.getCurrentStepId();
                }
                if (wflPfStepId != null && !steps.contains(wflPfStepId)) {
                    throw new RestException("Portfolio details are requested for portfolio with ID '" + portfolio.getId() + " and workflow portfolio step with ID '" + wflPfStepId + "' which does not belong to the portfolios workflow.", 400);
                }
            }
        }
        map.put("steps", steps);
        map.put("processedsteps", DaoFactory.getDao(WorkflPfStepMapper.class).findProcessedSteps(portfolio.getId(), this.connection));
        if (workflowstepid == null) {
            map.put("workflowstepid", null);
            map.put("workflowstep", null);
        } else {
            WorkflPfStep requestedStep = this.getStep(workflowstepid);
            // Authentication gates apply only when the requested step is the user's current
            // process step. Only then is it set as the in-memory current step.
            if (this.portfolioStepService.isCurrentProcessStep(portfolio, currentUserId, requestedStep)) {
                Logger.logSevere("Check workflow step access for portfolio with ID '" + id + "' and current process workflow step with ID '" + requestedStep.getId() + "'.");
                if (this.authenticationService.isOtpRequired(portfolio, requestedStep)) {
                    throw new RestException("User must authenticate with an OTP first.", 485);
                }
                if (this.authenticationService.isPasswordRequired(portfolio, requestedStep)) {
                    throw new RestException("User must authenticate with a password first.", 486);
                }
                portfolio.setCurrentStep(requestedStep);
            }
            // Placed after updatePortfolioFields, so a step that allows signer-set positions
            // forces sigposbysigner to true over the template value.
            if (requestedStep.isSigPosBySigner()) {
                map.put("sigposbysigner", Boolean.TRUE);
            }
            map.put("workflowstepid", requestedStep.getId());
            map.put("workflowstep", this.portfolioStepService.getStepSummary(requestedStep, portfolio));
            // Collection assignment runs before the collection IDs are read below, so the map
            // holds the portfolio's values after assignment.
            this.assignPortfoliosToCollection(Collections.singletonList(portfolio));
        }
        map.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
        map.put("collectionid", portfolio.getWorkflowCollectionId());
        return map;
    }

    @Override
    public List<Map<String, Object>> getManagerDetails(Long workflowtemplateid, Long portfolioId) throws SQLException, RestException, ServiceException {
        List<Map<String, Object>> list;
        if (workflowtemplateid == null && portfolioId == null) {
            throw new RestException("Cannot get portfolio manager details list. Workflow template ID and portfolio ID is null.");
        }
        List managerList;
        if (portfolioId == null) {
            WorkflowManager mgr = new WorkflowManager();
            mgr.setWorkflowTemplateId(workflowtemplateid);
            managerList = DaoFactory.getDao(WorkflowManagerDao.class).findMatching(mgr, this.connection);
        } else {
            managerList = DaoFactory.getDao(PfManagerService.class).getManagersByPortfolio(portfolioId, this.connection);
        }
        list = this.toUserDetailsList(managerList);
        return list;
    }

    @Override
    public List<Map<String, Object>> getObserverDetails(Long workflowtemplateid, Long portfolioId) throws SQLException, RestException, ServiceException {
        List<Map<String, Object>> list;
        if (workflowtemplateid == null && portfolioId == null) {
            throw new RestException("Cannot get details list. Workflow template ID and portfolio ID are both null.");
        }
        List observerList;
        if (portfolioId == null) {
            WorkflowObserver observer = new WorkflowObserver();
            observer.setWorkflowTemplateId(workflowtemplateid);
            observerList = DaoFactory.getDao(WorkflowObserverDao.class).findMatching(observer, this.connection);
        } else {
            WorkflPfObserver pfObserver = new WorkflPfObserver();
            pfObserver.setWorkflPortfolioId(portfolioId);
            observerList = DaoFactory.getDao(WorkflPfObserverDao.class).findByPattern(pfObserver, this.connection);
        }
        list = this.toUserDetailsList(observerList);
        return list;
    }

    /**
     * Portfolio-only variant of getObserverDetails; a null ID is rejected instead of falling back
     * to a template.
     */
    public List<Map<String, Object>> getPortfolioObservers(Long portfolioId) throws SQLException, RestException, ServiceException {
        if (portfolioId == null) {
            throw new RestException("Cannot get portfolio observer details list. Portfolio ID is null.");
        }
        WorkflPfObserver observer = new WorkflPfObserver();
        observer.setWorkflPortfolioId(portfolioId);
        List list = DaoFactory.getDao(WorkflPfObserverDao.class).findByPattern(observer, this.connection);
        return this.toUserDetailsList(list);
    }

    /**
     * Maps each manager or observer row to a name and user_type entry. User ID wins over user
     * group, then contact-directory group, then generic group. Rows with none of these IDs are
     * left out. A missing user or user group throws a RestException; a failed contact-directory
     * lookup becomes a ServiceException.
     */
    private final List<Map<String, Object>> toUserDetailsList(List<? extends ManagerObserverBase> managerList) throws SQLException, RestException, ServiceException {
        List<Map<String, Object>> result = new LinkedList<>();
        for (ManagerObserverBase managerBase : managerList) {
            Map<String, Object> m = new HashMap<>();
            if (managerBase.getUserId() != null) {
                SecSignID secSignId = this.secSignIdService.getSecSignIdForUser(managerBase.getUserId(), this.getCurrentOrgId());
                if (secSignId == null) {
                    throw new RestException("Could not find workflow manager/observer user for useridid '" + managerBase.getUserId() + "'");
                }
                m.put("name", secSignId.getUserName());
                m.put("user_type", "user");
                // Only user entries carry profile details under "manager". The mobile phone number
                // is cleared on the signer before it is turned into a map.
                WorkflStepSigner signer = this.userAttributeService.fillProfileData(secSignId.getUserName(), this.getCurrentOrgId(), new WorkflStepSigner());
                signer.setMobilePhoneNr(null);
                m.put("manager", this.getSignerDetails(signer));
            } else if (managerBase.getUserGroupId() != null) {
                UserGroup group = this.workflowRuleService.getUserGroup(managerBase.getUserGroupId(), this.getCurrentOrgId());
                if (group == null) {
                    throw new RestException("Could not find workflow manager/observer user group for group id '" + managerBase.getUserGroupId() + "'");
                }
                m.put("name", group.getName());
                m.put("user_type", "group");
            } else if (managerBase.getContactDirGroupId() != null) {
                ContactDirGroup contactDirGroup;
                try {
                    contactDirGroup = this.contactDirGroupService.getContactDirGroup(managerBase.getContactDirGroupId());
                } catch (RestException restEx) {
                    throw new ServiceException("Error while trying to get contact directory group " + managerBase.getContactDirGroupId(), restEx);
                }
                m.put("name", contactDirGroup.getName());
                m.put("user_type", "group");
                m.put("contactdirectory", "true");
            } else if (managerBase.getGenericGroupId() != null) {
                String name = DaoFactory.getDao(GenericUserGroupDao.class).getGroupName(managerBase.getGenericGroupId(), this.connection);
                m.put("name", name);
                m.put("user_type", "group");
                m.put("generic", "true");
            }
            if (!m.isEmpty()) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Profile attributes are merged last, so they override entity fields that share the same key.
     */
    private final Map<String, Object> getSignerDetails(WorkflStepSigner signer) {
        Map m = BaseDao.toMap(signer, true, true);
        m.put("signerid", signer.getId());
        m.putAll(this.signerAttributeService.getProfileAttributes(signer));
        return m;
    }

    private final WorkflPfStep getStep(Long stepId) throws SQLException, RestException {
        return this.portfolioStepService.findPortfolioStep(stepId);
    }

    /**
     * Null when no user is logged in; findPortfolioDetails and findPortfolioSummary refuse such
     * requests with 401.
     */
    private final Long getCurrentUserId() {
        return this.sessionContext.getUserId();
    }

    private final Long getCurrentOrgId() {
        return this.sessionContext.getOrgId();
    }

    @Override
    @NotNull
    public WorkflPortfolio createPortfolio(@Nullable String name, @NotNull Long userId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(userId, "SignaturePortalPortfolioServiceImpl.createWorkflowPortfolio: userId must not be null");
        Objects.requireNonNull(orgId, "SignaturePortalPortfolioServiceImpl.createWorkflowPortfolio: orgId must not be null");
        WorkflPortfolio newPf = new WorkflPortfolio();
        newPf.setName(name);
        newPf.setOrgId(orgId);
        newPf.setCreatedBy(userId);
        Date now = new Date();
        if (StringUtil.isEmpty(name)) {
            newPf.setName(now.toString());
        }
        newPf.setCreatedDate(now);
        newPf.setModifiedDate(now);
        newPf.setStatus(Integer.valueOf(1));
        newPf.setStatus(Integer.valueOf(1));
        newPf.setLocked(Boolean.FALSE);
        newPf.setOrdered(Boolean.TRUE);
        newPf.setArchived(Boolean.FALSE);
        byte[] rand = RandomBytes.generate(32);
        // The key joins 32 random bytes in URL-safe Base64 without padding (43 characters) with
        // org, user and creation millis. Example: org 7 and user 42 give a key of 43 characters
        // followed by -7-42- and the millis value.
        newPf.setPortfolioKey(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(rand) + "-" + orgId + "-" + userId + "-" + now.getTime());
        try {
            this.portfolioRepository.save(newPf);
        } catch (DaoException daoEx) {
            throw new RestException(daoEx);
        }
        return newPf;
    }

    @Override
    public void finalizePortfolio(@NotNull WorkflPortfolio portfolio) throws RestException, ServiceException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot finalize portfolio. Portfolio is null.");
        if (portfolio.getStatus() == null || portfolio.getStatus().intValue() != WorkflPfStatusDao.CREATED) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' was already started.", 409);
        }
        List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepMapper.class).findByPortfolioOrdered(portfolio.getId(), this.connection);
        if (steps.isEmpty()) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' has no steps.", 400);
        }
        Date now = new Date();
        WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
        portfolioUpdate.setCurrentStepId(steps.get(0).getId());
        portfolioUpdate.setStartStepId(steps.get(0).getId());
        portfolioUpdate.setModifiedDate(now);
        portfolioUpdate.setLastChange(now);
        portfolioUpdate.setModifiedBy(this.getCurrentUserId());
        WorkflPortfolio wherePortfolio = new WorkflPortfolio();
        wherePortfolio.setId(portfolio.getId());
        try {
            DaoFactory.getDao(PortfolioMapper.class).update(portfolioUpdate, wherePortfolio, this.connection);
        } catch (DatabaseException dbe) {
            throw new SQLException("Cannot finalize portfolio with ID '" + portfolio.getId() + "'", dbe);
        }
        BaseDao.copyAttributes(portfolioUpdate, portfolio, true);
        Logger.logInfo("Workflow portfolio " + portfolio.getId() + " prepared with " + steps.size() + " steps; not started.");
    }

    @Override
    public void refreshPortfolio(@NotNull WorkflPortfolio portfolio, Long documentId) throws SQLException, RestException, ServiceException {
        Objects.requireNonNull(portfolio, "Cannot refresh portfolio. Portfolio is null.");
        Date now = new Date();
        WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
        portfolioUpdate.setModifiedDate(now);
        portfolioUpdate.setLastChange(now);
        portfolioUpdate.setModifiedBy(this.getCurrentUserId());
        WorkflPortfolio wherePortfolio = new WorkflPortfolio();
        wherePortfolio.setId(portfolio.getId());
        try {
            DaoFactory.getDao(PortfolioMapper.class).update(portfolioUpdate, wherePortfolio, this.connection);
        } catch (DatabaseException dbe) {
            throw new SQLException("Cannot refresh portfolio with ID '" + portfolio.getId() + "'", dbe);
        }
        BaseDao.copyAttributes(portfolioUpdate, portfolio, true);
        Logger.logInfo("Workflow portfolio " + portfolio.getId() + " changed: document " + documentId + " was exchanged.");
    }
}

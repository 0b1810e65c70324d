/*
 * Shared base for signature-portal REST handlers that work on workflow portfolios, steps,
 * documents and signers. checkMethodAllowed puts the portal licence check ahead of the inherited
 * method check. Access decisions go to the rights service from the service locator. Document
 * visibility combines portfolio-level rights with a step-level path, which treats external signer
 * sessions and logged-in users differently. Other helpers resolve ids from request parameters,
 * copy workflow configuration into result maps, build the action-type table, pick the signer entry
 * that matches the session, and turn detected auto signature positions into response maps.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserCertificate;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Basics for handling workflow portfolios and steps.
 */
public abstract class WorkflowSignatureBase extends SignatureProcessBase {

    /**
     * Without the portal license option, the path answers 404 as if it did not exist.
     */
    protected void checkDocumentAccess(RequestContext requestContext, Connection connection) throws RestException {
        // The reason is logged for the administrator, while the caller sees only a not-found
        // message naming this REST path.
        if (!requestContext.getLicence().isSignaturePortalAllowed()) {
            Logger.logError("No user is allowed to access the SecSign ID Server Signature Portal. Licence option is "
                    + "missing. Inform the administrator.");
            throw new RestException(getRestPath() + " not found.", 404);
        }
    }

    /**
     * The licence check runs for every request of a signature-portal handler, before the method check.
     */
    @Override
    protected void checkMethodAllowed() throws RestException {
        // Passes no connection, because this overload only reads the licence from the current
        // request context.
        checkDocumentAccess(RequestContext.current(), null);
        super.checkMethodAllowed();
    }

    /**
     * A guest is a caller without an own user account: no session, an external signer's session,
     * or a session that carries no user id.
     */
    protected boolean isGuest() {
        return serverSession == null || serverSession instanceof ExternalSignatureSession
                || serverSession.getUserId() == null;
    }

    /**
     * Returned, not thrown, so callers write throw guestNotAllowed().
     */
    protected RestException guestNotAllowed() {
        return new RestException("Guests are not allowed to access REST url '" + getRestPath() + "'.", 403);
    }

    /**
     * These wrappers only delegate to the rights service. None returns a value, so a refused check
     * can only surface as the declared RestException.
     */
    protected void requireRights(@NotNull String... accessRights) throws RestException {
        getRightsService().checkGlobalPermission(accessRights);
    }

    protected void requireRightsFor(@Nullable Long portfolioId, @NotNull String... accessRights) throws RestException {
        getRightsService().checkTemplatePermission(portfolioId, accessRights);
    }

    protected void requireRightsForPair(@Nullable Long portfolioId, @Nullable Long portfolioStepId,
            @NotNull String... accessRights) throws RestException {
        getRightsService().checkPortfolioPermission(portfolioId, portfolioStepId, accessRights);
    }

    protected void requireRight(@NotNull String accessRight) throws RestException {
        getRightsService().checkPermission(accessRight);
    }

    protected void requireRightFor(@Nullable Long portfolioId, @NotNull String accessRight) throws RestException {
        getRightsService().checkTemplateAccess(portfolioId, accessRight);
    }

    protected void requireRightForPair(@Nullable Long portfolioId, @Nullable Long portfolioStepId,
            @NotNull String accessRight) throws RestException {
        getRightsService().checkPortfolioAccess(portfolioId, portfolioStepId, accessRight);
    }

    /**
     * Delegates to the service's document access check. getWorkflowDocument passes a document id
     * into this parameter.
     */
    protected void releaseRight(@Nullable Long portfolioId, @NotNull String accessRight)
            throws RestException {
        getRightsService().checkDocumentAccess(portfolioId, accessRight);
    }

    /**
     * Only runs the service's template-edit access check; it changes no rights itself.
     */
    protected void grantRight(@Nullable Long portfolioId, @NotNull String accessRight)
            throws RestException {
        getRightsService().checkTemplateEditAccess(portfolioId, accessRight);
    }

    protected void checkDocumentAccess(@NotNull WorkflDocument workflDocument, RequestContext requestContext,
            Connection connection) throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(workflDocument, "Access for document for user cannot be verified. workflDocument is "
                + "null");

        // Asks for the visibility of just this one document. The check passes only when exactly
        // one id comes back.
        int visibleDocuments = CollectionUtils.size(getVisibleDocumentIds(
                workflDocument.getPortfolioId(),
                Collections.singletonList(workflDocument.getId()),
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                requestContext,
                connection)
        );
        if (visibleDocuments != 1) {
            throw new RestException("The workflow document with ID '" + workflDocument.getId() + "' is not "
                    + "visible and accessible.", 403);
        }
    }

    protected List<Long> getVisibleDocumentIds(@NotNull Long portfolioId,  List<Long> documentIds, String accessRight,
            RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException {

        Objects.requireNonNull(portfolioId, "Access for document for user cannot be verified. portfolioId is "
                + "null");

        WorkflPortfolio portfolio = getPortfolioService().loadPortfolio(portfolioId);
        Long stepIdForUser = null;
        // The caller's own step is looked up only for a direct-signature portfolio that has
        // started. Otherwise stepIdForUser stays null and the portfolio-level checks in
        // checkVisibleDocumentIds decide.
        if (ObjectUtils.isTrue(portfolio.getDirectSignature()) && portfolio.getStartDate() != null) {
            WorkflPfStep stepForUser = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class)
                    .resolveStep(portfolio, getSessionUserId(), false);
            stepIdForUser = stepForUser != null ? stepForUser.getId() : null;
        }

        return checkVisibleDocumentIds(
                portfolio,
                stepIdForUser,
                documentIds,
                accessRight,
                true,
                true,
                requestContext,
                connection
        );
    }

    /**
     * Decides in a fixed order. The pair right is required first. An unstarted direct-signature
     * portfolio with the unstarted-list right, or portfolio access without a step, returns the
     * given ids unfiltered. Otherwise the step must be valid for the session, and the ids are
     * filtered for that step. An empty filtered result is refused with 403.
     */
    protected List<Long> checkVisibleDocumentIds(
            WorkflPortfolio portfolio,
            Long stepId,
            List<Long> documentIds,
            String accessRight,
            boolean check,
            boolean checkFlags,
            RequestContext requestContext,
            Connection connection
    ) throws SQLException, RestException, ServiceException {
        // Runs before every shortcut below, so even the unfiltered returns need the pair right.
        requireRightForPair(portfolio.getId(), stepId, accessRight);

        if (ObjectUtils.isTrue(portfolio.getDirectSignature()) && PortfolioUtil.isUnstarted(portfolio) &&
                getRightsService().hasDataProcessRight(portfolio,
                        "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList")) {
            return documentIds;
        }

        // With no step given, access, observer or manager rights on the portfolio are enough to
        // see all requested ids.
        if (stepId == null && (canAccessPortfolio(portfolio) || canViewPortfolio(portfolio)
                || canManagePortfolio(portfolio))) {
            return documentIds;
        }

        // Built once and thrown from every refusal below. The message strips either known prefix
        // from the right's name, for example leaving SPWorkflow.getUnstartedWorkflowList.
        RestException insufficientDatarightException = new RestException("User '" + serverSession.getUserName()
                + "' has not the data access right '" + StringUtil.removeAnyPrefix(accessRight,
                "welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1.") + "'",
                403);

        // Without a step nothing else can grant access, because the portfolio-level path above has
        // already failed.
        if (stepId == null) {
            throw insufficientDatarightException;
        }

        if (serverSession instanceof ExternalSignatureSession) {

            // An external signer passes when the step is the one bound to the session, or when the
            // session's email has a signer role in this portfolio.
            if (!stepId.equals(((ExternalSignatureSession) serverSession).getStepId())
                    && !ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class)
                    .hasSignerRole(((ExternalSignatureSession) serverSession).getSignerEmail(), portfolio.getId())) {
                throw insufficientDatarightException;
            }
        } else {
            // Any failure in this block, including lookup exceptions and the refusals thrown
            // inside it, is caught, logged and rethrown as the same 403.
            try {
                WorkflPfStep step = getPfStep(stepId);
                if (step == null) {
                    throw insufficientDatarightException;
                }

                // The step must belong to this portfolio, so a step id from another portfolio
                // cannot open this portfolio's documents.
                if (!Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
                    throw insufficientDatarightException;
                }

                if (!isStepAccessible(portfolio, getSessionUserId(), step)) {
                    throw insufficientDatarightException;
                }
            } catch (Exception e) {
                Logger.logStackTrace(e);
                throw insufficientDatarightException;
            }
        }

        List<Long> visibleDocumentIds = DocAccessUtil.filterDocumentIds(
                portfolio,
                stepId,
                documentIds,
                check,
                false,
                requestContext,
                connection
        );

        // This path refuses instead of returning an empty list. The shortcut paths above can still
        // return an empty input list unchanged.
        if (visibleDocumentIds.isEmpty()) {
            throw new RestException("None of the workflow documents with IDs '" + documentIds + "' is visible or " +
                    "accessible.", 403);
        }

        return visibleDocumentIds;
    }

    @Override
    public String getDefaultPath(RequestContext requestContext, Connection connection) {
        return "/rest/signatureportal/v1/ui/Dashboard";
    }

    /**
     * Loads the organisation's workflow configuration and, when a map is given, copies it in. The
     * configuration's fields go in first and its property map second, so a property with the same
     * key overwrites a field. sealexists is true if either a seal config or a seal template is
     * set. A null map only loads and returns the configuration.
     */
    protected WorkflowConf loadConfInto(Map<String, Object> resultMap, RequestContext requestContext,
            Connection connection) throws RestException {
        WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), requestContext, connection);

        if (resultMap != null) {
            resultMap.putAll(BaseDao.toMap(workflowConf));
            resultMap.putAll(workflowConf.getPropertyMap());
            resultMap.put("sealexists", workflowConf.getSealConfig() != null
                    || workflowConf.getSealTemplate() != null);
        }

        return workflowConf;
    }

    /**
     * A numeric contextid or contextId wins. Otherwise a non-blank contextname is resolved, and
     * null is returned when neither gives a context.
     */
    protected Long getContextId(RequestContext requestContext, Connection connection) throws SQLException,
            ServiceException {
        Long contextId = getLongFirst("contextid", "contextId");
        if (contextId != null) {
            return contextId;
        }

        String contextName = getRequestParam("contextname");
        if (StringUtil.hasText(contextName)) {
            WorkflowContext workflowContext = resolveContext(contextName, requestContext, connection);
            if (workflowContext != null) {
                return workflowContext.getId();
            }
        }

        return null;
    }

    /**
     * Resolves the preset the same way as the context: explicit id first, then a non-blank
     * presetname, otherwise null.
     */
    protected Long getPresetId() throws SQLException, ServiceException, RestException {
        Long presetId = getLongFirst("presetid", "presetId");
        if (presetId != null) {
            return presetId;
        }

        String presetName = getRequestParam("presetname");
        if (StringUtil.hasText(presetName)) {
            WorkflowPreset preset = findPreset(presetName);
            if (preset != null) {
                return preset.getId();
            }
        }

        return null;
    }

    protected WorkflowPreset findPreset(String presetName) throws SQLException, ServiceException, RestException {
        // A name that parses as an integer is looked up as an id, not as a name. For example "42"
        // loads the preset with id 42.
        if (StringUtil.isInteger(presetName)) {
            return getPresetById(Long.valueOf(presetName));
        }

        return ServiceLocator.getInstance().getService(DefaultProvider.class).findByName(presetName, getOrgId());
    }

    protected WorkflowPreset getPresetById(Long presetId) throws ServiceException, SQLException, RestException {
        return ServiceLocator.getInstance().getService(DefaultProvider.class).findById(presetId, getOrgId());
    }

    protected WorkflProtConf getProtConf(Long protConfId) throws RestException {
        return ServiceLocator.getInstance().getService(ProtConfService.class).findProtConf(protConfId);
    }

    protected WorkflowTemplate getTemplate(Long templateId) throws SQLException, RestException {
        return ServiceLocator.getInstance().getService(WorkflowTemplateService.class).getWorkflowTemplate(templateId, getOrgId());
    }

    /**
     * Plain load by id, unlike loadPortfolio, which goes through the service's per-user lookup.
     */
    protected WorkflPortfolio getPortfolio(Long portfolioId) throws RestException {
        return getPortfolioService().loadPortfolio(portfolioId);
    }

    protected WorkflPortfolio loadPortfolio(Long portfolioId, boolean prepared) throws SQLException, RestException {
        return getPortfolioService().getPortfolioForUser(portfolioId, prepared);
    }

    protected WorkflPfStep getPfStep(Long pfStepId) throws RestException {
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).findPortfolioStep(pfStepId);
    }

    protected WorkflPfStep loadPfStep(Long pfStepId, boolean toSend) throws RestException {
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).loadPortfolioStep(pfStepId, toSend);
    }

    /**
     * Builds one entry per action type returned by the DAO. The entries are keyed by action type
     * id and keep the DAO order through the LinkedHashMap. Each entry holds the type's fields plus
     * enabled, available, bulkPossible and a name localized for the session language and
     * organisation.
     */
    protected Map<Integer, Object> buildActionTypeMap(RequestContext requestContext, Connection connection)
            throws SQLException {
        Map<Integer, Object> actionTypeMap = new LinkedHashMap<>();
        License licenseOptions = requestContext.getLicence();
        List<WorkflActionType> actionTypes = DaoFactory.getDao(WorkflActionTypeDao.class).findAll(connection);
        String languageCode = getLanguageCode();
        for (WorkflActionType type : actionTypes) {
            Map<String, Object> typeMap = BaseDao.toMap(type);

            int actionTypeId = type.getActionTypeId();
            boolean bulkPossible = type.isBulkPossible();
            boolean enabled = false;
            boolean available = false;

            // Each case sets the two flags. An id that is not listed keeps both false and is
            // logged as severe, so a new type appears disabled until a case is added.
            switch (actionTypeId) {
                case 1:
                case 2:
                case 21:
                case 26:
                   enabled = true;
                   available = true;
                   break;
                case 3:
                   enabled = true;
                   available = true;
                   break;
                case 4:
                   available = true;
                   enabled = true;
                   break;
                case 5:
                    available = true;
                    enabled = true;
                    break;
                case 8:
                case 9:
                case 17:
                case 18:
                    // These need the signature licence option. When it is present, available also
                    // needs at least one active provider counted for the type in the organisation.
                    // A failing count is logged and leaves available false.
                    enabled = licenseOptions.isSignatureAllowed();
                    if (enabled) {
                        try {
                            available = ServiceLocator.getInstance().getService(RemoteSigProvManager.class)
                                    .countActiveProviders(actionTypeId, getOrgId()) > 0L;
                        } catch (Exception e) {
                            Logger.logStackTrace(e);
                        }
                    }
                    break;
                case 19:
                    enabled = true;
                    // Always enabled, but available only when the server configuration returns a
                    // URL from getOversigTimeStampServerUrl.
                    available = requestContext.getServerConfig().getOversigTimeStampServerUrl() != null;
                    break;
                case 20:
                    // Both flags follow one licence option, so they are either both true or both
                    // false.
                    available = enabled = licenseOptions.isSealAllowed();
                    break;
                case 22:
                    available = enabled = licenseOptions.isRemoteAllowed();
                    break;
                case 23:
                    available = enabled = licenseOptions.isTimestampAllowed();
                    break;
                case 24:
                    enabled = true;
                    available = true;
                    break;
                case 25:
                    enabled = true;
                    available = true;
                    break;
                default:
                    Logger.logSevere("Unknown WorkflActionType found: " +  actionTypeId);
                    break;
            }

            typeMap.put("enabled", enabled);
            typeMap.put("available", available);
            typeMap.put("bulkPossible", bulkPossible);
            typeMap.put("wflactiontypename", WorkflowMessages.getSignatureTypeMessage(actionTypeId, languageCode, getOrgId()));

            actionTypeMap.put(type.getActionTypeId(), typeMap);
        }

        return actionTypeMap;
    }

    protected WorkflDocument getWorkflowDocument(Long docId, boolean includeContent, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException, RestException {
        // The document-details right is checked for this id before any data is read. A document
        // that is not found gives a not-found error instead of null.
        releaseRight(docId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");

        WorkflDocument workflDocument = DaoFactory.getDao(WorkflDocumentMapper.class).findById(docId,
                includeContent, connection);
        if (workflDocument == null) {
            throw itemNotFound("workflow document", docId);
        }
        return workflDocument;
    }

    /**
     * These only ask the rights service. canEditPortfolio is true for the portfolio's workflow
     * starter.
     */
    protected boolean canAccessPortfolio(WorkflPortfolio portfolio) throws RestException {
        return getRightsService().hasPortfolioAccess(portfolio);
    }

    protected boolean canEditPortfolio(WorkflPortfolio portfolio) throws RestException {
        return getRightsService().isWorkflowStarter(portfolio);
    }

    protected boolean canViewPortfolio(WorkflPortfolio portfolio) throws SQLException, ServiceException, RestException {
        return getRightsService().isPortfolioObserver(portfolio);
    }

    protected boolean canManagePortfolio(WorkflPortfolio portfolio) throws SQLException, ServiceException, RestException {
        return getRightsService().isPortfolioManager(portfolio);
    }

    protected boolean isStepAccessible(WorkflPortfolio portfolio, Long userId, WorkflPfStep step)
            throws SQLException, ServiceException, RestException {
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).canActOnStep(portfolio, userId, step);
    }

    /**
     * Picks the step's signer entry that matches the session. External sessions match by email;
     * other sessions match by user id, user group, certificate owner or directory group. A
     * matching primary signer ends the search at once; otherwise the last match wins. With no
     * match, defaultValue returns the first signer, and otherwise a 404 naming the user is thrown.
     */
    protected WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, boolean defaultValue,
            RequestContext requestContext, Connection connection)
            throws  RestException, ServiceException, SQLException {
        List<WflPfStepSigner> pfStepSigners = new PortfolioStepSignerDao(requestContext, getRequestContext())
                .getStepSigners(portfolioStep.getId(), portfolio.getId(), connection);
        // A step without any signer is an error even when defaultValue is set.
        if (pfStepSigners.isEmpty()) {
            throw new RestException("Found no signer in database for workflow portfolio step with ID '" + portfolioStep.getId()
                + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
        }

        WflPfStepSigner signer = null;
        if (serverSession instanceof ExternalSignatureSession) {
            String email = ((ExternalSignatureSession) serverSession).getSignerEmail();
            for (WflPfStepSigner loopSigner : pfStepSigners) {
                // Only external signers that have an email are compared, and the comparison
                // ignores case.
                if (!new SignerType2(loopSigner).isExternal() || loopSigner.getEmailAddress() == null) {
                    continue;
                }
                if (loopSigner.getEmailAddress().equalsIgnoreCase(email)) {
                    signer = loopSigner;
                    if (loopSigner.isPrimary()) {
                        break;
                    }
                } else {
                    // Each external signer with a different email is logged, and the search goes
                    // on.
                    Logger.logWarning("Found external signer in workflow step with ID '" + portfolioStep.getId()
                            + "' but it does not match the email address from external session '" + email + "'.");
                }
            }
        } else {
            // For each signer, a direct user id match is tried first. If it fails, only the first
            // set reference among user group, certificate and directory group is tried.
            Long currentUserId = getSessionUserId();
            Set<Long> groupIds = null;
            for (WflPfStepSigner loopSigner : pfStepSigners) {
                if (loopSigner.getUserId() != null && loopSigner.getUserId().equals(currentUserId)) {
                    signer = loopSigner;
                    if (loopSigner.isPrimary()) {
                        break;
                    }
                    continue;
                }

                if (loopSigner.getUserGroupId() != null) {
                    // The user's group ids are loaded lazily, at most once, and reused for the
                    // remaining signers.
                    if (groupIds == null) {
                        groupIds = new UserGroupDao(requestContext, getRequestContext()).getGroupIdsOfUser(currentUserId,
                                connection);
                    }
                    if (groupIds.contains(loopSigner.getUserGroupId())) {
                        signer = loopSigner;
                        if (loopSigner.isPrimary()) {
                            break;
                        }
                    }
                } else if (loopSigner.getCertificateId() != null) {
                    UserCertificate[] certs = new UserCertificateBL(requestContext, null)
                            .findCertificates(loopSigner.getCertificateId(), getOrgId(), connection);
                    // Only the first certificate found is compared with the current user.
                    if (certs.length > 0 && currentUserId.equals(certs[0].getUserIdId())) {
                        signer = loopSigner;
                        if (loopSigner.isPrimary()) {
                            break;
                        }
                    }
                } else if (loopSigner.getContactDirGroupId() != null) {
                    // Queries the user's directory groups through the LDAP and Azure AD filters. A
                    // group matches when its generic id is present and equals the signer's
                    // directory group id.
                    List<DirectoryGroup> groups = DirectoryServices.forSession(serverSession)
                            .filterByType(DirectoryType.LDAP, Integer.valueOf(14))
                                    .filterByType(DirectoryType.AZUREAD)
                            .findGroupsForUserId(currentUserId, connection, false);
                    if (!CollectionUtils.isEmpty(groups)) {
                        Long externalId = loopSigner.getContactDirGroupId();
                        if (groups.stream().map(DirectoryGroup::getGenericId).filter(Optional::isPresent).map(Optional::get)
                                .anyMatch(externalId::equals)) {
                            signer = loopSigner;
                            if (loopSigner.isPrimary()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (signer == null) {
            // With defaultValue set, the first signer from the DAO stands in for the caller
            // instead of an error.
            if (defaultValue) {
                return pfStepSigners.get(0);
            }

            String name;
            if (serverSession instanceof ExternalSignatureSession) {
                name = ((ExternalSignatureSession) serverSession).getSignerEmail();
            } else {
                // For a logged-in user, the name in the error comes from the user's SecSignID
                // record.
                name = loadSecSignIdById(getSessionUserId(), requestContext, connection).getUserName();
            }

            throw new RestException("Found no signer workflow step with ID '" + portfolioStep.getId() + "' in "
                    + "portfolio with ID '" + portfolio.getId() + "' for user '" + name + "'. The user "
                    + "is not a " + "signer of the step in this portfolio.", 404);
        }

        return signer;
    }

    protected List<WflPfStepSigner> listStepSigners(WorkflPfStep pfStep, Long signerId) throws ServiceException, SQLException, RestException {
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getSignersForStep(pfStep, signerId);
    }

    protected WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep pfStep, Long signerId) throws SQLException, ServiceException, RestException {
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getSignerForStep(portfolio, pfStep, signerId);
    }

    /**
     * Collects document info for the given page count and size limit. When asked and the data is a
     * PDF, it merges in the auto signature positions. Parse and PDF errors from that step are
     * logged, and the basic info is still returned. The document info service's cache is cleared
     * before returning.
     */
    protected Map<String, Object> buildSignaturePositions (SignDocument signDocument, Number pages, Float maxSize,
            boolean includeAutoSigpos, Long signActionId, RequestContext requestContext, Connection connection)
            throws RestException, SQLException, ServiceException {
        checkDocumentInfoAccess(signDocument, requestContext, connection);
        WorkflowContext workflowContext = new WorkflowContextDao(requestContext, getRequestContext())
                .findById(signDocument.getContextId(), getOrgId(), connection);
        DocumentInfoService documentInfoService = ServiceLocator.getInstance().getService(DocumentInfoService.class);

        BaseDocument baseDocument = BaseDocument.of(signDocument);
        Map<String, Object> map = documentInfoService.collectDocumentInfo(baseDocument, pages, maxSize);
        Pair<String, byte[]> documentData = baseDocument.getDocumentData();
        if (includeAutoSigpos && StringUtil.isPdf(documentData.getData())) {
            try {
                PdfDocument document = documentInfoService.loadDocument(documentData.getData());
                // The key joins the document id and the data name, for example id 17 and name
                // contract.pdf give "17-contract.pdf".
                Map<String, Object> autoSigPos = buildAutoSigPosMap(document, baseDocument.getDocumentId() + "-" +
                        documentData.getName(), baseDocument.getDocumentId(), workflowContext, signActionId);
                map.putAll(autoSigPos);
            } catch (ParseException | PdfException | RestException e) {
                Logger.logStackTrace(e);
            }
        }
        documentInfoService.clearCache();

        return map;
    }

    /**
     * Turns detected keyword positions into seal and signature lists. The lists are added to the
     * map only when the caller holds all auto signature position methods; otherwise the returned
     * map is empty.
     */
    protected Map<String, Object> buildAutoSigPosMap(PdfDocument document, String documentKey,
            Long documentId, WorkflowContext workflowContext, Long signActionId) throws RestException {
        Map<String, Object> map = new HashMap<>();
        Long orgId = getOrgId();
        WorkflowConf workflowConf = loadCurrentWorkflowConf();
        List<Map<String, Object>> autoSigposSignature = null;
        List<Map<String, Object>> autoSigposSeal = null;

        List<KeywordSignaturePosition> signaturePositions = Collections.emptyList();
        // Detection runs only when the configuration enables it. A null setting counts as
        // disabled.
        if (Boolean.TRUE.equals(workflowConf.isAutoSigPosEnabled())) {
            signaturePositions = ServiceLocator.getInstance().getService(AutoSigPosDao.class)
                    .resolveAutoSigners(document, documentKey, workflowContext, signActionId, orgId);
        }
        if (CollectionUtils.isNotEmpty(signaturePositions)) {
            for (KeywordSignaturePosition keywordSignaturePosition : signaturePositions) {
                if (keywordSignaturePosition == null) {
                    continue;
                }
                Map<String, Object> sigpos = new HashMap<>();
                sigpos.put("name", keywordSignaturePosition.getKeyword());
                sigpos.put("page", keywordSignaturePosition.getPage());
                // Measures y from the other edge of the page by subtracting from the page height.
                // For example, with page height 800 and bounds from y 100 to 150, the rect becomes
                // [minX, 650, maxX, 700].
                sigpos.put("rect", new double[]{
                        keywordSignaturePosition.getBounds().getMinX(),
                        keywordSignaturePosition.getPageHeight() - keywordSignaturePosition.getBounds().getMaxY(),
                        keywordSignaturePosition.getBounds().getMaxX(),
                        keywordSignaturePosition.getPageHeight() - keywordSignaturePosition.getBounds().getMinY()
                });
                sigpos.put("type", "Sig");
                sigpos.put("hasvalue", false);
                sigpos.put("setvalue", false);
                sigpos.put("value", null);
                sigpos.put("virtual", true);
                sigpos.put("teasertext", keywordSignaturePosition.getLabel());
                sigpos.put("isautoseal", keywordSignaturePosition.getEnabled());
                // buildAutoCompleteSigners later reads isautocompletion, signername,
                // wflactiontypeid and the first and last name entries from these maps.
                sigpos.put("wflactiontypeid", keywordSignaturePosition.getMinWidth());
                sigpos.put("signername", keywordSignaturePosition.getColor());
                sigpos.put("workflowstepid", keywordSignaturePosition.getSortOrder());
                sigpos.put("signerfirstname", keywordSignaturePosition.getFontName());
                sigpos.put("signerlastname", keywordSignaturePosition.getFontStyle());
                sigpos.put("isautocompletion", keywordSignaturePosition.getRequired());
                sigpos.put("isautosigpos", true);
                sigpos.put("autosigposid", keywordSignaturePosition.getMaxWidth());
                sigpos.put("docid", documentId);
                // findallindex is set only when the position has a value for it.
                if (keywordSignaturePosition.getTimeout() != null) {
                    sigpos.put("findallindex", keywordSignaturePosition.getTimeout());
                }

                // isautoseal decides the list: enabled positions go to the seal list, all others
                // to the signature list. Each list is created only on first use, so it stays null
                // when nothing goes into it.
                if (keywordSignaturePosition.getEnabled()) {
                    if (autoSigposSeal == null) {
                        autoSigposSeal = new ArrayList<>();
                    }
                    autoSigposSeal.add(sigpos);
                } else {
                    if (autoSigposSignature == null) {
                        autoSigposSignature = new ArrayList<>();
                    }
                    autoSigposSignature.add(sigpos);
                }
            }
        }
        if (hasAllRights(ApiMethodNames.signaturePortalAutoSigPosMethods)) {
            if (CollectionUtils.isNotEmpty(autoSigposSignature)) {
                map.put("autosignaturesigpos", autoSigposSignature);
                // Auto-complete signers are built only from signature positions, never from seal
                // positions.
                putAutoCompleteSigners(autoSigposSignature, map);
            }
            if (CollectionUtils.isNotEmpty(autoSigposSeal)) {
                map.put("autosealsigpos", autoSigposSeal);
            }
        }
        return map;
    }

    protected Map<String, Object> buildSignaturePositionsFor(SignDocument signDocument, Long signActionId, RequestContext requestContext,
            Connection connection) throws RestException, SQLException, ServiceException {
        checkDocumentInfoAccess(signDocument, requestContext, connection);
        // Passes no page count or size limit and always asks for auto signature positions.
        return buildSignaturePositions(signDocument, null, null, true, signActionId, requestContext, connection);
    }

    private static void putAutoCompleteSigners(List<Map<String, Object>> positions, Map<String, Object> map) {
        Map<String, Map<String, Object>> autoCompleteSigners = buildAutoCompleteSigners(positions);
        map.put("autocompletesigners", autoCompleteSigners);
    }

    /**
     * Groups auto-completion positions by signer name. The first and last name come from the first
     * position seen, and distinct action type ids are collected. For example, three positions for
     * one signer with ids 1, 1 and 3 give one entry with actiontypeids [1, 3].
     */
    private static Map<String, Map<String, Object>> buildAutoCompleteSigners(List<Map<String, Object>> positions) {
        Map<String, Map<String, Object>> signers = new HashMap<>();
        for (Map<String, Object> position : positions) {
            if (!Boolean.TRUE.equals(position.get("isautocompletion"))) {
                continue;
            }
            String signerName = (String) position.get("signername");
            Long actionTypeId = (Long) position.get("wflactiontypeid");
            if (signers.containsKey(signerName)) {
                addActionTypeId(signers.get(signerName), actionTypeId);
            } else {
                signers.put(signerName, newAutoCompleteSigner(position, actionTypeId));
            }
        }
        return signers;
    }

    private static void addActionTypeId(Map<String, Object> signer, Long actionTypeId) {
        @SuppressWarnings("unchecked")
        List<Long> actionTypeIds = (List<Long>) signer.get("actiontypeids");
        // Keeps each action type id only once per signer.
        if (!actionTypeIds.contains(actionTypeId)) {
            actionTypeIds.add(actionTypeId);
        }
    }

    private static Map<String, Object> newAutoCompleteSigner(Map<String, Object> position, Long actionTypeId) {
        Map<String, Object> signer = new HashMap<>();
        List<Long> actionTypeIds = new ArrayList<>();
        actionTypeIds.add(actionTypeId);
        signer.put("actiontypeids", actionTypeIds);
        signer.put("signerfirstname", position.get("signerfirstname"));
        signer.put("signerlastname", position.get("signerlastname"));
        return signer;
    }

    /**
     * Always requires a session. A document whose pattern forbids external document access is
     * refused with 403 when the session is an external one.
     */
    private final void checkDocumentInfoAccess(SignDocument signDocument,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (serverSession == null) {
            throw serverError("Cannot get document information. Session is null.");
        }

        // Only a document with a context id is checked against its document pattern. When no
        // pattern is found, no restriction applies.
        if (signDocument != null && signDocument.getContextId() != null) {
            WorkflDocPattern workflDocPattern = new DocumentPatternRepository(requestContext, null)
                    .findByDocumentId(signDocument.getContextId(), connection);

            if (workflDocPattern != null && ServerSession.isExternalSession(serverSession) && !workflDocPattern.getExternDocAccess()) {
                throw new RestException("The user is not allowed to get document information.", 403);
            }
        }
    }

    @Override
    protected Long resolveUserId(boolean checkRights, RequestContext requestContext, Connection connection) throws RestException {
        // A User id parameter wins. Otherwise a non-blank SecSignId name is resolved to its user
        // id, and an unknown name is a not-found error.
        Long userId = getLongParamByName("User");
        if (userId == null) {
            String secSignIdName = getStringParam("SecSignId");
            if (StringUtil.hasText(secSignIdName)) {
                SecSignID secSignID = loadSecSignId(secSignIdName, requestContext, connection);
                if (secSignID == null) {
                    throw itemNotFound("SecSignID", secSignIdName);
                }
                userId = secSignID.getUserIdId();
            }
        }

        // With no id at all, null is returned unless checkRights is set, which turns the missing
        // parameter into an error.
        if (userId == null && checkRights) {
            throw unknownParameter();
        }
        return userId;
    }

    /**
     * Creates a map which may be returned in a REST response based on the given {@code autoSigPos}.
     *
     * @param autoSigPos the auto signature position for which a map for the REST response shall be created.
     * @return the map which may be returned in a REST response for the given {@code autoSigPos}.
     */
    @NotNull
    final Map<String, Object> autoSigPosToMap(@NotNull AutoSigPos autoSigPos) {
        Objects.requireNonNull(autoSigPos, "The provided autoSigPos must not be null.");
        Map<String, Object> autoSigPosMap = new HashMap<>();
        autoSigPosMap.put("id", autoSigPos.getId());
        autoSigPosMap.put("shortname", autoSigPos.getShortName());
        autoSigPosMap.put("searchphrase", autoSigPos.getSearchPhrase());
        autoSigPosMap.put("xalignment", autoSigPos.getXAlignment());
        autoSigPosMap.put("yalignment", autoSigPos.getYAlignment());
        autoSigPosMap.put("pagemode", autoSigPos.getPageMode());
        autoSigPosMap.put("pageindices", autoSigPos.getPageIndices());
        // Boolean flags are sent as 1 or 0, with null counted as 0. isautocompletion is passed
        // through as stored.
        autoSigPosMap.put("isautoseal", ObjectUtils.isTrue(autoSigPos.getAutoSeal()) ? 1L : 0L);
        autoSigPosMap.put("priorityindex", autoSigPos.getPriority());
        autoSigPosMap.put("wflactiontypeid", autoSigPos.getWflActionTypeId());
        autoSigPosMap.put("signername", autoSigPos.getSignerName());
        autoSigPosMap.put("templateid", autoSigPos.getTemplateId());
        autoSigPosMap.put("workflowstepid", autoSigPos.getWorkflowStepId());
        autoSigPosMap.put("teasertext", autoSigPos.getTeaserText());
        autoSigPosMap.put("isautocompletion", autoSigPos.getAutoCompletion());
        autoSigPosMap.put("isfindall", ObjectUtils.isTrue(autoSigPos.getFindAll()) ? 1L : 0L);
        return autoSigPosMap;
    }

    /**
     * Each call fetches the service from the service locator; nothing is cached in this class.
     */
    protected static WorkflStepHandler getCatService() throws RestException {
        return ServiceLocator.getInstance().getService(WorkflStepHandler.class);
    }

    protected static PortfolioService getPortfolioService() throws RestException {
        return ServiceLocator.getInstance().getService(PortfolioService.class);
    }

    protected static WorkflowAccessChecker getRightsService() throws RestException {
        return ServiceLocator.getInstance().getService(WorkflowAccessChecker.class);
    }
}

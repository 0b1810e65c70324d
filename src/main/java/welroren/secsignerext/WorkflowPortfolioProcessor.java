package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.GenericUserGroup;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirectory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowTemplate;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Base of the signature portal's portfolio handlers: starts portfolios, moves them from state to
 * state with a history entry for each task, and locks them while a user works on them.
 */
public abstract class WorkflowPortfolioProcessor extends WorkflowSignatureBase {

    /** Minutes a lock holds without being renewed when the workflow configuration names none. */
    private static final int DEFAULT_LOCK_MINUTES = 30;

    /**
     * Sets the portfolio into the state the task leads to, with the step as current step (null
     * keeps the current one).
     */
    protected WorkflPortfolio updatePortfolioStatus(WorkflPortfolio portfolio, Long stepId, WorkflowTask task,
            RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
        WorkflPortfolio updated = getPortfolioService().updatePortfolioStatus(portfolio, stepId, task);
        portfolio.setStatus(WorkflPfStatusDao.toPortfolioState(task.getStatus()));
        if (stepId != null) {
            portfolio.setCurrentStepId(stepId);
        }
        return updated;
    }

    /** Writes the task to the portfolio's history, as done at the step by the session's user. */
    protected WorkflowHistory createHistory(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task)
            throws RestException, ServiceException, SQLException {
        return ServiceLocator.getInstance().getService(HistoryRecorder.class)
                .recordHistory(portfolio, step, task, task.getMessage(), getClientAddress());
    }

    /** Writes the change at the step, which the holder describes, to the portfolio's history. */
    protected WorkflowHistory createStepHistory(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowStepKind change,
            WorkflowTask task, String reason) throws RestException, ServiceException, SQLException {
        Logger.logInfo("Workflow portfolio " + portfolio.getId() + ": change at step " + (step != null ? step.getId() : null)
                + (change != null ? " (" + change.getClass().getSimpleName() + ")" : "") + ".");
        return ServiceLocator.getInstance().getService(HistoryRecorder.class)
                .recordHistory(portfolio, step, task, reason, getClientAddress());
    }

    /**
     * Records the task the step went through, with the action the signer chose instead of the
     * step's as note, and drops the step's approvals once the portfolio's state is final.
     */
    protected void applyStepTransition(WorkflPortfolio portfolio, WorkflPfStep step, StepHolder change, WorkflowTask task,
            Integer chosenActionType) throws RestException, ServiceException, SQLException {
        createStepHistory(portfolio, step, change, task,
                chosenActionType != null ? WorkflActionTypeDao.getActionTypeName(chosenActionType) : null);
        getPortfolioService().setStepStatus(portfolio, step, task);
    }

    /** Mails the step's signers that the step waits for them; again (e.g. after a restore) as a reminder. */
    protected void informStepSigners(WorkflPortfolio portfolio, WorkflPfStep step, boolean again,
            RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        List<StepStatus> mails = new ArrayList<>();
        for (WflPfStepSigner signer : listStepSigners(step, portfolio.getId())) {
            mails.add(again ? new ExternalSignerStep(signer, portfolio) : new PlainSignerStep(signer, portfolio));
        }
        ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).sendSignerInformations(mails);
    }

    /**
     * Starts a created portfolio: its first step becomes the current one and its signers may act.
     *
     * @param withForms whether the workflow configuration uses forms; logged with the start
     */
    protected void startWorkflow(Long portfolioId, boolean withForms, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        if (portfolio == null) {
            throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
        }
        WorkflPfStep first = ServiceLocator.getInstance().getService(WorkflowService.class).startWorkflow(portfolio);
        Logger.logInfo("Started workflow portfolio " + portfolioId + " at step " + first.getId()
                + (withForms ? " with forms." : "."));
    }

    /**
     * A comment on a portfolio step as the client shows it: the attributes by lower-case name,
     * dates as milliseconds, and its id as "workflpfmessageid".
     */
    public static Map<String, Object> messageToMap(WorkflPfMessage message, RequestContext requestContext, Connection connection) {
        Map<String, Object> map = BaseDao.toMap(message, true, true);
        map.put("workflpfmessageid", message.getId());
        return map;
    }

    /** The portfolio's state and current step, e.g. for clients that poll a running portfolio. */
    protected Map<String, Object> getPortfolioStatusMap(Long portfolioId, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        if (portfolio == null) {
            throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("portfolioid", portfolio.getId());
        map.put("workflpfstatusid", portfolio.getStatus());
        map.put("portfoliostate", portfolio.getStatus());
        map.put("statusname", portfolio.getStatus() == null ? null : WorkflPfStatusDao.getStatusDescription(portfolio.getStatus()));
        map.put("currentstepid", portfolio.getCurrentStepId());
        map.put("finished", portfolio.isFinished());
        map.put("lockedbyuserid", portfolio.getLockedBy());
        return map;
    }

    /**
     * Parses the bytes as a PDF document; bytes that are no PDF give a 400.
     */
    static PdfDocument parsePdf(byte[] pdf) throws RestException {
        try {
            return new PdfDocument(pdf);
        } catch (java.text.ParseException | PdfException e) {
            throw new RestException("Could not parse the PDF document: " + e.getMessage(), 400, e);
        }
    }

    /**
     * Locks the running portfolio for the session's user while working at the step. A lock of
     * another user holds until it is released or not renewed for the configured lock duration.
     */
    protected void lockPortfolio(WorkflPortfolio portfolio, Long pfStepId, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        Integer status = portfolio.getStatus();
        if (status == null || !WorkflPfStatusDao.isActive(status)) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is not running and cannot be locked.", 409);
        }
        Long userId = getLockingUserId();
        if (status == WorkflPfStatusDao.LOCKED && !Objects.equals(portfolio.getLockedBy(), userId)
                && !isLockExpired(portfolio, requestContext, connection)) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 409);
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setStatus(WorkflPfStatusDao.LOCKED);
        values.setLockStateId(status == WorkflPfStatusDao.LOCKED && portfolio.getLockStateId() != null
                ? portfolio.getLockStateId() : status);
        values.setLockedBy(userId);
        values.setLastChange(new Date());
        writePortfolio(portfolio, values, requestContext, connection);
        Logger.logInfo("Locked workflow portfolio " + portfolio.getId() + " for user " + userId
                + (pfStepId != null ? " at step " + pfStepId : "") + ".");
    }

    /**
     * Releases the lock; the portfolio returns to the state it had before. A portfolio that is not
     * locked stays as it is.
     *
     * @param onlyByLocker whether only the user holding the lock may release it
     */
    protected void unlockPortfolio(WorkflPortfolio portfolio, boolean onlyByLocker, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException, RestException {
        if (portfolio.getStatus() == null || portfolio.getStatus() != WorkflPfStatusDao.LOCKED) {
            return;
        }
        Long userId = getLockingUserId();
        if (onlyByLocker && !Objects.equals(portfolio.getLockedBy(), userId)) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 403);
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setStatus(portfolio.getLockStateId() != null ? portfolio.getLockStateId() : WorkflPfStatusDao.PENDING);
        values.setLastChange(new Date());
        values.setSelectedAttributes("lockedBy", "lockStateId");
        writePortfolio(portfolio, values, requestContext, connection);
        portfolio.setLockedBy(null);
        portfolio.setLockStateId(null);
        Logger.logInfo("Unlocked workflow portfolio " + portfolio.getId() + " (user " + userId + ").");
    }

    /** Releases the lock taken at a step of the portfolio. */
    protected void unlockPortfolioForStep(WorkflPortfolio portfolio, Long pfStepId, boolean onlyByLocker,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (pfStepId != null) {
            WorkflPfStep step = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext).loadById(pfStepId, connection);
            if (step == null || !Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
                throw new RestException("Step " + pfStepId + " is no step of workflow portfolio " + portfolio.getId() + ".", 400);
            }
        }
        unlockPortfolio(portfolio, onlyByLocker, requestContext, connection);
    }

    /**
     * Renews the session user's lock on the portfolio while the user is still working at the step,
     * so that it does not expire.
     */
    protected void updatePortfolioStep(WorkflPortfolio portfolio, WorkflPfStep pfStep, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException, RestException {
        Long userId = getLockingUserId();
        if (portfolio.getStatus() == null || portfolio.getStatus() != WorkflPfStatusDao.LOCKED
                || !Objects.equals(portfolio.getLockedBy(), userId)) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is not locked by this user"
                    + (pfStep != null ? " at step " + pfStep.getId() : "") + ".", 409);
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setLastChange(new Date());
        writePortfolio(portfolio, values, requestContext, connection);
    }

    /** Delegates the step of the portfolio to the signer the parameters describe, if the workflow configuration allows it. */
    protected void updatePortfolioStep(Long portfolioId, Long pfStepId, Map<String, Object> signer,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        requireRightForPair(portfolioId, pfStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.delegateWorkflowSigner");
        if (!loadWorkflowConf(getOrgId(), requestContext, connection).allowsSignerDelegation()) {
            throw new RestException("Signers may not delegate their workflow step action.", 403);
        }
        ServiceLocator.getInstance().getService(StepSignerDelegator.class).delegateUserDetails(getOrgId(), getSessionUserId(),
                getPortfolio(portfolioId), getPfStep(pfStepId), signer, getLanguageCode(), null, getClientAddress());
    }

    /** Whether the lock was not renewed within the lock duration (minutes) of the workflow configuration. */
    private boolean isLockExpired(WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
            throws RestException {
        if (portfolio.getLastChange() == null) {
            return true;
        }
        WorkflowConf conf = loadWorkflowConf(portfolio.getOrgId(), requestContext, connection);
        Integer minutes = conf != null ? conf.getLockDuration() : null;
        long duration = (minutes != null && minutes > 0 ? minutes : DEFAULT_LOCK_MINUTES) * 60_000L;
        return portfolio.getLastChange().getTime() + duration < System.currentTimeMillis();
    }

    /** The user a lock is taken for: an external signer by the hash id of the session. */
    private Long getLockingUserId() {
        return serverSession instanceof ExternalSignatureSession
                ? ((ExternalSignatureSession) serverSession).getHashId() : getSessionUserId();
    }

    /**
     * The manager or observer entries of a request ("name" and "user_type", optionally the
     * "contactdirectory" or "generic" flag of a group) as maps of these keys. An entry without name
     * or type fails the request with 400; a null list gives an empty one.
     */
    protected List<Map<String, Object>> extractPortfolioUsers(List<? extends Map> entries) throws RestException {
        List<Map<String, Object>> users = new ArrayList<>();
        if (entries == null) {
            return users;
        }
        for (Map entry : entries) {
            if (entry == null || entry.get("name") == null || entry.get("user_type") == null) {
                throw new RestException("The portfolio user " + entry + " has not specified a name or a type.", 400);
            }
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("name", String.valueOf(entry.get("name")));
            user.put("user_type", String.valueOf(entry.get("user_type")));
            if (entry.get("contactdirectory") != null) {
                user.put("contactdirectory", String.valueOf(entry.get("contactdirectory")));
            }
            if (entry.get("generic") != null) {
                user.put("generic", String.valueOf(entry.get("generic")));
            }
            users.add(user);
        }
        return users;
    }

    /**
     * Creates a manager or observer from the factory for each user entry (see
     * extractPortfolioUsers): a "user" by the user ID of the SecSign ID of that name, a "group" by
     * the ID of the contact directory group, generic user group or user group of that name in the
     * org. A name that cannot be found fails the request with 400.
     */
    protected <T extends BusinessObject> List<T> createObservers(List<Map<String, Object>> users,
            java.util.function.Supplier<T> factory, RequestContext requestContext, Connection connection)
            throws RestException, SQLException, ServiceException {
        List<T> result = new ArrayList<>();
        if (users == null) {
            return result;
        }
        Long orgId = getOrgId();
        for (Map<String, Object> user : users) {
            String name = (String) user.get("name");
            Map<String, Object> ids = new LinkedHashMap<>();
            if ("user".equals(user.get("user_type"))) {
                long userIdId = DaoFactory.getDaoWithContext(PasswordService.class, requestContext).getUserIdIdByName(name, orgId, connection);
                ids.put("userId", userIdId);
                ids.put("userIdId", userIdId);
            } else if ("true".equals(user.get("contactdirectory"))) {
                ids.put("contactDirGroupId", findContactDirGroupId(name, orgId, requestContext, connection));
            } else if ("true".equals(user.get("generic"))) {
                GenericUserGroup filter = new GenericUserGroup();
                filter.setName(name);
                filter.setOrgId(orgId);
                GenericUserGroup group = DaoFactory.getDaoWithContext(GenericUserGroupDao.class, requestContext).findFirstMatching(filter, connection);
                if (group == null) {
                    throw new RestException("Could not find generic user group '" + name + "'.", 400);
                }
                ids.put("genericUserGroupId", group.getId());
            } else {
                Long groupId = DaoFactory.getDaoWithContext(UserGroupDao.class, requestContext).findIdByName(name, orgId, connection);
                if (groupId == null) {
                    throw new RestException("Could not find user group '" + name + "'.", 400);
                }
                ids.put("userGroupId", groupId);
            }
            result.add(BaseDao.toBo(ids, factory.get()));
        }
        return result;
    }

    /**
     * Makes the user entries (see extractPortfolioUsers) the managers of the portfolio; with
     * deleteExisting they replace the present ones.
     */
    protected void savePortfolioManagers(Long portfolioId, List<Map<String, Object>> users, boolean deleteExisting,
            RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        List<WorkflPfManager> managers = createObservers(users, WorkflPfManager::new, requestContext, connection);
        for (WorkflPfManager manager : managers) {
            manager.setPortfolioId(portfolioId);
            manager.setWorkflPortfolioId(portfolioId);
        }
        ServiceLocator.getInstance().getService(PortfolioManagerSaver.class).savePortfolioManagers(portfolioId, managers, deleteExisting);
    }

    /**
     * Makes the user entries (see extractPortfolioUsers) the observers of the portfolio; with
     * deleteExisting they replace the present ones.
     */
    protected void savePortfolioObservers(Long portfolioId, List<Map<String, Object>> users, boolean deleteExisting,
            RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        WorkflPfObserverDao observerDao = DaoFactory.getDaoWithContext(WorkflPfObserverDao.class, requestContext);
        if (deleteExisting) {
            WorkflPfObserver existing = new WorkflPfObserver();
            existing.setWorkflPortfolioId(portfolioId);
            observerDao.deleteMatching(existing, connection);
        }
        for (WorkflPfObserver observer : createObservers(users, WorkflPfObserver::new, requestContext, connection)) {
            observer.setPortfolioId(portfolioId);
            observer.setWorkflPortfolioId(portfolioId);
            try {
                observerDao.save(observer, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot save observer of workflow portfolio " + portfolioId + ": " + e.getMessage(), e);
            }
        }
    }

    private Long findContactDirGroupId(String name, Long orgId, RequestContext requestContext, Connection connection)
            throws RestException, SQLException {
        ContactDirGroup filter = new ContactDirGroup();
        filter.setName(name);
        for (ContactDirGroup group : DaoFactory.getDaoWithContext(ContactDirGrpDao.class, requestContext).findMatching(filter, connection)) {
            ContactDirectory directory = DaoFactory.getDaoWithContext(ContactDirectoryDao.class, requestContext)
                    .findById(group.getContactDirectoryId(), connection);
            if (directory != null && orgId.equals(directory.getOrgId())) {
                return group.getId();
            }
        }
        throw new RestException("Could not find contact directory group '" + name + "'.", 400);
    }

    private void writePortfolio(WorkflPortfolio portfolio, WorkflPortfolio values, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException {
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolio.getId());
        try {
            DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).updateWhere(values, where, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update workflow portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        BaseDao.copyAttributes(values, portfolio, true);
    }

    /**
     * The workflow template a new workflow is built from: the one whose ID is given as "templateid"
     * in the parameters, or null for an ad hoc workflow. Handlers that name the template in the path
     * override this.
     */
    protected WorkflowTemplate resolveWorkflowTemplate(RequestContext requestContext, Connection connection)
            throws SQLException, RestException {
        Long templateId = getLongFirst("templateid", "templateId");
        return templateId != null ? getTemplate(templateId) : null;
    }

    /**
     * The portfolio a new workflow is built in: the one named by "portfolioid" in the parameters
     * (the documents were uploaded into it), else a new one of the session's user in the org. A new
     * portfolio is named by the name given, else by "name" of the parameters.
     *
     * @param bulk whether the portfolio carries a bulk signature process
     */
    protected Long resolvePortfolioId(Long templateId, Long contextId, Long presetId, String name, Boolean bulk,
            Map<String, Object> params, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        Long portfolioId = MapUtils.getLong(params, "portfolioid");
        WorkflPortfolio portfolio;
        if (portfolioId != null) {
            portfolio = getPortfolio(portfolioId);
            if (portfolio == null) {
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
            }
            if (portfolio.getStatus() == null || portfolio.getStatus() != WorkflPfStatusDao.CREATED) {
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' was already started.", 409);
            }
            requireRightFor(portfolioId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow");
        } else {
            String portfolioName = name != null ? name : MapUtils.getValue(params, "name");
            portfolio = getPortfolioService().createPortfolio(portfolioName, getSessionUserId(), getOrgId());
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setWorkflowTemplateId(templateId);
        values.setWorkflowContextId(contextId);
        values.setPresetId(presetId);
        values.setLastChange(new Date());
        writePortfolio(portfolio, values, requestContext, connection);
        Logger.logInfo("Workflow portfolio " + portfolio.getId() + " prepared"
                + (templateId != null ? " for template " + templateId : " for an ad hoc workflow")
                + (Boolean.TRUE.equals(bulk) ? " with bulk signature." : "."));
        return portfolio.getId();
    }

    /**
     * Builds the workflow of the portfolio from the parameters: its "steps" in their order, each with
     * its action ("wflactiontypeid", "wrkflsigapprovalid", "wrkflstepaccessid") and "signers", and
     * its "portfoliomanagers" and "portfolioobservers".
     *
     * @param replace whether the steps replace those the portfolio already has (resubmission)
     */
    protected void createAdhocWorkflow(Long portfolioId, Long contextId, Long presetId, boolean replace,
            Map<String, Object> params, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        if (portfolio == null) {
            throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
        }
        List<Map<String, Object>> steps = MapUtils.getList(params, "steps");
        if (steps == null || steps.isEmpty()) {
            throw new RestException("Cannot create a workflow without steps.", 400);
        }
        WorkflPfStepMapper stepDao = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext);
        if (replace) {
            for (WorkflPfStep old : stepDao.findByPortfolio(portfolioId, connection)) {
                stepDao.deleteByStepId(old.getId(), connection);
            }
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setWorkflowContextId(contextId);
        values.setPresetId(presetId);
        values.setOrdered(params.get("ordered") != null ? Boolean.valueOf(MapUtils.getBoolean(params, "ordered")) : Boolean.TRUE);
        String note = MapUtils.getValue(params, "note");
        if (note != null) {
            values.setNote(note);
        }
        values.setLastChange(new Date());
        writePortfolio(portfolio, values, requestContext, connection);

        long index = 0;
        for (Map<String, Object> step : steps) {
            WorkflPfStep pfStep = new WorkflPfStep();
            pfStep.setWorkflPortfolioId(portfolioId);
            pfStep.setIndex(Long.valueOf(index++));
            pfStep.setWorkflowActionId(createStepAction(step, connection, requestContext));
            pfStep.setActionTypeId(MapUtils.getLong(step, "wflactiontypeid"));
            pfStep.setPlaceholder(Boolean.valueOf(MapUtils.getBoolean(step, "placeholder")));
            pfStep.setFinished(Boolean.FALSE);
            pfStep.setProcessed(Boolean.FALSE);
            pfStep.setSkipped(Boolean.FALSE);
            pfStep.setDeleted(Boolean.FALSE);
            pfStep.setActive(Boolean.TRUE);
            insertStep(stepDao, pfStep, connection);
            List<Map<String, Object>> signers = MapUtils.getList(step, "signers");
            if (signers != null) {
                for (Map<String, Object> entry : signers) {
                    WflPfStepSigner signer = new WflPfStepSigner();
                    WorkflStepSignerDao.fillSignerFromMap(signerData(entry), signer);
                    insertStepSigner(portfolioId, pfStep, signer, requestContext, connection);
                }
            }
        }
        savePortfolioManagers(portfolioId, extractPortfolioUsers(MapUtils.getList(params, "portfoliomanagers")), replace,
                requestContext, connection);
        savePortfolioObservers(portfolioId, extractPortfolioUsers(MapUtils.getList(params, "portfolioobservers")), replace,
                requestContext, connection);
    }

    /**
     * Creates one step of the portfolio at the index from its request map, as createAdhocWorkflow
     * does for each of its steps: its action ("wflactiontypeid", "wrkflsigapprovalid",
     * "wrkflstepaccessid"), its "note" and its "signers"; and the documents the step may see
     * ("docrestrictions", each with "docid", "signable" and "visible", as updateDocAccess reads
     * them). A "docid" is looked up in documentIdMap, which names the portfolio document it stands
     * for; one the map does not hold is no document of the portfolio.
     */
    protected WorkflPfStep createPortfolioStep(WorkflPortfolio portfolio, Map<String, Object> step, int index,
            Map<Long, Long> documentIdMap, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        Long portfolioId = portfolio.getId();
        WorkflPfStep pfStep = new WorkflPfStep();
        pfStep.setWorkflPortfolioId(portfolioId);
        pfStep.setIndex(Long.valueOf(index));
        pfStep.setWorkflowActionId(createStepAction(step, connection, requestContext));
        pfStep.setActionTypeId(MapUtils.getLong(step, "wflactiontypeid"));
        pfStep.setPlaceholder(Boolean.valueOf(MapUtils.getBoolean(step, "placeholder")));
        pfStep.setUploadNote((String) step.get("note"));
        pfStep.setFinished(Boolean.FALSE);
        pfStep.setProcessed(Boolean.FALSE);
        pfStep.setSkipped(Boolean.FALSE);
        pfStep.setDeleted(Boolean.FALSE);
        pfStep.setActive(Boolean.TRUE);
        insertStep(DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext), pfStep, connection);

        List<Map<String, Object>> signers = MapUtils.getList(step, "signers");
        if (signers != null) {
            for (Map<String, Object> entry : signers) {
                WflPfStepSigner signer = new WflPfStepSigner();
                WorkflStepSignerDao.fillSignerFromMap(signerData(entry), signer);
                insertStepSigner(portfolioId, pfStep, signer, requestContext, connection);
            }
        }

        List<Map<String, Object>> docRestrictions = MapUtils.getList(step, "docrestrictions");
        if (docRestrictions != null) {
            DocAccessDao docAccessDao = DaoFactory.getDaoWithContext(DocAccessDao.class, requestContext);
            for (Map<String, Object> docRestriction : docRestrictions) {
                if (Boolean.FALSE.equals(docRestriction.get("visible"))) {
                    continue;
                }
                Long docId = MapUtils.getLong(docRestriction, "docid");
                Long documentId = docId != null && documentIdMap != null ? documentIdMap.get(docId) : null;
                if (documentId == null) {
                    throw new RestException("Document with ID '" + docId + "' is no document of workflow portfolio "
                            + portfolioId + ".", 400);
                }
                WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
                docAccess.setPortfolioId(portfolioId);
                docAccess.setWorkflPfStepId(pfStep.getId());
                docAccess.setDocumentId(documentId);
                docAccess.setSignable(Boolean.valueOf(MapUtils.getBoolean(docRestriction, "signable")));
                try {
                    docAccessDao.saveDocAccess(docAccess, connection);
                } catch (DatabaseException e) {
                    throw new ServiceException("Cannot save the document access of step " + pfStep.getId()
                            + " of workflow portfolio " + portfolioId + ": " + e.getMessage(), e);
                }
            }
        }
        return pfStep;
    }

    /**
     * Seals (sealNotSign) or signs the documents in this server: with the sign unit of the
     * certificate user of the seal or sign configuration (sigCertUserIdId) or, when it names none,
     * at its remote signature provider (remoteSigProvId). Each document gets the signature the
     * signature type asks for (for AUTO by its content: a PDF signature with the document's
     * annotations in a PDF, an enveloped XML signature in XML, else a CMS envelope); with
     * isSuppliedDocHash each document is the SHA-256 hash of a document and gets a detached CMS
     * signature. At a remote provider documents that are no PDF get detached CMS signatures. With
     * addTimestamp the signatures get a signature time-stamp (certificate user only).
     *
     * @return the signed PDF documents (named as their documents) and the signature files of the
     *         other documents (named as signed files of the signature file type), and all signatures
     */
    protected WorkflowSignatureContext signDocuments(List<PortfolioDocumentContext> documents, Long sigCertUserIdId,
            Long remoteSigProvId, boolean sealNotSign, boolean addTimestamp, SignatureType signatureType,
            SignatureFileType signatureFileType, boolean isSuppliedDocHash, RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        final DocumentSig[] docSigs = new DocumentSig[documents.size()];
        for (int i = 0; i < docSigs.length; i++) {
            final WorkflDocument document = documents.get(i).getDocument();
            final List<PDFAnnotationDataItem> annotations = documents.get(i).getPdfAnnotationDataItems();
            final byte[] content = document.getContentBytes();
            final int format = isSuppliedDocHash ? 0 : signatureType.formatCodeFor(content);
            docSigs[i] = createDocumentSig(isSuppliedDocHash ? new byte[0] : content, document.getFileName(), format,
                    Long.valueOf(i), null == annotations ? null : annotations.toArray(new PDFAnnotationDataItem[0]), null, false,
                    requestContext);
            if (isSuppliedDocHash) {
                docSigs[i].setDocument(null);
                docSigs[i].setDocumentHash(content);
                docSigs[i].setDocHashAlgName("SHA-256");
            }
        }

        final DocumentSig[] signed;
        if (null != sigCertUserIdId) {
            final ReqSign reqSign = new ReqSign();
            reqSign.setUserId(Integer.valueOf(sigCertUserIdId.intValue()));
            reqSign.setUseSeal(Boolean.valueOf(sealNotSign));
            reqSign.setGenerateTimestamp(Boolean.valueOf(addTimestamp));
            reqSign.setDocumentSig(docSigs);
            final SecPkiSignResult signResult = new SecPkiSigningClient(requestContext, getRequestContext())
                    .requestSignature(reqSign, getOrgId3(), connection);
            Logger.logInfo("Signature creation result: SecPKIStatus=" + signResult.getStatusCode());
            if (0 != signResult.getStatusCode()) {
                throw new ServiceException("Cannot " + (sealNotSign ? "seal" : "sign") + " the documents with certificate user "
                        + sigCertUserIdId + ": " + signResult.getStatusMsg());
            }
            signed = signResult.getDocumentSigs();
        } else if (null != remoteSigProvId) {
            signed = signDocumentsRemotely(docSigs, remoteSigProvId, connection);
        } else {
            throw new RestException("The " + (sealNotSign ? "seal" : "sign")
                    + " configuration names neither a certificate user nor a remote signature provider.", 400);
        }

        final WorkflowSignatureContext signContext = new WorkflowSignatureContext();
        final List<PdfDocument> pdfDocuments = new ArrayList<>();
        final List<HttpContent> signatureFiles = new ArrayList<>();
        final List<byte[]> signatures = new ArrayList<>();
        for (DocumentSig docSig : signed) {
            signatures.add(docSig.getSignature());
            if (3 == docSig.getSignatureFormatType().intValue()) {
                final PdfDocument pdfDocument;
                try {
                    pdfDocument = new PdfDocument(docSig.getSignature());
                } catch (java.text.ParseException | PdfException e) {
                    throw new ServiceException("Cannot read the signed PDF document " + docSig.getDescription() + ": " + e.getMessage(), e);
                }
                pdfDocument.setFileName(docSig.getDescription());
                pdfDocuments.add(pdfDocument);
            } else {
                signatureFiles.add(new HttpContent(docSig.getSignature(),
                        buildSignedFileName(docSig.getDescription(), docSig.getSignatureFormatType().intValue(), signatureFileType)));
            }
        }
        signContext.setPdfDocuments(pdfDocuments);
        signContext.setSignatureFiles(signatureFiles);
        signContext.setSignatures(signatures);
        return signContext;
    }

    /**
     * Signs the documents at the remote signature provider: a PDF gets the signature in the PDF,
     * any other document (or supplied hash) a detached CMS signature (format 0).
     */
    private final DocumentSig[] signDocumentsRemotely(DocumentSig[] docSigs, Long remoteSigProvId, Connection connection)
            throws ServiceException, SQLException, RestException {
        final PdfDocument[] pdfDocuments = new PdfDocument[docSigs.length];
        final List<SignatureRequest> requests = new ArrayList<>(docSigs.length);
        try {
            for (int i = 0; i < docSigs.length; i++) {
                final DocumentSig docSig = docSigs[i];
                final SignatureRequest request;
                if (3 == docSig.getSignatureFormatType().intValue()) {
                    pdfDocuments[i] = new PdfDocument(docSig.getDocument());
                    request = new SignatureRequest(pdfDocuments[i].signDocument(null, new Date(), docSig.getPDFAnnotations(),
                            docSig.getPdfFormFields(), ObjectUtils.isTrue(docSig.getPdfFormFieldsReadOnly())), connection);
                } else {
                    docSig.setSignatureFormatType(Integer.valueOf(0));
                    request = new SignatureRequest(docSig.getDocument(), connection);
                    if (null == docSig.getDocument()) {
                        request.setHash(docSig.getDocumentHash());
                    }
                }
                request.setFilename(docSig.getDescription());
                request.setOrgId(getOrgId3());
                requests.add(request);
            }
            final List<byte[]> signatures = new RemoteSigner().sign(requests, remoteSigProvId, getOrgId3(), Boolean.TRUE, connection);
            for (int i = 0; i < docSigs.length; i++) {
                if (null != pdfDocuments[i]) {
                    pdfDocuments[i].writeSignature(signatures.get(i));
                    docSigs[i].setSignature(pdfDocuments[i].getRawBytes());
                } else {
                    docSigs[i].setSignature(signatures.get(i));
                }
            }
        } catch (java.io.IOException | java.text.ParseException | PdfException | CertificateException2 e) {
            throw new ServiceException("Cannot sign the documents at the remote signature provider " + remoteSigProvId + ": "
                    + e.getMessage(), e);
        }
        return docSigs;
    }

    /**
     * Fills the portfolio from the workflow template: its steps with their signers, its documents
     * used in workflows, its managers and observers. The item, if given, is the signer source of the
     * first placeholder signer (e.g. the starter of a permalink).
     */
    protected void createPortfolioFromTemplate(Long templateId, Long portfolioId, Long contextId, Long presetId,
            WorkflowItem item, Map<String, Object> params, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        WorkflowTemplate template = getTemplate(templateId);
        if (template == null) {
            throw new RestException("Workflow template with ID '" + templateId + "' not found.", 404);
        }
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        if (portfolio == null) {
            throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.", 404);
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setWorkflowTemplateId(templateId);
        values.setWorkflowContextId(contextId != null ? contextId : template.getWorkflowContextId());
        values.setPresetId(presetId);
        values.setOrdered(template.getSignersAreOrdered() != null ? template.getSignersAreOrdered() : Boolean.TRUE);
        values.setNote(MapUtils.getValue(params, "note") != null ? MapUtils.getValue(params, "note") : template.getNote());
        values.setEMailGroupId(template.getEMailGroupId());
        values.setLastChange(new Date());
        writePortfolio(portfolio, values, requestContext, connection);

        WorkflPfStepMapper stepDao = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext);
        WorkflStepSignerDao signerDao = DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, requestContext);
        PortfolioStepSignerDao signerSources = DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, requestContext);
        boolean itemApplied = false;
        for (WorkflowStep templateStep : DaoFactory.getDaoWithContext(WorkflowStepDao.class, requestContext)
                .getStepsByTemplateId(templateId, connection)) {
            WorkflPfStep pfStep = new WorkflPfStep();
            pfStep.setWorkflPortfolioId(portfolioId);
            pfStep.setWorkflowStepId(templateStep.getId());
            pfStep.setWorkflowActionId(templateStep.getWorkflowActionId());
            pfStep.setIndex(templateStep.getWorkflowIndex());
            pfStep.setPlaceholder(templateStep.getPlaceholder());
            pfStep.setSigPosBySigner(template.getSigPosBySigner());
            pfStep.setFinished(Boolean.FALSE);
            pfStep.setProcessed(Boolean.FALSE);
            pfStep.setSkipped(Boolean.FALSE);
            pfStep.setDeleted(Boolean.FALSE);
            pfStep.setActive(Boolean.TRUE);
            insertStep(stepDao, pfStep, connection);
            for (WorkflStepSigner templateSigner : signerDao.listByStep(templateStep, connection)) {
                WflPfStepSigner signer = new WflPfStepSigner();
                BaseDao.copyAttributes(templateSigner, signer, true);
                signer.setId((Long) null);
                if (item != null && !itemApplied && Boolean.TRUE.equals(templateSigner.getPlaceholder())) {
                    signerSources.applySignerSource(signer, item);
                    itemApplied = true;
                }
                insertStepSigner(portfolioId, pfStep, signer, requestContext, connection);
            }
        }

        WorkflDocumentMapper documentDao = DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, requestContext);
        for (WorkflDocTmplt templateDoc : DaoFactory.getDaoWithContext(WorkflDocTmpltMapper.class, requestContext)
                .findByWorkflowId(templateId, true, connection)) {
            if (Boolean.FALSE.equals(templateDoc.getUseInWorkflow())) {
                continue;
            }
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(portfolioId);
            document.setOrgId(portfolio.getOrgId());
            document.setOwnerId(getSessionUserId());
            document.setDocumentName(templateDoc.getDocumentName());
            document.setFileName(templateDoc.getDocumentName());
            document.setDescription(templateDoc.getDescription());
            document.setDocumentBytes(templateDoc.getDocument());
            document.setDocumentSize(templateDoc.getDocumentSize());
            document.setDocumentIndex(templateDoc.getWorkflowDocIndex());
            document.setFormId(templateDoc.getFormId());
            document.setFormInstanceId(templateDoc.getFormInstanceId());
            document.setSignEnabled(templateDoc.getSignInWorkflow());
            document.setActive(Boolean.TRUE);
            document.setCreatedDate(new Date());
            try {
                documentDao.insert(document, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot copy document " + templateDoc.getId() + " of workflow template "
                        + templateId + " to portfolio " + portfolioId + ": " + e.getMessage(), e);
            }
        }

        WorkflowPortfolioService templates = ServiceLocator.getInstance().getService(WorkflowPortfolioService.class);
        templates.copyManagersToPortfolio(templateId, portfolioId, new ArrayList<>());
        templates.copyObserversToPortfolio(templateId, portfolioId, new ArrayList<>());
    }

    /**
     * The workflow template as the client shows it: its attributes by lower-case name and its id as
     * "workflowtemplateid"; unless only the list entry is asked for, also its "steps" (each with its
     * "signers") and its "documents".
     */
    protected Map<String, Object> templateToMap(WorkflowTemplate template, boolean listEntry,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        Map<String, Object> map = BaseDao.toMap(template, true, true);
        map.put("workflowtemplateid", template.getId());
        if (listEntry) {
            return map;
        }
        WorkflStepSignerDao signerDao = DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, requestContext);
        List<Map<String, Object>> steps = new ArrayList<>();
        for (WorkflowStep step : DaoFactory.getDaoWithContext(WorkflowStepDao.class, requestContext)
                .getStepsByTemplateId(template.getId(), connection)) {
            Map<String, Object> stepMap = BaseDao.toMap(step, true, true);
            stepMap.put("workflowstepid", step.getId());
            stepMap.put("signers", BaseDao.toMaps(signerDao.listByStep(step, connection), true, true));
            steps.add(stepMap);
        }
        map.put("steps", steps);
        List<Map<String, Object>> documents = new ArrayList<>();
        for (WorkflDocTmplt doc : DaoFactory.getDaoWithContext(WorkflDocTmpltMapper.class, requestContext)
                .findByWorkflowId(template.getId(), false, connection)) {
            Map<String, Object> docMap = BaseDao.toMap(doc, true, true);
            docMap.put("workfldoctmpltid", doc.getId());
            documents.add(docMap);
        }
        map.put("documents", documents);
        return map;
    }

    /** The signer data of a "signers" entry: the entry itself, or the one map it holds under a key. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> signerData(Map<String, Object> entry) {
        if (entry.size() == 1) {
            Object nested = entry.values().iterator().next();
            if (nested instanceof Map) {
                return (Map<String, Object>) nested;
            }
        }
        return entry;
    }

    /** Creates the action of an ad hoc step from its action type, signature approval and access protection. */
    private Long createStepAction(Map<String, Object> step, Connection connection, RequestContext requestContext)
            throws SQLException, ServiceException, RestException {
        Long actionTypeId = MapUtils.getLong(step, "wflactiontypeid");
        Long sigApprovalId = MapUtils.getLong(step, "wrkflsigapprovalid");
        Long accessTypeId = MapUtils.getLong(step, "wrkflstepaccessid");
        if (actionTypeId == null || sigApprovalId == null) {
            throw new RestException("The workflow action type id or the sig approval type id is null.", 400);
        }
        if (accessTypeId == null) {
            throw new RestException("The workflow access protection type id is null.", 400);
        }
        List<Long> accessTypeIds = new ArrayList<>();
        accessTypeIds.add(accessTypeId);
        List<Long> actionTypeIds = new ArrayList<>();
        actionTypeIds.add(actionTypeId);
        List<Long> sigApprovalIds = new ArrayList<>();
        sigApprovalIds.add(sigApprovalId);
        try {
            return DaoFactory.getDaoWithContext(WorkflowActionMapper.class, requestContext)
                    .createAction(accessTypeIds, actionTypeIds, sigApprovalIds, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot create the action of a workflow step: " + e.getMessage(), e);
        }
    }

    private static void insertStep(WorkflPfStepMapper stepDao, WorkflPfStep pfStep, Connection connection)
            throws SQLException, ServiceException {
        try {
            stepDao.insert(pfStep, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot insert step of workflow portfolio " + pfStep.getWorkflPortfolioId()
                    + ": " + e.getMessage(), e);
        }
    }

    private void insertStepSigner(Long portfolioId, WorkflPfStep pfStep, WflPfStepSigner signer,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        signer.setPortfolioId(portfolioId);
        signer.setWorkflPfStepId(pfStep.getId());
        signer.setSigned(Boolean.FALSE);
        if (signer.getActive() == null) {
            signer.setActive(Boolean.TRUE);
        }
        try {
            DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, requestContext).insert(signer, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot insert signer of step " + pfStep.getId() + " of workflow portfolio "
                    + portfolioId + ": " + e.getMessage(), e);
        }
    }

    /**
     * The portfolio's documents as one ZIP download named after the portfolio ("download"), each
     * document under its file name; with a step only the documents that step may see. With
     * signatureFiles the detached signature file of a document is added beside it.
     */
    protected Map<String, Object> getPortfolioDownloadDetails(WorkflPortfolio portfolio, Long stepId,
            RequestContext requestContext, Connection connection, Boolean signatureFiles)
            throws SQLException, ServiceException, RestException {
        if (portfolio == null || portfolio.getId() == null) {
            throw new RestException("The portfolioID is null. Please provide a valid portfolioID", 400);
        }
        List<WorkflDocument> documents = DocAccessUtil.filterDocuments(
                DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, requestContext)
                        .findByPortfolioId(portfolio.getId(), true, connection),
                portfolio, stepId, true, false, requestContext, connection);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            java.util.Set<String> entries = new java.util.LinkedHashSet<>();
            for (WorkflDocument document : documents) {
                String name = document.getFileName() != null ? document.getFileName() : document.getDocumentName();
                Integer stream = DocAccessUtil.addToZip(zip, name, WorkflDocumentMapper.readDocumentBytes(document), null,
                        entries, true);
                if (Boolean.TRUE.equals(signatureFiles) && document.getSignatureFileName() != null) {
                    byte[] signature = WorkflDocumentMapper.readSignatureBytes(document);
                    if (signature != null) {
                        DocAccessUtil.addToZip(zip, document.getSignatureFileName(), signature, stream, entries, true);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new RestException("Cannot build the download of workflow portfolio " + portfolio.getId(), 500, e);
        }
        String name = portfolio.getName() != null ? portfolio.getName() : "portfolio_" + portfolio.getId();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("download", new HttpContent(out.toByteArray(), name.replace('/', '_').replace('\\', '_') + ".zip"));
        return result;
    }

    /**
     * A request carrying the secret of an external signer (path segment after "ExternSecret" or
     * request parameter "s") runs in the external signature session of that secret, as the
     * signature portal pages do; without a secret the request keeps its session.
     */
    protected void startExternSession(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        String secret = getStringParam("ExternSecret");
        if (secret == null) {
            secret = getRequestParam("s");
        }
        if (secret == null || (serverSession instanceof ExternalSignatureSession
                && ((ExternalSignatureSession) serverSession).matchesSecret(secret))) {
            return;
        }
        ExternalSignatureSession session = (ExternalSignatureSession) openSession(null, secret, 6, true);
        session.loadSessionData(requestContext, connection);
    }

    /**
     * Deletes the portfolio documents with their stored data; each needs the delete right for its
     * portfolio. An unknown ID fails the request with 404 before anything is deleted.
     */
    protected void deleteWorkflowPortfolioDocuments(List<Long> documentIds, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException, RestException {
        WorkflDocumentMapper documentDao = DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, requestContext);
        List<WorkflDocument> documents = new ArrayList<>();
        for (Long documentId : documentIds) {
            WorkflDocument document = documentDao.findById(documentId, false, connection);
            if (document == null) {
                throw itemNotFound("workflow document", documentId);
            }
            requireRightForPair(document.getPortfolioId(), null,
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument");
            documents.add(document);
        }
        for (WorkflDocument document : documents) {
            documentDao.deleteById(document.getId(), connection);
            Logger.logInfo("Deleted document " + document.getId() + " of workflow portfolio " + document.getPortfolioId() + ".");
        }
    }

    /**
     * Stores the uploaded files as documents of the portfolio, after those it already has; without
     * a portfolio a new one is prepared for the template (see resolvePortfolioId). A file gets the
     * document pattern the patterns map names for its file name, else the given pattern.
     *
     * @return "portfolioid", the new documents' IDs as "docids" and the documents as "documents"
     */
    protected Map<String, Object> uploadDocuments(Long templateId, Long portfolioId, Long presetId, Long contextId,
            Long patternId, List<HttpContent> files, Map<String, Object> patterns, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException, RestException {
        Long pid = portfolioId;
        if (pid == null) {
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument");
            pid = resolvePortfolioId(templateId, contextId, presetId, null, Boolean.FALSE, new LinkedHashMap<>(),
                    requestContext, connection);
        } else {
            requireRightForPair(pid, null,
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument");
        }
        WorkflPortfolio portfolio = getPortfolio(pid);
        WorkflDocumentMapper documentDao = DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, requestContext);
        int index = (int) documentDao.countByPortfolio(pid, connection);
        List<Long> documentIds = new ArrayList<>();
        List<Map<String, Object>> documents = new ArrayList<>();
        for (HttpContent file : files) {
            byte[] content = file.getBytes();
            WorkflDocument document = new WorkflDocument();
            document.setPortfolioId(pid);
            document.setOrgId(portfolio.getOrgId());
            document.setOwnerId(getSessionUserId());
            document.setFileName(file.getName());
            document.setDocumentName(file.getName());
            document.setContent(content);
            document.setDocumentSize(Long.valueOf(content == null ? 0 : content.length));
            document.setDocumentIndex(Integer.valueOf(index++));
            Long filePattern = patterns != null ? MapUtils.getLong(patterns, file.getName()) : null;
            document.setContextId(filePattern != null ? filePattern : patternId);
            document.setActive(Boolean.TRUE);
            document.setSignEnabled(Boolean.TRUE);
            document.setCreatedDate(new Date());
            try {
                documentDao.insert(document, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot store document '" + file.getName() + "' in workflow portfolio " + pid
                        + ": " + e.getMessage(), e);
            }
            documentIds.add(document.getId());
            documents.add(SignDocument.toMap(document));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("portfolioid", pid);
        result.put("docids", documentIds);
        result.put("documents", documents);
        return result;
    }

    /**
     * Waits the organisation's wait period for the virus scan of uploaded documents (the workflow
     * setting "waitperiod", in milliseconds; none set means no wait) and then checks that the
     * scanner removed none of the uploaded files kept on disk.
     *
     * @throws RestException if the wait was interrupted or the scanner removed a file
     */
    protected void waitForUploadVirusScan(List<HttpContent> files, RequestContext requestContext, Connection connection)
            throws RestException {
        Long waitPeriod = loadWorkflowConf(getOrgId3(), requestContext, connection).getWaitPeriod();
        if (waitPeriod == null || waitPeriod.longValue() <= 0L) {
            return;
        }
        try {
            Thread.sleep(waitPeriod.longValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RestException("The request was interrupted while waiting for the virus scan.", e);
        }
        for (HttpContent file : files) {
            if (file instanceof FileDocumentItem && !((FileDocumentItem) file).getTempFile().exists()) {
                throw new RestException("The uploaded file '" + file.getName() + "' has been removed by the virus scanner.", 400);
            }
        }
    }

    /**
     * The text of a licence or contingent refusal: the message of the code, followed by the
     * translated action type the refusal concerns (another detail follows as it is). Without a code
     * the refusal could not be checked at all.
     */
    protected String buildLicenceError(final int code, final String detail) {
        if (code == 0) {
            return "The licence could not be checked" + (detail == null ? "." : " (" + detail + ").");
        }
        if (detail == null) {
            return getResourceText(String.valueOf(code));
        }
        final String typeCode = !detail.isEmpty() && detail.chars().allMatch(Character::isDigit)
                ? WorkflActionTypeDao.getActionTypeCodeMap().get(Long.valueOf(detail)) : null;
        return getResourceText(String.valueOf(code), typeCode != null ? translateWith(typeCode) : detail);
    }

    /** The text of a licence refusal, as {@link #buildLicenceError}. */
    protected String buildLicenceErrorMessage(final int code, final String detail) {
        return buildLicenceError(code, detail);
    }

    /** The text of a licence or contingent refusal, as {@link #buildLicenceError}. */
    protected String getErrorMessage(final int code, final String detail) {
        return buildLicenceError(code, detail);
    }

    /** The translated text of the key, followed by its arguments. */
    protected String getResourceText(final String key, final String... args) {
        final StringBuilder text = new StringBuilder(translateWith(key));
        for (final String arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }
}

package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class ExternalSignatureWorkflow extends AbstractWorkflowHandler {
    private static final int[] denialStatusIds = {2, 6};

    protected Boolean updateAddedStep(WorkflPortfolio wflPortfolio, Map<String, Object> step, RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        Boolean isAdded = getBooleanFlag("added", step);
        if (isAdded.booleanValue()) {
            checkStepNotProcessed(step, wflPortfolio, requestContext, connection);
            return Boolean.TRUE;
        }
        Logger.logSevere("Update portfolio has skipped adding the already existing step " + step.get("id"));
        return Boolean.FALSE;
    }

    protected Boolean updateModifiedStep(WorkflPortfolio wflPortfolio, Map<String, Object> step, RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        Object modifiedFlag = step.get("modified");
        if (modifiedFlag != null) {
            checkStepNotProcessed(step, wflPortfolio, requestContext, connection);
            return Boolean.TRUE;
        }
        Logger.logSevere("Update portfolio has skipped editing the unmodified step " + step.get("id"));
        return Boolean.FALSE;
    }

    /**
     * Updates each modified, non-substitute signer of a step. For every signer whose email or name
     * actually changed, it adds an old/new pair to holderList.
     */
    protected void updateSigners(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowPortfolioHolder> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        Map<String, Object> auth = MapUtils.subMap(step, "auth");
        List<Map<String, Object>> awSigners = MapUtils.getList(step, "signers");
        Long organisationId = this.getOrgId();
        WorkflowConf conf = loadWorkflowConf(organisationId, requestContext, connection);
        // firstStep stays false for every signer built in this method.
        boolean firstStep = false;
        for (Map<String, Object> signerObj : awSigners) {
            Object modified = signerObj.get("modified");
            // Only the presence of "modified" is checked, so a false value still counts as
            // modified.
            if (modified == null) continue;
            Boolean substitute = getBooleanFlag("issubstitute", signerObj);
            // Substitute entries are never updated here, even when marked modified.
            if (substitute.booleanValue()) continue;
            PortfolioStepSignerDao stepSignerDao = new PortfolioStepSignerDao(requestContext, getLocale());
            try {
                Map<String, Object> originalState = MapUtils.subMap(signerObj, "originalState");
                // The old state comes from "originalState" and the new state from the signer map
                // itself. Only the new state gets the step's "auth" map.
                WorkflStepSigner stepSignerOldState = this.buildStepSigner(wflPfStep, originalState, null, firstStep, requestContext, connection);
                WflPfStepSigner stepSigner = new WflPfStepSigner();
                BaseDao.copyAttributes(stepSignerOldState, stepSigner);
                stepSigner.setId(null);
                stepSigner.setWorkflPfStepId(wflPfStep.getId());
                stepSigner.setWorkflPortfolioId(wflPfStep.getPortfolioId());
                // If the request carries no "signerid", the rebuilt old state becomes the update
                // filter. Otherwise the filter holds only that signer id.
                WflPfStepSigner filterStepSigner = stepSigner;
                Long updatedStepSignerId = getLongFromMap("signerid", signerObj);
                getLongFromMap("signerid", originalState);
                if (updatedStepSignerId != null) {
                    filterStepSigner = new WflPfStepSigner();
                    filterStepSigner.setSignerId(updatedStepSignerId);
                }
                WorkflStepSigner stepSignerNewState = this.buildStepSigner(wflPfStep, signerObj, auth, firstStep, requestContext, connection);
                WflPfStepSigner stepSignerNew = new WflPfStepSigner();
                BaseDao.copyAttributes(stepSignerNewState, stepSignerNew);
                stepSignerNew.setId(null);
                stepSignerNew.setWorkflPfStepId(wflPfStep.getId());
                stepSignerNew.setWorkflPortfolioId(wflPfStep.getPortfolioId());
                Long oldId = stepSignerNew.getId();
                // The signer id is cleared before the update and set again below only for the
                // holder.
                stepSignerNew.setSignerId(null);
                BaseDao.copyPropertiesExcept(stepSignerNew, Arrays.asList("active", "extSignerSecret"));
                long ret = stepSignerDao.updateStepSigner(stepSignerNew, filterStepSigner, connection);
                Logger.logSevere("Updated " + ret + " workflow portfolio step signer.");
                // The condition reads as ret == 0 || (same email && same name). So the signer is
                // skipped when no row was updated or when neither email nor name changed. Only a
                // change of email or name reaches the external-user save and the holder.
                if (ret == 0L || ObjectUtils.equals(stepSignerOldState.getEmail(), stepSignerNew.getEmail())
                        && ObjectUtils.equals(stepSignerOldState.getName(), stepSignerNew.getName())) {
                    continue;
                }
                if (SignerType2.isExternalSigner(stepSignerNew)) {
                    // The external user's portal mail flag follows the organisation's substitute
                    // setting.
                    boolean sendPortalMail = conf.isSubstituteAllowed();
                    ExternalUserDao2 externalUserDao2 = new ExternalUserDao2(requestContext, getLocale());
                    externalUserDao2.saveExternalUser(stepSignerNew.getEmail(), stepSignerNew.getMobilePhoneNr(),
                            stepSignerNew.getCompany(), stepSignerNew.getDepartment(), stepSignerNew.getTitle(), stepSignerNew.getRole(),
                            sendPortalMail, organisationId, connection);
                }
                if (oldId != null) {
                    stepSignerNew.setSignerId(oldId);
                } else {
                    stepSignerNew.setSignerId(stepSigner.getId());
                }
                StepSignerPairHolder holder = new StepSignerPairHolder();
                holder.setPortfolio(wflPortfolio);
                holder.setStepSigner(stepSigner);
                holder.setFallbackStepSigner(stepSignerNew);
                holder.setStep(wflPfStep);
                holderList.add(holder);
            } catch (RestException | SQLException | DatabaseException ex) {
                String msg = "Error while modifying WorkflPfStepSigner for name " + signerObj.get("name") + " Reason: "
                        + ex.getLocalizedMessage();
                throw new ServiceException(msg, ex);
            }
        }
    }

    /**
     * Applies the step's "sigpos" entries: modified ones are updated and added ones inserted. Then
     * the rows matched by the step, portfolio and annotIds condition are deleted. Every change is
     * recorded in holderList.
     */
    protected void updateSignatureAnnotations(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowPortfolioHolder> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        PortfolioSigAnnotDao portfolioSigAnnotDao = new PortfolioSigAnnotDao(requestContext, getLocale());
        try {
            SigAnnotationTO signatureEdit = this.createSignatureEdit(step, wflPortfolio.getId(), requestContext, connection);
            Set<Long> annotIds = new HashSet<Long>();
            List<Map<String, Object>> sigPosMap = MapUtils.getList(step, "sigpos");
            // Stored ids are collected before the added/modified check, so unchanged entries are
            // also in annotIds.
            if (CollectionUtils.isNotEmpty(sigPosMap)) {
                for (Map<String, Object> signatureMap : sigPosMap) {
                    Long oldSigAnnotId = MapUtils.getLong(signatureMap, "wflpfdocsigannotid");
                    if (oldSigAnnotId != null) {
                        annotIds.add(oldSigAnnotId);
                    }
                    Object addedFlag = signatureMap.get("added");
                    Object modifiedFlag = signatureMap.get("modified");
                    // Entries with neither flag only contribute their stored id.
                    if (addedFlag == null && modifiedFlag == null) continue;
                    UserSettingsTO signPosSettings = this.createSignaturePosition(signatureEdit, signatureMap, null, null, false, requestContext, connection);
                    WflPfDocSigAnnot sigAnnot = new WflPfDocSigAnnot();
                    sigAnnot.setDocumentId(signPosSettings.getDocumentId());
                    sigAnnot.setSigAnnotation(signPosSettings.getSigAnnotation());
                    sigAnnot.setQrcode(signPosSettings.getQrcode());
                    sigAnnot.setEndorsement(signPosSettings.getEndorsement());
                    sigAnnot.setInitials(signPosSettings.getInitials());
                    sigAnnot.setSignInStack(signPosSettings.getSignInStack());
                    sigAnnot.setSigAnnotationEdit(signPosSettings.getSigAnnotationEdit());
                    sigAnnot.setSignpagestack(signPosSettings.getSignpagestack());
                    sigAnnot.setWorkflPfStepId(wflPfStep.getId());
                    sigAnnot.setWorkflPortfolioId(wflPortfolio.getId());
                    WflPfDocSigAnnot filterSigAnnot;
                    // When both flags are set, "modified" wins: the row is updated by its stored
                    // id and not inserted.
                    if (modifiedFlag != null) {
                        filterSigAnnot = new WflPfDocSigAnnot();
                        filterSigAnnot.setId(oldSigAnnotId);
                        portfolioSigAnnotDao.updateSigAnnot(sigAnnot, filterSigAnnot, connection);
                        SingleIdHolderTwo holder = new SingleIdHolderTwo(sigAnnot.getId());
                        holder.setStep(wflPfStep);
                        holder.setPortfolio(wflPortfolio);
                        holderList.add(holder);
                        continue;
                    }
                    if (addedFlag == null) continue;
                    portfolioSigAnnotDao.insertSigAnnot(sigAnnot, connection);
                    // The id is read after the insert so the new row counts in annotIds for the
                    // cleanup below.
                    annotIds.add(sigAnnot.getId());
                    SingleIdHolderOne holder = new SingleIdHolderOne(sigAnnot.getId());
                    holder.setStep(wflPfStep);
                    holder.setPortfolio(wflPortfolio);
                    holderList.add(holder);
                }
            }
            // With no ids collected, no cleanup runs, including when "sigpos" is empty or missing.
            if (!annotIds.isEmpty()) {
                WflPfDocSigAnnot filterSigAnnot = new WflPfDocSigAnnot();
                filterSigAnnot.setWorkflPfStepId(wflPfStep.getId());
                filterSigAnnot.setWorkflPortfolioId(wflPortfolio.getId());
                filterSigAnnot.addCondition("wflPfDocSigAnnotId", 13, annotIds);
                // Rows are found with the same filter before deleting, so each deleted row gets
                // its own holder.
                List<WflPfDocSigAnnot> deletes = portfolioSigAnnotDao.findSigAnnots(filterSigAnnot, connection);
                if (!deletes.isEmpty()) {
                    portfolioSigAnnotDao.deleteSigAnnots(filterSigAnnot, connection);
                    for (WflPfDocSigAnnot deleteSigAnnot : deletes) {
                        SingleIdHolderThree holder = new SingleIdHolderThree(deleteSigAnnot.getId());
                        holder.setStep(wflPfStep);
                        holder.setPortfolio(wflPortfolio);
                        holderList.add(holder);
                    }
                }
            }
        } catch (SQLException | DatabaseException ex) {
            String msg = "Error while modifying WflPfDocSigAnnot for step " + step.get("name") + " Reason: " + ex.getLocalizedMessage();
            throw new ServiceException(msg, ex);
        }
    }

    /**
     * Managers and observers come from the request parameters, not from the step map. Each list is
     * saved and recorded only when it differs from the stored one.
     */
    protected void updateManagersAndObservers(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowPortfolioHolder> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        try {
            List<Map<String, Object>> portfolioManagers = MapUtils.getList(this.getRequestParams(), "portfoliomanagers");
            List<Map<String, Object>> portfolioManagersUsers = this.extractPortfolioUsers(portfolioManagers);
            List<Object> portfolioManagersStrings = portfolioManagersUsers.stream().map(m -> m.get("name")).collect(Collectors.toList());
            PfManagerService portfolioManagerService = new PfManagerService(requestContext, null);
            List<WorkflPfManager> oldPortfolioManagersDB = portfolioManagerService.getManagersByPortfolio(wflPortfolio.getId(), connection);
            // Nothing is done when both the requested and the stored list are empty.
            if (CollectionUtils.isNotEmpty(portfolioManagersUsers) || CollectionUtils.isNotEmpty(oldPortfolioManagersDB)) {
                boolean portfolioManagersChanged = true;
                // Counted as unchanged only when the sizes match and every stored entry has a
                // matching new entry by isSameUser. For example, 2 requested and 2 stored with 1
                // match counts as changed.
                if (CollectionUtils.sizeOf(portfolioManagersStrings) == CollectionUtils.sizeOf(oldPortfolioManagersDB)) {
                    List<WorkflPfManager> newPortfolioManager = this.createObservers(portfolioManagersUsers, WorkflPfManager::new,
                            requestContext, connection);
                    if (CollectionUtils.matchingElements(newPortfolioManager, oldPortfolioManagersDB,
                            ManagerObserverBase::isSameUser).size() == oldPortfolioManagersDB.size()) {
                        portfolioManagersChanged = false;
                    }
                }
                if (portfolioManagersChanged) {
                    this.savePortfolioManagers(wflPortfolio.getId(), portfolioManagersUsers, true, requestContext, connection);
                    StringListTask task = new StringListTask(portfolioManagersStrings);
                    task.setPortfolio(wflPortfolio);
                    task.setStep(wflPfStep);
                    holderList.add(task);
                }
            }
            // Observers are handled the same way as managers.
            List<Map<String, Object>> portfolioObservers = MapUtils.getList(this.getRequestParams(), "portfolioobservers");
            List<Map<String, Object>> portfolioObserversUsers = this.extractPortfolioUsers(portfolioObservers);
            List<Object> portfolioObserversStrings = portfolioObserversUsers.stream().map(m -> m.get("name")).collect(Collectors.toList());
            WorkflPfObserverDao workflPfObserverDao = new WorkflPfObserverDao(requestContext, null);
            List<WorkflPfObserver> oldPortfolioObserversDB = workflPfObserverDao.findByPortfolioId(wflPortfolio.getId(), connection);
            if (CollectionUtils.isNotEmpty(portfolioObserversUsers) || CollectionUtils.isNotEmpty(oldPortfolioObserversDB)) {
                boolean portfolioObserversChanged = true;
                if (CollectionUtils.sizeOf(portfolioObserversStrings) == CollectionUtils.sizeOf(oldPortfolioObserversDB)) {
                    List<WorkflPfObserver> newPortfolioObservers = this.createObservers(portfolioObserversUsers, WorkflPfObserver::new,
                            requestContext, connection);
                    if (CollectionUtils.matchingElements(newPortfolioObservers, oldPortfolioObserversDB,
                            ManagerObserverBase::isSameUser).size() == oldPortfolioObserversDB.size()) {
                        portfolioObserversChanged = false;
                    }
                }
                if (portfolioObserversChanged) {
                    this.savePortfolioObservers(wflPortfolio.getId(), portfolioObserversUsers, true, requestContext, connection);
                    StringListWrapper wrapper = new StringListWrapper(portfolioObserversStrings);
                    wrapper.setPortfolio(wflPortfolio);
                    wrapper.setStep(wflPfStep);
                    holderList.add(wrapper);
                }
            }
        } catch (SQLException ex) {
            String msg = "Error while modifying WorkflPfManager for step " + step.get("name") + " Reason: " + ex.getLocalizedMessage();
            throw new ServiceException(msg, ex);
        }
    }

    /**
     * Replaces the step's document access rows: all existing rows are deleted first, then one row
     * is saved per "docrestrictions" entry. A null or empty list leaves the step with no rows.
     */
    protected void updateDocAccess(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowPortfolioHolder> holderList, RequestContext requestContext,
            Connection connection) throws ServiceException {
        List<Map<String, Object>> docRestrictions = MapUtils.getList(step, "docrestrictions");
        DocAccessDao docAccessDao = new DocAccessDao(requestContext, this.getLocale());
        try {
            WorkflPfDocAccess filterDocAccess = new WorkflPfDocAccess();
            filterDocAccess.setWorkflPortfolioId(wflPfStep.getPortfolioId());
            filterDocAccess.setWorkflPfStepId(wflPfStep.getId());
            docAccessDao.deleteByStep(filterDocAccess, connection);
        } catch (SQLException ex) {
            String msg = "Error while modifying all WorkflPfDocAccess Reason: " + ex.getLocalizedMessage();
            throw new ServiceException(msg, ex);
        }
        if (docRestrictions == null) {
            return;
        }
        // Holds the entry being saved so the error message can name its docid.
        Map<String, Object> exceptionDocument = null;
        try {
            for (Map<String, Object> docRestriction : docRestrictions) {
                exceptionDocument = docRestriction;
                WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
                docAccess.setWorkflPortfolioId(wflPfStep.getPortfolioId());
                docAccess.setWorkflPfStepId(wflPfStep.getId());
                // The values must already be Long and Boolean; the casts do no conversion.
                docAccess.setDocumentId((Long) docRestriction.get("docid"));
                docAccess.setVisible((Boolean) docRestriction.get("visible"));
                docAccess.setSignable((Boolean) docRestriction.get("signable"));
                docAccessDao.saveDocAccess(docAccess, connection);
            }
        } catch (DatabaseException | SQLException ex) {
            String msg = "Error while modifying all WorkflPfDocAccess for docid " + exceptionDocument.get("docid") + " Reason: "
                    + ex.getLocalizedMessage();
            throw new ServiceException(msg, ex);
        }
    }

    /**
     * Switches the step's workflow action to match the requested access protection. It may also
     * copy the phone number and mail from "auth" onto all signers of the step.
     */
    protected void updateAccessProtection(WorkflPortfolio wflPortfolio, WorkflPfStep wflPfStep, Map<String, Object> step,
            List<WorkflowPortfolioHolder> holderList, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        WorkflPfStepDao2 wflPfStepDao2 = new WorkflPfStepDao2(requestContext, this.getLocale());
        WorkflPfStep wflPfStep2Save = new WorkflPfStep();
        WorkflPfStep filterWflPfStep2 = new WorkflPfStep();
        filterWflPfStep2.setId(wflPfStep.getId());
        WorkflowActionDao wflActionDao = new WorkflowActionDao(requestContext, this.getLocale());
        Long oldActionTypeId;
        try {
            oldActionTypeId = wflActionDao.getActionIdByStep(wflPfStep.getWorkflowActionId(), connection);
        } catch (SQLException ex) {
            throw new ServiceException("Can't get WorkflowAction: " + ex.getMessage(), ex);
        }
        Map<String, Object> auth = MapUtils.subMap(step, "auth");
        // With access off or no "auth", the step is moved to action type 1, unless it is already 1
        // or has no type.
        if (auth == null || !getBooleanFlag("access", auth)) {
            Long newActionTypeId;
            if (oldActionTypeId != null && oldActionTypeId.intValue() != 1) {
                try {
                    Long oldActionId = wflPfStep.getWorkflowActionId();
                    WorkflowActionDao2 wflActionDao2 = new WorkflowActionDao2(requestContext, this.getLocale());
                    // An action with several alternative options is never replaced; the request
                    // fails instead.
                    if (!wflActionDao.hasMultipleOptions(oldActionId, connection)) {
                        // The step row is pointed at the new action before the old one is deleted.
                        newActionTypeId = wflActionDao2.resolveActionId(oldActionId, null, null, Long.valueOf(1L), connection);
                        wflPfStep2Save.setWorkflowActionId(newActionTypeId);
                        // The in-memory step is updated too, so updateStepInfo sees the new action
                        // id.
                        wflPfStep.setWorkflowActionId(newActionTypeId);
                        long ret = wflPfStepDao2.updateStepEntity(wflPfStep2Save, filterWflPfStep2, connection);
                        Logger.logSevere("Updated " + ret + " workflow steps with ID '" + wflPfStep.getId() + "'.");
                        wflActionDao2.deleteByStep(oldActionId, connection);
                    } else {
                        throw new ServiceException(
                                "Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                    }
                } catch (SQLException | DatabaseException ex) {
                    String msg = "Error while updating WorkflPfStep for workflpfstepid " + step.get("id") + " and setting new WorkflowAction Reason: "
                            + ex.getLocalizedMessage();
                    throw new ServiceException(msg, ex);
                }
            }
            // On the access-off path this runs even when nothing was changed.
            this.getCatService().updateStepInfo(wflPortfolio, wflPfStep);
            return;
        }
        // A missing stored type is treated as 1 for the comparison below.
        int oldActionId = oldActionTypeId != null ? oldActionTypeId.intValue() : 1;
        int updatedAccessKey = WorkflAccessTypeDao.getAccessKey(MapUtils.subMap(auth, "methodaccess"));
        // The access flag is always true here because of the return above, so only the key
        // comparison decides.
        if (updatedAccessKey != oldActionId && getBooleanFlag("access", auth)) {
            getLongFromMap("id", step);
            Boolean saveStepAccess = false;
            WflPfStepSigner stepSigner = new WflPfStepSigner();
            PhoneNumberInfo phoneNumberInfo = this.getPhoneNumber("phonenumber", auth);
            if (phoneNumberInfo != null) {
                stepSigner.setMobilePhoneNr(phoneNumberInfo.getNumber());
                saveStepAccess = true;
            }
            if (((String) auth.get("mail")) != null) {
                stepSigner.setEmailAddress((String) auth.get("mail"));
                saveStepAccess = true;
            }
            // The new type comes from "method", while the entry test used "methodaccess".
            Long newAccessType = (long) WorkflAccessTypeDao.keyToTypeId((String) auth.get("method"));
            // The holder is added before any change. Its ids are set only when the action type
            // really changes.
            LongIdPairHolderTwo holder = new LongIdPairHolderTwo();
            holder.setPortfolio(wflPortfolio);
            holder.setStep(wflPfStep);
            holderList.add(holder);
            try {
                if (!oldActionTypeId.equals(newAccessType)) {
                    Long oldActionId2 = wflPfStep.getWorkflowActionId();
                    WorkflowActionDao2 wflActionDao2 = new WorkflowActionDao2(requestContext, this.getLocale());
                    if (!wflActionDao.hasMultipleOptions(oldActionId2, connection)) {
                        Long newActionTypeId = wflActionDao2.resolveActionId(oldActionId2, null, null, newAccessType, connection);
                        wflPfStep2Save.setWorkflowActionId(newActionTypeId);
                        wflPfStep.setWorkflowActionId(newActionTypeId);
                        long ret = wflPfStepDao2.updateStepEntity(wflPfStep2Save, filterWflPfStep2, connection);
                        Logger.logSevere("Updated " + ret + " workflow steps with ID '" + wflPfStep.getId() + "'.");
                        wflActionDao2.deleteByStep(oldActionId2, connection);
                        this.getCatService().updateStepInfo(wflPortfolio, wflPfStep);
                        holder.setFirstId(oldActionTypeId);
                        holder.setSecondId(newAccessType);
                    } else {
                        throw new ServiceException(
                                "Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                    }
                }
            } catch (SQLException | DatabaseException ex) {
                throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + step.get("id")
                        + " and setting new WorkflowAction Reason: " + ex.getLocalizedMessage(), ex);
            }
            // The filter is the step id only, so every signer row of the step receives the phone
            // number and/or mail.
            if (saveStepAccess.booleanValue()) {
                PortfolioStepSignerDao portfolioStepSignerDao = new PortfolioStepSignerDao(requestContext, this.getLocale());
                WflPfStepSigner filterSigner = new WflPfStepSigner();
                filterSigner.setWorkflPfStepId(wflPfStep.getId());
                try {
                    long ret = portfolioStepSignerDao.updateStepSigner(stepSigner, filterSigner, connection);
                    Logger.logSevere("Updated " + ret + " workflow portfolio step signer.");
                } catch (DatabaseException | SQLException ex) {
                    String msg = "Error while saving WorkflPfStepSigner (WorkflPfStepAccess changed) Reason: " + ex.getLocalizedMessage();
                    throw new ServiceException(msg, ex);
                }
            }
        }
    }

    /**
     * Finishes the current step of a portfolio by postal approval. Only the command "postal" is
     * accepted.
     */
    private final Map<String, Object> finishPostalWorkflow(Long portfolioId, Long stepId, String command, RequestContext requestContext,
            Connection connection) throws RestException, SQLException, ServiceException {
        // Either a session user id or an external signature session is required.
        if (this.getSessionUserId() == null && !(this.currentUser instanceof ExternalSignatureSession)) {
            throw this.serviceException(
                    "Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        // The right is checked before the command is validated.
        this.requireRightForPair(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
        if (!command.equalsIgnoreCase("postal")) {
            throw this.actionError("finish");
        }
        WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
        ServiceLocator.getInstance().getWorkflowService().checkPortfolioStatus(portfolio, 6, 7);
        WorkflPfStep currentProcessedStep = this.getPfStep(portfolio.getCurrentStepId());
        if (currentProcessedStep == null) {
            throw new RestException(
                    "Cannot process and finish portfolio with ID '" + portfolio.getId() + "'. No current processed portfolio step.",
                    400);
        }
        // A null stepId means the portfolio's current step.
        if (stepId != null && !currentProcessedStep.getId().equals(stepId)) {
            throw new RestException("Cannot process and finish portfolio with ID '" + portfolio.getId()
                    + "'. The workflow step id is not the current process step to be processed.", 400);
        }
        Long workflPfStepId = stepId == null ? portfolio.getCurrentStepId() : stepId;
        // External sessions approve with their hash id instead of a user id.
        Long userId = this.currentUser instanceof ExternalSignatureSession ?
            ((ExternalSignatureSession)this.currentUser).getHashId() : this.getSessionUserId();
        DaoFactory.getDao(WorkflPfStepDao2.class).approveStep(workflPfStepId, userId, connection);
        // The same task is used for the status update, the history entry and the notifications, so
        // all record the same event.
        WorkflowGenericTask task = new WorkflowGenericTask(portfolio, 11, null);
        this.updatePortfolioStatus(portfolio, workflPfStepId, task, requestContext, connection);
        this.createHistory(portfolio, currentProcessedStep, task);
        this.processFinishedPortfolios(PortfolioListFactory.createList(portfolio, currentProcessedStep), requestContext, connection);
        this.notifyFinishedPortfolios(PortfolioListFactory.createListWithContext(portfolio, currentProcessedStep, task), requestContext, connection);
        ServiceLocator.getInstance().getService(NotificationService.class).notifyStep(portfolio, currentProcessedStep, task);
        Map<String, Object> results = new HashMap<>();
        results.put("success", Boolean.TRUE);
        return results;
    }

    /**
     * Creates the portfolio's workflow from the preset, checks its status, then builds the result
     * from its first step.
     */
    private final Map<String, Object> signAndFinishPortfolio(Long portfolioId,
            Long presetId,
            Map<String, Object> params,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        WorkflPortfolio workflPortfolio = this.getPortfolio(portfolioId);
        WorkflowPreset preset = this.getPresetById(presetId);
        Long orgId = this.getOrgId();
        WorkflowConf conf = loadWorkflowConf(orgId, requestContext, connection);
        this.createWorkflowPortfolio(workflPortfolio, preset, Long.valueOf(getWorkflowAction(workflPortfolio, conf)), conf, requestContext, connection);
        // Reloaded so the status check sees the state written by createWorkflowPortfolio.
        workflPortfolio = this.loadPortfolio(portfolioId, false);
        ServiceLocator.getInstance().getWorkflowService().checkPortfolioStatuses(workflPortfolio, denialStatusIds, new int[]{7});
        // Unlike finishPostalWorkflow, an external session without a user id is not accepted here.
        if (this.getSessionUserId() == null) {
            throw this.serviceException(
                    "Session userid is null. Cannot sign and finish portfolio with ID '" + portfolioId + "'.");
        }
        List<WorkflPfStep> workflPfSteps = DaoFactory.getDao(WorkflPfStepDao2.class).getStepsByPortfolio(workflPortfolio.getId(), connection);
        if (workflPfSteps.isEmpty()) {
            throw this.serviceException("Cannot sign portfolio as no steps were found.");
        }
        // Uses the first step returned for the portfolio.
        return this.buildPortfolioFromMap(portfolioId, ((WorkflPfStep) workflPfSteps.get(0)).getId(), params, requestContext, connection);
    }

    /**
     * Delegates with null as the second argument.
     */
    protected void updateSteps(List<ProcessedPortfolio> finishedPortfolios, Integer status, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        this.updateStepsInternal(finishedPortfolios, null, status, requestContext, connection);
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {

    private static final int[] SUPPORTED_ACTION_TYPES = { 24, 1, 6, 7, 3 };

    private final Map<String, Object> buildPortfolioFromMap(@NotNull Long workflPortfolioId, Long workflPfStepId,
            Map<String, Object> jsonMap, final RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(workflPortfolioId, "Cannot process portfolio. Given portfolioID must not be null.");
        WorkflPortfolio workflPortfolio = loadPortfolio(workflPortfolioId, false);
        Long userid = getSessionUserId();
        // Without a session user id only an external signer session may go on
        if (userid == null && !(currentUser instanceof ExternalSignatureSession)) {
            throw createException(
                    "Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        Logger.logInfo("Process portfolio with ID '" + workflPortfolio.getId()
                + "' with session user '" + currentUser.getUserName()
                + "' with useridid '" + getSessionUserId() + "'");
        ServiceLocator.getInstance().getPortfolioStateService().checkState(workflPortfolio,
                6, 7);
        if (workflPortfolio.getStatus().equals(47)) {
            throw new RestException("Workflow portfolio with ID '" + workflPortfolioId + "' is currently waiting for approval.", 500);
        }

        // Build response map with default state: success = false & movedtonextstep = false
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("success", Boolean.FALSE);
        returnMap.put("movedtonextstep", Boolean.FALSE);

        WorkflowConf workflowConf = loadWorkflowConf(getWorkflowConfKey(), requestContext,
                connection);
        WorkflPfStep step;
        if (workflPfStepId != null) {
            step = loadStep(workflPfStepId);
        } else {
            step = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getCurrentStep(workflPortfolio, userid, true);
        }
        lockPortfolio(workflPortfolio.getId(), step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio");

        if (!checkUserAgreement(jsonMap, workflPortfolio, step, requestContext, connection)) {

            // Check if portfolio was invalidated
            if (getRequestParam(new String[] { "invalidated" }) != null) {

                if (ServiceLocator.getInstance().getInvalidationService().requiresApproval(workflPortfolio, jsonMap)) {
                    returnMap.put("invalidation_needs_approval", Boolean.TRUE);
                }
                else if (!ServiceLocator.getInstance().getInvalidationService().terminate(workflPortfolio, jsonMap)) {
                    returnMap.put("terminated_after_invalidation", Boolean.FALSE);
                }
                else if (ServiceLocator.getInstance().getInvalidationService().refuse(workflPortfolio, jsonMap)) {
                    returnMap.put("refused_after_invalidation", Boolean.TRUE);
                }

            }
            returnMap.put("success", Boolean.FALSE);
            return returnMap;
        }

        if (currentUser instanceof ExternalSignatureSession) {
            if (!step.getId().equals(((ExternalSignatureSession) currentUser).getStepId())) {
                throw new RestException(
                        "Cannot sign portfolio with ID '" + workflPortfolio.getId() + "' in external page. The user is not a signer of the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowId() + "'.",
                        400);
            }
            int stepStartType = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getActionType(step.getActionId()).intValue();
            if (!WorkflActionTypeDao.isNotRequired(stepStartType)) {
                throw new RestException(
                        "The signing action '" + WorkflActionTypeDao.getActionTypeName(stepStartType) + "' cannot be done by an external signer.",
                        491);
            }
        } else {
            if (!isStepSigner(workflPortfolio, userid, step)) {
                throw new RestException(
                        "Cannot sign portfolio with ID '" + workflPortfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowId() + "'.",
                        400);
            }
        }

        if (ObjectUtils.isTrue(step.getProcessed())) {
            throw new RestException(
                    "Could not process portfolio with ID '" + workflPortfolio.getId() + "' in workflow step with ID '" + step.getId() + "' as the workflow step was already processed.",
                    500);
        }

        validateUploadedDocuments(workflPortfolio, step, requestContext, connection);

        // Update the forms
        List jsonForms = MapUtils.getList(jsonMap, "forms");
        Map<String, Object> jsonFilledForms = MapUtils.getValue(jsonMap, new String[] { "filledForms" });

        // Process posted forms
        FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);
        try {
            formWorkflowService.processPostedForms(step, workflPortfolio, null, DaoFactory.getDao(WorkflDocumentDao2.class).getDocumentsForPortfolio(workflPortfolio.getId(), connection), jsonForms, jsonFilledForms, false,
                    true, false, getSessionUser(),
                    getSessionContext().getLanguage(), getRequestInfo());
        } catch (SQLException | ServiceException | RestException | DaoException e) {
            throw new RestException(
                    "Error while updating forms for portfolio " + workflPortfolioId + ". " + "Reason: " + e.getMessage(),
                    e);
        }

        prepareStep(workflPortfolio, step, requestContext, connection);

        if (ObjectUtils.isFalse(workflPortfolio.getDraft()))
            connection.commit();

        if (!MapUtils.isEmpty(jsonFilledForms)) {
            RecipientGroupList groupList = formWorkflowService.parseFilledForms(jsonFilledForms);
            formWorkflowService.saveFilledForms(
                    workflPortfolio, true, ObjectUtils.isTrue(workflPortfolio.getDraft()), false, false,
                    groupList, getSessionUser(), step);
        }

        // Check TSP
        try {
            String createtsp = getRequestParam(new String[] { "createtsp" });
            boolean tspOption = ObjectUtils.isTrue(workflowConf.getCreateTimestamp());
            if (createtsp != null) {
                tspOption = Boolean.parseBoolean(createtsp);
            }

            // Set and update the chosen actiontype
            int actiontype = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getActionType(step.getActionId()).intValue();
            Integer chosenactiontype = getRequestParamInt(new String[] { "chosenactiontype" });
            if (chosenactiontype != null) {
                if (chosenactiontype.intValue() == 26) {
                    new WorkflPfStepDao2(requestContext, getRequestContext()).setChosenActionType(
                            step, Long.valueOf(chosenactiontype.longValue()), connection);
                }
                Logger.logSevere(
                        "Workflow action type was supposed to be '" + WorkflActionTypeDao.getActionTypeName(actiontype)
                                + "'."
                                + " The user has performed '" + WorkflActionTypeDao.getActionTypeName(
                                chosenactiontype.intValue()) + "'.");
                actiontype = chosenactiontype.intValue();
            }

            // Softsign unit, replaced by the seal certificate if one is given
            Long certid = getRequestParamLong(new String[] { "softsignunit" });
            if (hasRequestParam("sealcertid")) {
                certid = getRequestParamLong(new String[] { "sealcertid" });
            }

            boolean documentListPdf = ObjectUtils.isTrue(workflowConf.getDocumentListPdf());
            documentListPdf = documentListPdf && isDocumentListPdfRequired(workflPortfolio, step, requestContext, connection);
            switch (actiontype) {
                case 1:
                case 26:
                    updateSteps(ProcessedPortfolio.createList(workflPortfolio, step, returnMap),
                            chosenactiontype,
                            requestContext, connection);
                    break;
                case 2:
                case 24:
                    returnMap.putAll(createSimpleSignatures(workflPortfolio, step, actiontype, jsonMap,
                            requestContext, connection));
                    if ("SIGNED".equalsIgnoreCase(MapUtils.getValue(returnMap, new String[] { "signaturestate" }))) {
                        updateSteps(ProcessedPortfolio.createList(workflPortfolio, step, returnMap), chosenactiontype,
                                requestContext, connection);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19:
                    ProcessedPortfolio createdPortfolio = createLocalSignatureProcess(
                            workflPortfolio, step, actiontype, certid, tspOption,
                            actiontype == 19, documentListPdf, jsonMap,
                            requestContext, connection);
                    // Merge the return maps for further processing
                    returnMap.putAll(createdPortfolio.getResultMap());
                    if ("SIGNED".equalsIgnoreCase(MapUtils.getValue(returnMap, new String[] { "signaturestate" }))) {
                        updateSteps(ProcessedPortfolio.toList(createdPortfolio), chosenactiontype, requestContext,
                                connection);
                    }
                    break;
                case 8:
                case 9:
                case 17:
                case 18:
                    returnMap.putAll(createStepSignatureProcess(workflPortfolio, step, actiontype, documentListPdf, jsonMap,
                            requestContext, connection));

                    break;
                case 20:
                    if (!requestContext.getLicence().isFilledFormsLicensed())
                        throw new RestException("Action type not enabled by license: " + actiontype, 500);
                    createFilledForms(workflPortfolio, (WorkflowStep) step, requestContext, connection);
                    updateSteps(ProcessedPortfolio.createList(workflPortfolio, step, returnMap), chosenactiontype,
                            requestContext, connection);
                    break;
                case 22:
                    if (!requestContext.getLicence().isFormApprovalLicensed())
                        throw new RestException("Action type not enabled by license: " + actiontype, 500);
                    updateSteps(ProcessedPortfolio.createList(workflPortfolio, step, returnMap), chosenactiontype,
                            requestContext, connection);
                    break;
                case 23:
                    if (!requestContext.getLicence().isRecipientStepLicensed())
                        throw new RestException("Action type not enabled by license: " + actiontype, 500);
                    updateSteps(ProcessedPortfolio.createList(workflPortfolio, step, returnMap), chosenactiontype,
                            requestContext, connection);
                    break;
                // Unknown action type
                default:
                    throw new RestException(
                            "Unknown workflow action type " + WorkflActionTypeDao.getActionTypeName(actiontype),
                            500);
            }
        } catch (Exception e) {
            connection.rollback();
            saveWorkflowTask(workflPortfolio, null,
                    new WorkflowNamedTask(workflPortfolio, 6, e.getMessage()),
                    requestContext, connection);
            connection.commit();
            throw e;
        }
        return returnMap;
    }

    protected void validateUploadedDocuments(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowStep,
            RequestContext requestContext, Connection connection)
            throws ServiceException, RestException {
        if (!requestContext.getLicence().isFormApprovalLicensed())
            return;
        try {
            PortfolioUploadService uploadService = new PortfolioUploadService(requestContext, getRequestContext());
            List<Document2> uploadedDocuments = uploadService
                    .getRequestedDocuments(workflowPortfolio.getId(), workflowStep.getId(), connection);
            if (CollectionUtils.isNotEmpty(uploadedDocuments)) {
                for (Document2 uploadedDocument : uploadedDocuments) {
                    if (ObjectUtils.isTrue(uploadedDocument.getRequired())) {
                        if (uploadedDocument.getDocumentId() == null) {
                            throw new RestException("Cannot finish workflow step " + workflowStep.getId()
                                    + " as there is a missing requested document: " + uploadedDocument.getName(),
                                    500);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new RestException(
                    "Error while validating upload documents for workflowPortfolioId " + workflowPortfolio.getId()
                            + " " + "Reason: " + e.getLocalizedMessage(),
                    e);
        }
    }

    final boolean checkUserAgreement(Map<String, Object> jsonMap, WorkflPortfolio workflPortfolio,
            WorkflPfStep step, RequestContext requestContext,
            Connection connection)
            throws ServiceException, SQLException, RestException {
        Boolean agree = MapUtils.getBoolean(jsonMap, "agree");
        if (agree == null) {
            throw new RestException(
                    "Did not send whether the user agreed or declined the portfolio with ID '"
                            + workflPortfolio.getId() + "' in the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowId() + "'.",
                    400);
        }

        if (agree) {
            if (!(currentUser instanceof ExternalSignatureSession)) {
                String requiredRight = WorkflActionTypeDao.getRequiredRight(
                        ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getActionType(step.getActionId()).intValue());
                if (requiredRight != null) {
                    requireRight(requiredRight);
                }
            }
            if (getCatService().requiresPasswordApproval(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with a password first.", 488);
            }
            if (getCatService().requiresOtpApproval(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with an OTP first.", 487);
            }
            if (getCatService().requiresEidApproval(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with an eID ident first.", 487);
            }

        } else {
            ServiceLocator.getInstance().getInvalidationService().decline(workflPortfolio, step,
                    jsonMap);
            return false;
        }

        return true;
    }

    protected Map<String, Object> updatePortfolio(WorkflPortfolio workflPortfolio,
            RequestContext requestContext, Connection connection, Map<String, Object> jsonMap)
            throws RestException, ServiceException, SQLException {
        lockPortfolio(workflPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");
        List<WorkflowPortfolioHolder> toUpdate = processSteps(workflPortfolio, requestContext, connection,
                jsonMap);
        applyUpdates(toUpdate, requestContext, connection);

        // Unlock this workflow portfolio
        try {
            unlockPortfolio(workflPortfolio, workflPortfolio.getLockedBy(), true, requestContext,
                    connection);
        } catch (RestException | ServiceException | SQLException e) {
            throw new ServiceException(
                    "Error while unlocking WorkflPortfolio for workflowPortfolioId " + workflPortfolio.getId() + " "
                            + "Reason: " + e.getLocalizedMessage(),
                    e);
        }
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("success", Boolean.TRUE);
        return returnMap;
    }

    protected List<WorkflowPortfolioHolder> processSteps(WorkflPortfolio workflPortfolio,
            RequestContext requestContext, Connection connection, Map<String, Object> jsonMap)
            throws ServiceException, RestException {
        List<WorkflowPortfolioHolder> toUpdate = new ArrayList<>();
        List steps = MapUtils.getList(jsonMap, "steps");
        if (steps == null) {
            steps = new ArrayList<>();
        }
        int i = 0;
        for (Map<String, Object> step : (List<Map<String, Object>>) steps) {
            if (workflPortfolio.getBulkId() != null) {
                checkSignerNotInBulkWorkflow(workflPortfolio, step);
            }
            step.put("procuration", getRequestParam(new String[] { "procuration" }));
            try {
                List<WorkflowPortfolioHolder> toUpdateStep = new ArrayList<>();
                boolean isNewStep = false;
                boolean modifiedStep = false;
                WorkflPfStep workflPfStep = addStep(workflPortfolio, step,
                        jsonMap, requestContext, connection, i);
                if (workflPfStep == null) {
                    workflPfStep = loadStep(getLongValue("id", step));
                    if (!workflPfStep.getProcessed())
                        modifiedStep = updateExistingStep(workflPortfolio, workflPfStep, step,
                                toUpdateStep, requestContext, connection);
                } else {
                    isNewStep = true;
                }
                if (workflPfStep.getId() != null) {
                    updateStep(workflPfStep, step, requestContext, connection);
                }

                if (!toUpdateStep.isEmpty()) {
                    toUpdate.addAll(toUpdateStep);
                }
                if (isNewStep || modifiedStep) {
                    WorkflPfStep oldStep = loadPfStep(workflPfStep.getId(), false);
                    WflPfStepSigner oldSigner = loadStepSigner(workflPortfolio, oldStep, true,
                            requestContext, connection);

                    StepHolder updatedState;
                    int type;
                    if (isNewStep) {
                        PfStepSignerHolder holder = new PfStepSignerHolder();
                        holder.setStep(oldStep);
                        holder.setSigner(oldSigner);
                        updatedState = holder;
                        type = 29;
                    } else {
                        PfStepPairHolder holder = new PfStepPairHolder();
                        holder.setStep(workflPfStep);
                        holder.setStoredStep(oldStep);
                        updatedState = holder;
                        type = 28;
                    }
                    logStepChange(workflPortfolio, workflPfStep, updatedState,
                            WorkflowTask.create(type), null);
                    for (WorkflowPortfolioHolder holder : toUpdateStep) {
                        if (holder instanceof StepSignerPairHolder) {
                            type = 13;
                        } else if ((holder instanceof LongIdPairHolderTwo)
                                || (holder instanceof LongIdPairHolder)) {
                            type = 28;
                        } else if (holder instanceof SingleIdHolderOne) {
                            type = 37;
                        } else if ((holder instanceof SingleIdHolderTwo)) {
                            type = 38;
                        } else if ((holder instanceof SingleIdHolderThree)) {
                            type = 39;
                        } else if (holder instanceof StepPropertyHolder) {
                            type = 35;
                        } else if (holder instanceof StepSettingHolder) {
                            type = 36;
                        } else if ((holder instanceof StringListTask)
                                || (holder instanceof StringListWrapper)) {
                            type = 40;
                        } else {
                            continue;
                        }
                        logStepChange(workflPortfolio, workflPfStep,
                                holder, WorkflowTask.create(type), null);
                    }
                }
                i++;
            } catch (Exception e) {
                throw new ServiceException("Error while updating WorkflPortfolio for workflowPortfolioId "
                        + workflPortfolio.getId() + " " + "Reason: " + e.getLocalizedMessage(), e);
            }
        }
        return toUpdate;
    }

    private static void checkSignerNotInBulkWorkflow(WorkflPortfolio workflPortfolio, Map<String, Object> stepMap)
            throws RestException {
        // For bulk signature workflows, check signer not already in workflow
        Map<String, Object> signer = (Map<String, Object>) MapUtils.getList(stepMap, "signers").get(0);
        String email = MapUtils.getValue(signer, new String[] { "emailaddress" });
        String name = MapUtils.getValue(signer, new String[] { "name" });
        boolean isDomainUser = !SignerType.USER.name().equalsIgnoreCase(MapUtils.getValue(signer, new String[] { "signer_type" }));
        if (ServiceLocator.getInstance().getBulkSignatureService().containsSigner(workflPortfolio.getId(), name, email, isDomainUser)) {
            throw new RestException("The signer information could not be updated: "
                    + "The signer is already present in the bulk signature workflow.");
        }
    }


    protected WorkflPfStep addStep(WorkflPortfolio workflPortfolio, Map<String, Object> step,
            Map<String, Object> jsonMap, RequestContext requestContext,
            Connection connection, int count)
            throws ServiceException, RestException, SQLException {

        // Return null if the step already exists
        if (ObjectUtils.isFalse(isNewStep(workflPortfolio, step, requestContext, connection))) {
            return null;
        }

        // Create the new step at the given position in the Workflow Portfolio
        WorkflPfStep newStep;
        try {
            newStep = createStep(workflPortfolio, step, count, null, jsonMap,
                    MapUtils.getList(jsonMap, "forms"), MapUtils.getValue(jsonMap, new String[] { "filledForms" }),
                    true, requestContext, connection);
        } catch (RestException | ServiceException | SQLException e) {
            throw new ServiceException("Error while addind a step to WorkflPortfolio for workflowPortfolioId "
                    + workflPortfolio.getId() + " " + "Reason: " + e.getLocalizedMessage(), e);
        }

        try {
            ServiceLocator.getInstance().getSignerCheckService().checkSameSigner(workflPortfolio.getId(),
                    newStep.getId(), getWorkflowConfKey());
        } catch (ServiceException | SQLException e) {
            throw new RestException("Cannot check workflow portfolio steps for same signer.",
                    500, e);
        }

        return newStep;
    }

    protected void updateStep(WorkflPfStep workflPfStep, Map<String, Object> step,
            RequestContext requestContext, Connection connection)
            throws ServiceException {
        WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(requestContext, getRequestContext());

        WorkflPfStep tempStep = new WorkflPfStep();
        tempStep.setModified(new Date());
        tempStep.setModifiedBy(getSessionUserId());
        tempStep.setNote((String) step.get("note"));
        tempStep.setWelcomeNote((String) step.get("welcomenote"));

        WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, getRequestContext());
        WorkflowActionDao2 actionDao2 = new WorkflowActionDao2(requestContext,
                getRequestContext());

        boolean changedForms = false;
        Long workflPfStepId = workflPfStep.getActionId();
        try {
            Long existingActionId = actionDao.getActionTypeId(workflPfStep.getActionId(),
                    connection);
            Long existingMaxAction = actionDao.getSigApprovalTypeId(workflPfStep.getActionId(),
                    connection);
            Long newActionId = getLongValue("action", step);
            if (!existingActionId.equals(newActionId)) {
                if (actionDao.hasAlternativeOptions(workflPfStepId, connection)) {
                    throw new ServiceException(
                            "Can't update update the action type of a WorkflPfStep"
                                    + " because it contains multiple alternative options and not just one.");
                }
                Long actionId = actionDao2.getOrCreateAction(newActionId, existingMaxAction,
                        connection);
                tempStep.setActionId(actionId);
                workflPfStep.setActionId(actionId);
                changedForms = true;
            }
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException(
                    "Error while updating WorkflPfStep for workflpfstepid " + step.get(
                            "id") + " and setting new WorkflowAction " + "Reason: " + e.getLocalizedMessage(),
                    e);
        }

        WorkflPfStep attributes = new WorkflPfStep();
        attributes.setId(workflPfStep.getId());

        try {
            long updatedSteps = stepDao.update(tempStep, attributes,
                    connection);
            Logger.logSevere(
                    "Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");
            if (changedForms) {
                actionDao2.deleteIfUnused(workflPfStepId, connection);
            }
        } catch (DatabaseException | SQLException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + step.get("id")
                    + " " + "Reason: " + e.getLocalizedMessage(), e);
        }
    }

    protected boolean updateExistingStep(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep,
            Map<String, Object> step, List<WorkflowPortfolioHolder> toUpdate,
            RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {

        if (ObjectUtils.isFalse(
                updateModifiedStep(workflPortfolio, step, requestContext, connection))) {
            return false;
        }

        updateRecipients(workflPortfolio, workflPfStep, step, toUpdate,
                requestContext, connection);
        updateSigApproval(workflPortfolio, workflPfStep, step, toUpdate,
                requestContext, connection);
        updateSigner(workflPfStep, step, toUpdate, requestContext,
                connection);
        updateSignatureAnnotations(workflPfStep, step, toUpdate, workflPortfolio,
                requestContext, connection);
        updateManagersAndObservers(workflPfStep, step, toUpdate, workflPortfolio,
                requestContext, connection);
        updateAccessProtection(workflPfStep, step, toUpdate, workflPortfolio,
                requestContext, connection);
        return true;
    }

    protected void updateSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep,
            Map<String, Object> step, List<WorkflowPortfolioHolder> toUpdate,
            RequestContext requestContext, Connection connection)
            throws ServiceException, RestException {

        WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(requestContext, getRequestContext());
        WorkflPfStep tempStep = new WorkflPfStep();
        WorkflPfStep attributes = new WorkflPfStep();
        attributes.setId(workflPfStep.getId());

        WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, getRequestContext());

        Long actionId;
        Long existingMaxAction;

        try {
            actionId = actionDao.getActionTypeId(workflPfStep.getActionId(),
                    connection);
            existingMaxAction = actionDao.getSigApprovalTypeId(workflPfStep.getActionId(),
                    connection);
        } catch (SQLException e) {
            throw new ServiceException("Can't get WorkflowAction: " + e.getMessage(), e);
        }
        Map<String, Object> auth = MapUtils.getValue(step, new String[] { "auth" });
        if (auth == null) {
            // No approval settings sent: reset the signature approval type to 1 if it differs
            if (existingMaxAction.intValue() != 1) {
                try {
                    Long workflPfStepId = workflPfStep.getActionId();
                    WorkflowActionDao2 actionDao2 = new WorkflowActionDao2(
                            requestContext, getRequestContext());
                    if (actionDao.hasAlternativeOptions(workflPfStepId,
                            connection)) {
                        throw new ServiceException(
                                "Can't delete the sig approval type of a "
                                        + "WorkflPfStep because it contains multiple alternative options "
                                        + "and not just one.");
                    }
                    Long newId = actionDao2.getOrCreateAction(actionId, Long.valueOf(1),
                            connection);
                    tempStep.setActionId(newId);
                    workflPfStep.setActionId(newId);

                    long updatedSteps = stepDao.update(tempStep,
                            attributes, connection);
                    Logger.logSevere("Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");

                    actionDao2.deleteIfUnused(workflPfStepId, connection);
                } catch (SQLException | DatabaseException e) {
                    throw new ServiceException(
                            "Error while updating WorkflPfStep for workflpfstepid " + step.get(
                                    "id") + " and setting new WorkflowAction " + "Reason: " + e.getLocalizedMessage(),
                            e);
                }
                getCatService().resetApproval(workflPortfolio,
                        workflPfStep);
            }
            return;
        }
        Boolean authConfirm = getBooleanValue("confirm", auth);
        // Check if signature approval changed
        if (WorkflAccessTypeDao.keyToTypeId(
                MapUtils.getValue(auth, new String[] { "methodconfirm" })) != existingMaxAction.intValue()
                && authConfirm) {
            WflPfStepSigner oldSigner = new WflPfStepSigner();
            boolean isModified = false;
            PhoneNumberInfo sigapprovalnumber = getPhoneNumber("phonenumber", auth);
            if (sigapprovalnumber != null) {
                isModified = true;
                oldSigner.setMobilePhoneNr(sigapprovalnumber.getNumber());
            }
            String sigapprovalemail = (String) auth.get("mail");
            if (StringUtil.hasText(sigapprovalemail)) {
                isModified = true;
                oldSigner.setEmailAddress(sigapprovalemail);
            }
            Long setId = (long) WorkflAccessTypeDao.keyToTypeId((String) auth.get("method"));
            LongIdPairHolder holder = new LongIdPairHolder();
            holder.setPortfolio(workflPortfolio);
            holder.setStep(workflPfStep);
            toUpdate.add(holder);
            try {
                if (!existingMaxAction.equals(setId)) {
                    Long stepId = workflPfStep.getActionId();
                    WorkflowActionDao2 actionDao3 = new WorkflowActionDao2(
                            requestContext, getRequestContext());
                    if (actionDao.hasAlternativeOptions(stepId,
                            connection)) {
                        throw new ServiceException(
                                "Can't update the sig approval type of a "
                                        + "WorkflPfStep because it contains multiple alternative options"
                                        + " and not just one.");
                    }
                    Long newId = actionDao3.getOrCreateAction(actionId, setId,
                            connection);
                    tempStep.setActionId(newId);
                    workflPfStep.setActionId(newId);

                    long updatedSteps = stepDao.update(tempStep,
                            attributes, connection);
                    Logger.logSevere("Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");

                    actionDao3.deleteIfUnused(stepId, connection);
                    holder.setOldApprovalType(existingMaxAction);
                    holder.setNewApprovalType(setId);
                    getCatService().resetApproval(workflPortfolio,
                            workflPfStep);
                }

            } catch (SQLException | DatabaseException | RestException e) {
                throw new ServiceException(
                        "Error while updating WorkflPfStep for workflpfstepid " + step.get(
                                "id") + " and setting new WorkflowAction " + "Reason: " + e.getLocalizedMessage(),
                        e);
            }
            if (isModified) {
                PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(
                        requestContext, getRequestContext());
                WflPfStepSigner newConfirmSigner = new WflPfStepSigner();
                newConfirmSigner.setStepId(workflPfStep.getId());
                try {
                    signerDao.update(oldSigner, newConfirmSigner, connection);
                } catch (DatabaseException | SQLException e) {
                    throw new ServiceException(
                            "Error while saving WorkflPfStepSigner (WorkflPfSigApprov changed) " + "Reason: "
                                    + e.getLocalizedMessage(),
                            e);
                }
            }
        }
    }

    protected Boolean checkStepNotProcessed(Map<String, Object> step, WorkflPortfolio workflPortfolio,
            RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {
        Long workflPfStepId = MapUtils.getLong(step, new String[] { "id" });
        WorkflPfStep existingStep;
        if (workflPfStepId != null) {
            existingStep = loadStep(workflPfStepId);
            if (existingStep != null) {
                if (ObjectUtils.isTrue(existingStep.getProcessed())) {
                    throw new ServiceException(
                            "Workflow step was already processed and cannot be modified. " + "workflpfstepid "
                                    + workflPfStepId);
                }
            }
        } else {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}

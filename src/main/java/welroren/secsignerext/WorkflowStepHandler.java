/*
 * Handles workflow steps of templates and of portfolios over REST. A read dispatches on which of
 * the Portfolio, Workflow and SPWorkflowStep parameters are present, choosing between step lists
 * and step details; each path checks a data right or a per-portfolio right first. An update
 * dispatches on marker parameters to delegate, placeholder, remind, inform, create or message
 * handling. For an external signature session, the portfolio and step ids come from the session
 * instead of the request. Inserting a step locks the portfolio, checks the index against the
 * current step, shifts later steps, creates the step, may make it current and mail signers, and
 * records history. Delete is refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowStepHandler extends WorkflowPortfolioProcessor {

    public WorkflowStepHandler() {}

    private static final Set<Integer> writableMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return writableMethods;
    }

    @Override
    protected void handleRequest(RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        // Each id is read by parameter name and is null when that parameter is absent.
        Long portfolioId = getLongParamByName("Portfolio");
        Long templateId = getLongParamByName("Workflow");
        Long stepId = getLongParamByName("SPWorkflowStep");

        // At least one id must be given, and a template id and a portfolio id together are
        // rejected, because a step belongs to one or the other.
        if (portfolioId == null && templateId == null && stepId == null) {
            throw unknownParameter();
        }
        if (portfolioId != null && templateId != null) {
            throw wrongParameterCount();
        }

        // Without a step id this returns a list: the template's steps when Workflow is given, else
        // the portfolio's steps. With a step id it returns one step's details, scoped to the
        // template or portfolio if one is given. A step id alone is looked up directly, and the
        // right is then checked through the step's own portfolio.
        if (stepId == null) {
            if (templateId != null) {
                result = getWorkflowSteps(templateId, aContext, aConn);
            } else if (portfolioId != null) {
                result = getPortfolioSteps(portfolioId, aContext, aConn);
            }
        } else {
            if (templateId != null) {
                result = getWorkflowStepDetails(templateId, stepId, aContext, aConn);
            } else if (portfolioId != null) {
                result = getPortfolioStepDetails(portfolioId, stepId, aContext, aConn);
            } else {
                result = getPortfolioStep(stepId, aContext, aConn);
            }
        }
    }

    private final Map<String, Object> getWorkflowSteps(Long aTemplateId, RequestContext aContext, Connection aConn) throws RestException, ServiceException, SQLException {
        // Template steps need only the general data right; no per-portfolio right applies.
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList");

        WorkflowStepDao stepDao = new WorkflowStepDao(aContext, getRequestContext());
        List<WorkflowStep> steps = stepDao.getStepsByTemplateId(aTemplateId, aConn);
        // A template with no steps is treated as a server error (500), not as an empty list.
        if (steps.isEmpty()) {
            throw new RestException("Workflow with ID '" + aTemplateId + "' has no workflow steps.", 500);
        }

        Map<String, Object> result = new HashMap();

        for (WorkflowStep step : steps) {
            // Keys are step ids as strings, and each value is the step's full attribute map.
            result.put(String.valueOf(step.getId()), BaseDao.toMap(step, false, true));
        }

        return result;
    }

    private final Map<String, Object> getPortfolioSteps(Long aPortfolioId, RequestContext aContext, Connection aConn) throws RestException, ServiceException, SQLException {
        // The right is checked for the portfolio as a whole; null stands for no particular step.
        requireRightForPair(aPortfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList");

        WorkflPortfolio portfolio = getPortfolio(aPortfolioId);

        WorkflPfStepMapper stepDao = DaoFactory.getDao(WorkflPfStepMapper.class);
        List<WorkflPfStep> steps = stepDao.getStepsByPortfolio(aPortfolioId, aConn);
        // An empty step list is only valid for a portfolio that PortfolioMapper counts as a
        // template, which yields an empty map. Any other portfolio without steps gives 500.
        if (steps.isEmpty()) {
            if (PortfolioMapper.isTemplate(portfolio)) {
                return Collections.emptyMap();
            }
            throw new RestException("Portfolio with ID '" + aPortfolioId + "' has no workflow portfolio steps.", 500);
        }

        Map<String, Object> result = new HashMap();

        for (WorkflPfStep step : steps) {
            // Each value is the summary built by WorkflowPortfolioStepService for that step within
            // the already loaded portfolio.
            result.put(String.valueOf(step.getId()), ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getStepSummary(step, portfolio));
        }

        return result;
    }

    private final Map<String, Object> getWorkflowStepDetails(Long aTemplateId, Long aStepId, RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails");

        WorkflowStepDao stepDao = new WorkflowStepDao(aContext, getRequestContext());
        List<WorkflowStep> steps = stepDao.getStepsByTemplateId(aTemplateId, aConn);
        if (steps.isEmpty()) {
            throw new RestException("Workflow with ID '" + aTemplateId + "' has no workflow steps.", 500);
        }
        // Membership is checked before findById, so a step id that belongs to another template
        // gives 404 instead of exposing that step's details.
        if (!steps.stream().anyMatch((step) -> (step.getId().equals(aStepId)))) {
            throw new RestException("Workflow step with ID '" + aStepId + "' does not exists in workflow with ID '" + aTemplateId + "'.", 404);
        }

        // The step is fetched again by id even though it is already in the list; the list serves
        // only as the membership check.
        WorkflowStep step = stepDao.findById(aStepId, aConn);

        return BaseDao.toMap(step, false, true);
    }

    private final Map<String, Object> getPortfolioStepDetails(Long aPortfolioId, Long aStepId, RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        requireRightForPair(aPortfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails");

        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(aContext, getRequestContext());
        List<WorkflPfStep> steps = stepDao.getStepsByPortfolio(aPortfolioId, aConn);
        if (steps.isEmpty()) {
            throw new RestException("Portfolio with ID '" + aPortfolioId + "' has no workflow portfolio steps.", 500);
        }
        // As for templates, a step of another portfolio gives 404 here, before the portfolio's
        // summary is built.
        if (!steps.stream().anyMatch((step) -> (step.getId().equals(aStepId)))) {
            throw new RestException("Workflow portfolio step with ID '" + aStepId + "' does not exists in portfolio with ID '" + aPortfolioId + "'.", 404);
        }

        // Both the step and the portfolio are reloaded by id for the summary, rather than taken
        // from the list above.
        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getStepSummary(getPfStep(aStepId), getPortfolio(aPortfolioId));
    }

    private final Map<String, Object> getPortfolioStep(Long aStepId, RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        // Two rights are needed. The general right is checked first; the per-portfolio right can
        // only be checked once the step is loaded and its portfolio is known.
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails");

        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(aContext, getRequestContext());
        WorkflPfStep step = stepDao.findById(aStepId, aConn);
        if (step == null) {
            // An unknown step id gives a not-found error before any portfolio right is checked.
            throw itemNotFound("WorkflPfStep", (Object) aStepId);
        }
        requireRightForPair(step.getWorkflPortfolioId(), null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails");

        return ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getStepSummary(step, getPortfolio(step.getWorkflPortfolioId()));
    }

    @Override
    protected void handleDelete(RequestContext aContext, Connection aConn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate(RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        Long portfolioId = getLongParamByName("Portfolio");
        // WorkflowStep is preferred, and SPWorkflowStep is read only when WorkflowStep is absent.
        Long stepId = getLongParamByName("WorkflowStep");
        if (stepId == null) {
            stepId = getLongParamByName("SPWorkflowStep");
        }

        // An external signature session is bound to one portfolio and step, so its ids replace
        // whatever the request named, even null values.
        if (serverSession instanceof ExternalSignatureSession) {
            ExternalSignatureSession session = ((ExternalSignatureSession) serverSession);
            portfolioId = session.getPortfolioId();
            stepId = session.getStepId();
        }

        // The checks run in a fixed order and the first match wins. For example, a request
        // carrying both Remind and Create only reminds.
        if (hasParams(new String[]{"Delegate"})) {
            // Delegation needs both a step and a portfolio. A missing one is reported as an
            // unknown parameter, not as a bad request.
            if (stepId != null && portfolioId != null) {
                updatePortfolioStep(portfolioId, stepId, getParameters(), aContext, aConn);
            } else {
                throw unknownParameter();
            }
        } else if (hasParams(new String[]{"Placeholder"})) {
            if (stepId != null && portfolioId != null) {
                addPlaceholder(portfolioId, stepId, aContext, aConn);
            } else {
                throw unknownParameter();
            }
        } else if (hasParams(new String[]{"Remind"}) || isRemindAction()) {
            WorkflPfStep step;
            if (stepId != null) {
                step = getPfStep(stepId);
                // A processed step gets no reminders; the ServiceException stops the request
                // before any mail is built.
                if (step.isProcessed()) {
                    throw new ServiceException("Error while reminding signers of workflow step: step was already processed");
                }
                remindSigners(step, aContext, aConn);
            } else {
                throw unknownParameter();
            }
        } else if (hasParams(new String[]{"Inform"}) || isInformAction()) {
            WorkflPfStep step;
            if (stepId != null) {
                step = getPfStep(stepId);
                if (step.isProcessed()) {
                    throw new ServiceException("Error while informing signers of workflow step: step was already processed");
                }
                informPortfolioSigners(step, aContext, aConn);
            } else {
                throw unknownParameter();
            }
        } else if (hasParams(new String[]{"Create"})) {
            // The step's attributes come from the full parameter map. Index decides between
            // inserting at a given position and appending after the highest index.
            Map<String, Object> params = getParameters();

            WorkflPfStep newStep;
            if (hasParams(new String[]{"Index"})) {
                Long Index = getLongParamByName("Index");
                // Index is present but could not be read as a number, so the request is rejected
                // instead of quietly falling back to appending.
                if (Index == null) {
                    throw new ServiceException("Missing expected url param 'Index'");
                }
                newStep = insertStep(portfolioId, Index, params, aContext, aConn);
            } else {
                newStep = addStep(portfolioId, params, aContext, aConn);
            }

            // For a create, the result is the new step's attribute map.
            result = BaseDao.toMap(newStep, false, true);
        } else if (hasParams(new String[]{"Message"})) {
            // Message handling takes the ids as they are, including values from an external
            // session, and does no right check here.
            addMessage(portfolioId, stepId, getParameters(), aContext, aConn);
        } else {
            throw unknownParameter();
        }
    }

    /**
     * Appends a step: the new index is one above the portfolio's highest step index. For example,
     * with a highest index of 3 the step is inserted at 4. A null maximum is taken to mean the
     * portfolio does not exist.
     */
    private final WorkflPfStep addStep(Long aPortfolioId, Map<String, Object> aParams, RequestContext aContext, Connection aConnection) throws ServiceException, RestException, SQLException {
        WorkflPfStepMapper dao = new WorkflPfStepMapper(aContext, this.getRequestContext());

        Long maxIndex;
        try {
            maxIndex = dao.getMaxIndex(aPortfolioId, aConnection);
        } catch (SQLException err) {
            throw new ServiceException("Error while determining the highest workflow index for portfolio " + aPortfolioId, err);
        }

        if (maxIndex == null) {
            throw new ServiceException("Portfolio not found " + aPortfolioId);
        }
        Long newIndex = maxIndex + 1L;
        return insertStep(aPortfolioId, newIndex, aParams, aContext, aConnection);
    }

    /**
     * Inserts a step at aIndex in an ordered portfolio. The order matters: check the right, reject
     * unsupported portfolios, lock, read the current step, validate the index, shift the later
     * steps, then create the step. The index is validated before anything is shifted, so a
     * rejected index leaves the existing steps as they were.
     */
    private final WorkflPfStep insertStep(Long aPortfolioId, Long aIndex, Map<String, Object> aParams, RequestContext aContext, Connection aConnection) throws ServiceException, RestException, SQLException {
        requireRightForPair(aPortfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio");

        // Every insert attempt is logged at severe level, including those rejected just below.
        Logger.logSevere("Trying to insert workflow step to portfolio " + aPortfolioId + " at index " + aIndex);

        // Reject all portfolios that are not ordered or have a workflow context
        WorkflPortfolio portfolio = getPortfolio(aPortfolioId);
        if (!portfolio.isOrdered()) {
            throw new ServiceException("Inserting new steps into unordered portfolios is not supported yet");
        }
        if (portfolio.getWorkflowContext() != null) {
            throw new ServiceException("Inserting new steps into portfolios with workflow context is not supported yet");
        }

        // The lock is taken before the current step is read and before any steps are shifted or
        // created.
        lockPortfolio(portfolio, null, aContext, aConnection);
        // The current step comes from the portfolio's current step id. Both the index check and
        // the history entry depend on it.
        WorkflPfStep currentStep = getPfStep(portfolio.getCurrentStepId());

        // Validate the index and check whether it is the current step's index
        boolean currentIndex = isCurrentStepIndex(aPortfolioId, aIndex, currentStep, aContext, aConnection);

        // Move following runtime steps
        WorkflPfStepMapper dao = new WorkflPfStepMapper(aContext, this.getRequestContext());
        try {
            // A DatabaseException from the shift is wrapped. Because the step itself is created
            // afterwards, a failure here means no step is created.
            dao.shiftStepsFrom(aPortfolioId, aIndex, aConnection);
        } catch (DatabaseException err) {
            throw new ServiceException("Error while moving the steps of portfolio " + aPortfolioId + " from index " + aIndex, err);
        }

        // Get the document map of the portfolio
        WorkflDocumentMapper documentDao = new WorkflDocumentMapper(aContext, this.getRequestContext());
        Map<Long, Long> documentIdMap;
        WorkflPfStep newStep;
        try {
            // The portfolio's document id map is handed to createPortfolioStep along with the
            // index, which is narrowed to int.
            documentIdMap = documentDao.getDocumentMapByPortfolio(aPortfolioId, aConnection);

            newStep = this.createPortfolioStep(
                    portfolio,
                    aParams,
                    aIndex.intValue(),
                    documentIdMap,
                    aContext,
                    aConnection);

        } catch (SQLException err) {
            throw new ServiceException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + err.getLocalizedMessage(), err);
        }

        // If the new step's index is the current step's index, set it as the current step and notify the signers
        if (currentIndex) {
            try {
                PortfolioMapper pfDao = new PortfolioMapper(aContext, getRequestContext());
                pfDao.setCurrentStep(aPortfolioId, newStep.getId(), aConnection);

                List<WflPfStepSigner> oldSigners = listStepSigners(currentStep, aPortfolioId);
                if (!oldSigners.isEmpty()) {
                    StepHolder newStepHolder = new StepHolder();
                    newStepHolder.setPortfolio(portfolio);
                    newStepHolder.setStep(newStep);

                    List<StepStatus> stepStatuses = new ArrayList();
                    for (WflPfStepSigner oldSigner: oldSigners) {
                        stepStatuses.add(new SmsSignerStep(oldSigner, portfolio, newStepHolder));
                    }

                    for (WflPfStepSigner newSigner : listStepSigners(newStep, aPortfolioId)) {
                        stepStatuses.add(new PlainSignerStep(newSigner, portfolio));
                    }
                    WorkflowMailNotifier service = ServiceLocator.getInstance().getService(WorkflowMailNotifier.class);
                    service.sendSignerInformations(stepStatuses);
                }
            } catch (DatabaseException | SQLException err) {
                // A failure while switching the current step or sending mail is reported as a
                // ServiceException. By then the new step is already created.
                throw new ServiceException("Error while updating the current step of the portfolio", err);
            }
        }

        // The history entry pairs the current step read before the insert with the new step, under
        // task 29. It is written whether or not the new step became current.
        PfStepPairHolder pair = new PfStepPairHolder();
        pair.setPfStep(currentStep);
        pair.setNextPfStep(newStep);
        createStepHistory(portfolio, currentStep, pair, WorkflowTask.create(29), null);

        return newStep;
    }

    private final void addMessage(Long aPortfolioId, Long aStepId, Map<String, Object> aParams, RequestContext aContext, Connection aConnection) throws RestException {
        // The presence of a workflpfmessageid key chooses skipping over adding a comment; the
        // value of the key is not read.
        if (aParams.containsKey("workflpfmessageid")) {
            skipMessage(aPortfolioId, aStepId, aParams, aContext, aConnection);
        } else {
            addComment(aPortfolioId, aStepId, aParams, aContext, aConnection);
        }
    }

    /**
     * Saves a new comment on the step, authored by the session user, with the created and modified
     * dates set to the same moment. The body is cast to String, so it must be a string or absent.
     */
    private final void addComment(Long aPortfolioId, Long aStepId, Map<String, Object> aParams, RequestContext aContext, Connection aConnection) throws RestException {
        PfMessageService service = new PfMessageService(aContext, this.getRequestContext());

        WorkflPfMessage message = new WorkflPfMessage();
        message.setPortfolioId(aPortfolioId);
        message.setStepId(aStepId);

        Date today = new Date();
        message.setUserId11(getSessionUserId());
        message.setCreatedDate(today);
        message.setModifiedDate(today);

        message.setMessageBody((String) aParams.get("messagebody"));

        try {
            service.save(message, aConnection);
        } catch (DatabaseException | ServiceException | SQLException err) {
            throw new RestException("Error while inserting comment for workflowstep " + aStepId + " Reason: "
                    + err.getLocalizedMessage(), err);
        }

        // The response is the saved message converted by messageToMap, replacing any earlier
        // result.
        result = messageToMap(message, aContext, aConnection);
    }

    /**
     * All parameters are ignored, and the result is left as it was.
     */
    private final void skipMessage(Long aPortfolioId, Long aStepId, Map<String, Object> aParams, RequestContext aContext, Connection aConn) {
        // Skipping is always a NO-OP
        return;
    }

    /**
     * Validates an insert index and tells whether it is the current step's index. The index must
     * be at least zero, at most one above the highest index, and not below the current step's
     * index. For example, with a highest index of 4 and the current step at 2: 5 appends, 6 is
     * rejected, 1 is rejected, 2 returns true and 3 returns false.
     */
    private final boolean isCurrentStepIndex(Long aPortfolioId, Long aIndex, WorkflPfStep aCurrentStep, RequestContext aContext, Connection aConnection) throws ServiceException {
        if (aIndex < 0) {
            throw new ServiceException("Step index must start at zero");
        }

        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(aContext, this.getRequestContext());
        Long maxIndex;
        try {
            maxIndex = stepDao.getMaxIndex(aPortfolioId, aConnection);
        } catch (SQLException err) {
            throw new ServiceException("Error while determining the highest workflow index for portfolio " + aPortfolioId, err);
        }

        // The maximum is read after the lock but before the shift, so max plus one is the append
        // position.
        if (aIndex > maxIndex + 1L) {
            throw new ServiceException("Step index is above maximum step index " + maxIndex);
        }

        Long currentIndex = aCurrentStep.getIndex();
        if (aIndex < currentIndex) {
            throw new ServiceException("Step index is lower than the current step's index " + currentIndex);
        }

        return aIndex.longValue() == currentIndex.longValue();
    }

    private final boolean isInformAction() {
        // hasRequestParam is checked first, so a missing action never reaches equals. The match is
        // case-sensitive, so "Inform" does not count.
        return hasRequestParam("action") && getRequestParam("action").equals("inform");
    }

    private final boolean isRemindAction() {
        // As with inform, only the exact lower-case value "remind" triggers a reminder.
        return hasRequestParam("action") && getRequestParam("action").equals("remind");
    }

    /**
     * Mails every signer of the step an ExternalSignerStep reminder, then writes status "reminded"
     * into the existing result. A step without signers is an error here, unlike informing.
     */
    private final void remindSigners(WorkflPfStep aStep, RequestContext aContext, Connection aConn) throws ServiceException {
        try {
            WorkflPortfolio portfolio = getPortfolio(aStep.getWorkflPortfolioId());
            List<WflPfStepSigner> signers = listStepSigners(aStep, portfolio.getId());

            if (signers.isEmpty()) {
                // This ServiceException is not caught by the catch below, which handles only SQL
                // and REST failures, so it reaches the caller unchanged.
                throw new ServiceException("Error while reminding signers of workflow portfolio step " + aStep.getId() + " no signers in step");
            }

            List<StepStatus> stepStatuses = new ArrayList();
            for (WflPfStepSigner signer : signers) {
                stepStatuses.add(new ExternalSignerStep(signer, portfolio));
            }
            ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).sendSignerInformations(stepStatuses);

            result.put("status", "reminded");

        } catch (SQLException | RestException err) {
            throw new ServiceException("Error while reminding participants of WorkflPortfolio for workflowPortfolioId " + aStep.getWorkflPortfolioId() + " Reason: "
                    + err.getLocalizedMessage(), err);
        }
    }

    /**
     * Mails each signer of the step a plain signer notice and writes status "informed" into the
     * result. There is no check for signers, so a step without any passes an empty list to the
     * notifier.
     */
    protected void informPortfolioSigners(WorkflPfStep aStep, RequestContext aContext, Connection aConn) throws ServiceException {
        try {
            WorkflPortfolio portfolio = getPortfolio(aStep.getWorkflPortfolioId());
            List<StepStatus> stepStatuses = new ArrayList();
            for (WflPfStepSigner signer : listStepSigners(aStep, portfolio.getId())) {
                stepStatuses.add(new PlainSignerStep(signer, portfolio));
            }
            ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).sendSignerInformations(stepStatuses);

            result.put("status", "informed");

        } catch (SQLException | RestException err) {
            throw new ServiceException("Error while informing participants of WorkflPortfolio for workflowPortfolioId " + aStep.getWorkflPortfolioId() + " Reason: "
                    + err.getLocalizedMessage(), err);
        }
    }

    /**
     * Replaces the step's signers with one built from the placeholder parameters. The order
     * matters: lock the portfolio, check that the step may still take a placeholder, validate the
     * parameters, save the new signer, remove the step's signers, record history, then mail.
     */
    private final void addPlaceholder(Long aPortfolioId, Long aWorkflowStepId, RequestContext aContext, Connection aConnection) throws ServiceException, RestException, SQLException {
        if (aPortfolioId == null || aWorkflowStepId == null) {
            // Both ids are required, and a missing one is reported as 400 with the values that
            // were received.
            throw new RestException("Either portfolio ID is null or the workflow step ID is null. Both are required to add a placeholder. (portfolioId=" + aPortfolioId + ", workflowStepId=" + aWorkflowStepId + ").", 400);
        }

        // Unlike step creation, the right is checked for the specific step within the portfolio.
        requireRightForPair(aPortfolioId, aWorkflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio");

        WorkflPortfolio portfolio = getPortfolio(aPortfolioId);
        WorkflPfStep step = getPfStep(aWorkflowStepId);

        // The lock is taken before the signer checks and changes below.
        lockPortfolio(portfolio, null, aContext, aConnection);

        // A step is refused only when it is not a placeholder step and already has a signer that
        // is not a placeholder.
        if (!step.isPlaceholder() && DaoFactory.getDao(PortfolioStepSignerDao.class).hasNonPlaceholderSigner(step, aConnection)) {
            throw new ServiceException("Placeholder step was already set to a signer and cannot be set again. Try editing the signer via PATCH /SPWorkflowStepSigner/{wflStepSignerId}");
        }

        Map<String, Object> aParams = getParameters();
        // StepSignerDelegator validates the parameters for this org and step before any value is
        // read from them.
        ServiceLocator.getInstance().getService(StepSignerDelegator.class).validateSignerUpdate(getOrgId(), step, aParams);
        String placeholderName = (String) aParams.get("placeholder_name");
        String signerType = (String) aParams.get("signer_type");
        String name = (String) aParams.get("name");
        String firstname = (String) aParams.get("firstname");
        String lastname = (String) aParams.get("lastname");
        String title = (String) aParams.get("title");
        String emailAddr = StepSignerDelegator.getEmailAddress(aParams);
        String mobilePhoneNr = StepSignerDelegator.getMobileNumber(aParams);

        SignerType2 type = new SignerType2(signerType);
        // An external signer is allowed only when the step's action type passes
        // WorkflActionTypeDao.isNotRequired; otherwise the request fails with status 491, which
        // names the action type.
        if (type.isExternal()) {
            WorkflowActionDao actionDao = new WorkflowActionDao(aContext, null);
            Long actionTypeId = actionDao.getActionTypeId(step.getWorkflowActionId(), aConnection);
            if (!WorkflActionTypeDao.isNotRequired(actionTypeId.intValue())) {
                throw new RestException("Cannot set placeholder in workflow step as the workflow step action '" + WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue()) + "' is not allowed for an external signer.", 491);
            }

            if (emailAddr == null) {
                // Use name only when e-mail does not exist
                emailAddr = name;
            }
        }

        // Check for upload doc requests
        List<WorkflPfUpldDoc> uploadDocumentRequests = ServiceLocator.getInstance().getService(UploadDocRequestService.class).fetchPortfolioUploadDocRequests(aPortfolioId, aWorkflowStepId);
        // When the step has upload document requests, only external or placeholder signer types
        // may be set, again with status 491.
        if (!uploadDocumentRequests.isEmpty()) {
            if (!type.isExternalOrPlaceholder()) {
                throw new RestException("Cannot set placeholder in workflow step as the upload document request is not allowed for the signer type '" + type + "' but only for external users", 491);
            }
        }

        SignerPlaceholder placeholder = new SignerPlaceholder();
        placeholder.setPlaceholderName(placeholderName);
        placeholder.setName(name);
        placeholder.setSignerType(signerType);
        placeholder.setTitle(title);
        placeholder.setFirstName(firstname);
        placeholder.setLastName(lastname);
        placeholder.setEmailAddress(emailAddr);
        placeholder.setMobilePhoneNr(mobilePhoneNr);

        // The new signer is saved before the step's signers are removed through
        // WorkflowStepSignerService.
        WorkflStepSigner currentSigner = createPlaceholderSigner(step, aPortfolioId, placeholder, aContext, aConnection);
        // Remove all other workflow step signers
        ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).deleteStepSignersByStep(aPortfolioId, step.getId(), getOrgId());

        // The placeholder signer is read again after the removal and is paired with the new signer
        // as the fallback in the history entry under task 27.
        WflPfStepSigner placeholderSigner = DaoFactory.getDao(PortfolioStepSignerDao.class).getPlaceholderSigner(step, aConnection);

        StepSignerPairHolder pair = new StepSignerPairHolder();
        pair.setStepSigner(placeholderSigner);
        pair.setFallbackStepSigner((WflPfStepSigner) currentSigner);

        createStepHistory(portfolio, step, pair, WorkflowTask.create(27), null);

        List<StepStatus> stepStatuses = new ArrayList();
        // Mail goes to the new signer only when the portfolio is unordered or this step is the
        // current one. Otherwise an empty list is passed to the notifier.
        if (portfolio.isOrdered()) {
            if (portfolio.getCurrentStepId().equals(step.getId())) {
                stepStatuses.add(new PlainSignerStep(currentSigner, portfolio));
            }
        } else {
            stepStatuses.add(new PlainSignerStep(currentSigner, portfolio));
        }
        WorkflowMailNotifier service = ServiceLocator.getInstance().getService(WorkflowMailNotifier.class);
        service.sendSignerInformations(stepStatuses);
    }

    /**
     * Saves the signer of the placeholder data in place of the step's placeholder signer, the one
     * with the placeholder's name if several are waiting, as a delegate replaces a signer
     * (StepSignerDelegator): the signer is validated against the workflow configuration and the
     * step, and the step's other signers are set inactive.
     */
    private final WorkflStepSigner createPlaceholderSigner(WorkflPfStep aStep, Long aPortfolioId, SignerPlaceholder aPlaceholder, RequestContext aContext, Connection aConnection) throws ServiceException, RestException, SQLException {
        PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(aContext, getRequestContext());
        WflPfStepSigner placeholderSigner = null;
        // When a placeholder name is given, the step's signers of placeholder type are searched.
        // The first whose signer name equals the name exactly is replaced.
        if (StringUtil.hasText(aPlaceholder.getPlaceholderName())) {
            WflPfStepSigner pattern = new WflPfStepSigner();
            pattern.setPortfolioId(aPortfolioId);
            pattern.setWorkflPfStepId(aStep.getId());
            pattern.setSignerTypeId(Long.valueOf(SignerType.PLACEHOLDER.getTypeCode()));
            for (WflPfStepSigner candidate : signerDao.findMatching(pattern, aConnection)) {
                if (aPlaceholder.getPlaceholderName().equals(candidate.getSignerName())) {
                    placeholderSigner = candidate;
                    break;
                }
            }
        }
        if (placeholderSigner == null) {
            // When no name is given or none matches, the step's default placeholder signer from
            // getPlaceholderSigner is used.
            placeholderSigner = signerDao.getPlaceholderSigner(aStep, aConnection);
        }

        // The keys follow the signer parameter names that validateAndSaveSigner reads, so values
        // from the placeholder pass through under the same names a request would use.
        Map<String, Object> signer = new HashMap<>();
        signer.put("signer_type", aPlaceholder.getSignerType());
        signer.put("name", aPlaceholder.getName());
        signer.put("emailaddress", aPlaceholder.getEmailAddress());
        signer.put("title", aPlaceholder.getTitle());
        signer.put("firstname", aPlaceholder.getFirstName());
        signer.put("lastname", aPlaceholder.getLastName());
        signer.put("mobilephonenr", aPlaceholder.getMobilePhoneNr());

        // The chosen placeholder signer is passed as the signer being replaced, and the final
        // argument is null.
        return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class)
                .validateAndSaveSigner(getOrgId(), getSessionUserId(), aStep, aPortfolioId, signer, placeholderSigner, null);
    }
}

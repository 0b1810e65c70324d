package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {

	private static final int[] allowedStatusIds = new int[]{1, 2, 6, 7};
	private static final int[] SUPPORTED_ACTION_TYPES = new int[]{24, 1, 6, 7, 3};
	private static final int[] DENIED_ACTION_IDS = new int[]{1, 6};
	private static final int[] denialStatusIds = new int[]{2, 6};

	@Override
	protected Set<Integer> getAllowedMethods() {

		return allowedMethods;
	}

	@Override
	protected void handleRequest(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException {

		this.checkDocumentAccess(context, connection);

		if (this.getPortfolioMode() == 0) {
			Set<Long> ids = MapUtils.getSet(this.getParams(), "portfolioIds");

			if (ids.isEmpty()) {
				// no IDs given => query using the filter parameters
				Set<FilterCondition<?>> filters = buildPortfolioFilters();
				Boolean deleted = MapUtils.getBoolean(this.getParams(), "deleted");
				Boolean justStarted = MapUtils.getBoolean(this.getParams(), "started");

				PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
				if(BooleanUtil.isTrue(getBooleanFirst("trash"))) {
					this.result = portfolioService.findPortfolioDetails(this.getCurrentUserId(), justStarted, deleted, filters);
				} else {
					this.result = portfolioService.findPortfoliosByFilter(filters, justStarted, deleted);
				}
			} else {

				// every requested portfolio must be accessible
				for (Long id : ids) {
					requireRightForPair(id, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
				}
				this.result = ServiceLocator.getInstance().getService(PortfolioService.class).findPortfoliosById(ids);
			}

		} else {

			if (this.hasParams("WfPfAnnotOptions")) {
				// looking for signer options for one portfolio's step
				Long sigID = this.getLongParamByName("SigAnnot");
				this.result = getAnnotationOptions(getLongFirst("portfolioid"), this.getLongFirst("workflowstepid"), sigID, connection);
				return;
			}

			String op = this.settings.getFirst("PortfolioProcess", "Download", "DownloadProtocol");

			if (!StringUtil.isNullOrEmpty(op)) {
				this.result = processOperation(op, this.getParams(), context, connection);
			} else {

				String creatorId = this.getStringParam("Creator");
				String signerId = this.getStringParam("Signer");
				if (signerId == null) {
					signerId = this.getStringParam("User");
				}

				Set<FilterCondition<?>> filters = buildPortfolioFilters();

				if (StringUtil.hasText(signerId)) {
					Long signerID = Long.valueOf(signerId);
					boolean added = this.hasParams("Pending");
					this.result = ServiceLocator.getInstance().getService(PortfolioService.class).findPortfolioSummary(signerID, added, filters);
				} else if (StringUtil.hasText(creatorId)) {
					Long creatorID = Long.valueOf(creatorId);
					Boolean deleted = MapUtils.getBoolean(this.getParams(), "deleted");

					Boolean justStarted = MapUtils.getBoolean(this.getParams(), "started");

					this.result = ServiceLocator.getInstance().getService(PortfolioService.class).findPortfolioDetails(creatorID, justStarted, deleted, filters);
				} else {
					String process = this.getStringParam("SignatureProcess");
					if (process != null) {
						this.result = resumeRemoteSignature(process, context, connection);
					} else {
						this.result = getPortfolioDetails(this.getLongParamByName("SPPortfolio"), this.getLongParamByName("WorkflowStep"), context, connection);
					}
				}
			}
		}
	}

	private final Set<FilterCondition<?>> buildPortfolioFilters() {
		Set<FilterCondition<?>> filters = new HashSet<>();
		Long wpTmplId = this.getLongParamByName("TemplateId");
		if(wpTmplId != null) {
			filters.add(new FilterCondition<Long>("WorkflowTemplateId", wpTmplId));
		}
		Long wpStatusId = this.getLongParamByName("WorkflPfStatusId");
		if(wpStatusId != null) {
			filters.add(new FilterCondition<Long>("WorkflPfStatusId", wpStatusId));
		}
		String workflowName = this.getStringParam("WorkflowName");
		if(workflowName != null) {
			filters.add(new FilterCondition<String>("WorkflowName", workflowName));
		}
		return filters;
	}

	@Override
	protected void handleUpdate(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException {

		Long portfID; // portfolio ID
		Long procStepID; // processing step ID

		startExternSession(context, connection);

		this.checkDocumentAccess(context, connection);

		String op = this.settings.getFirst("VerifySignedDocuments", "DenyPostalApproval", "ApproveSignedDocuments", "DenySignedDocuments", "AskForPostalApproval", "Cancel", "Revoke",
				"UndoRevoke", "Refuse", "Resubmit", "Delete", "AddBack", "Finish", "Sign", "Approve", "Deny", "AllowInval", "DenyInval", "Delegate", "Inform");

		if (!StringUtil.isNullOrEmpty(op)) {
			this.result = processOperation(op, this.getParams(), context, connection);
		} else {

			if (this.hasParams("Signer")) {
				// editing signer options
				portfID = this.getLongParamByName("SPPortfolio");
				WorkflPortfolio wf = this.getPortfolio(portfID);
				this.result = this.updatePortfolio(wf, context, connection, this.getParams());

				if (this.hasParams("Start")) {
					this.startWorkflow(portfID, (List) null, context, connection);
				}

			} else if (this.hasParams("SecSignerWebRun")) {
				portfID = this.getLongParamByName("SPPortfolio");
				procStepID = this.getLongParamByName("WorkflowStep");
				this.result = getPortfolioDetails(portfID, procStepID, context, connection);
			} else if (this.hasParams("Resort")) {
				// reorder documents of portfolio
				portfID = this.getLongParamByName("SPPortfolio");
				this.result = resortDocuments(portfID, this.getParams(), context, connection);
			} else if (this.hasParams("Merge")) {
				// merge documents of portfolio
				portfID = this.getLongParamByName("SPPortfolio");
				this.result = this.mergeDocuments(portfID, this.getParams(), context, connection);
			} else if (this.hasParams("WfPfAnnotOptions")) {
				// looking for signer options for one portfolio's step
				Long sigID = this.getLongParamByName("SigAnnot");
				this.result = getAnnotationOptionsFor(getLongFirst("portfolioid"), this.getLongFirst("workflowstepid"), sigID, context, connection);
			} else {
				portfID = this.getLongParamByName("SPPortfolio");
				procStepID = this.getLongParamByName("WorkflowStep");
				this.result = updatePortfolioStep(portfID, procStepID, this.getParams(), context, connection);
			}
		}
	}

	@Override
	protected void handleDelete(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException {

		if (this.hasParams("WorkflowStep")) {
			this.checkPortfolioAndStep(this.getLongParamByName("SPPortfolio"), this.getLongParamByName("WorkflowStep"), context, connection);
		} else if (this.hasUrlParams()) {
			this.deletePortfolio(this.getLongAt(0), this.hasParams("Delete"), context, connection);
		} else {

			throw this.wrongParameterCount();
		}
	}

	private final Map<String, Object> processOperation(
			String op,
			Map<String, Object> params,
			RequestContext context, 
			Connection connection
	) throws RestException, SQLException, ServiceException {

		// ID of the affected portfolio
		Long flagID;
		// the affected portfolio
		WorkflPortfolio wf;

		switch (op) {
		case "Inform":
			this.processPortfolioSteps(this.getLongParamByName("SPPortfolio"), context, connection);
			break;
		case "AllowInval": // allow invalid signature
			flagID = toFlagId(op);
			wf = loadPortfolio(flagID, false);
			WorkflPfStepDao2 wpsDao = new WorkflPfStepDao2(context, this.getRequestContext());
			WorkflPfStep step = null;
			if(wf.getCurrentStep() != null) {
				step = wf.getCurrentStep();
			} else if (wf.getCurrentStepId() != null){
				step = wpsDao.loadById(wf.getCurrentStepId(), connection);
			}
			if(step == null) {
				throw new ServiceException("Step of portfolio with ID " + flagID + " could not be found.");
			}
			this.requireRightForPair(flagID, step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
			ServiceLocator.getInstance().getWorkflowService().allowInvalidSignature(wf, step);
			break;
		case "DenyInval":
			flagID = toFlagId(op);
			wf = loadPortfolio(flagID, false);
			step = null;
			if(wf.getCurrentStep() != null) {
				step = wf.getCurrentStep();
			} else if (wf.getCurrentStepId() != null){
				step = DaoFactory.getDao(WorkflPfStepDao2.class).loadById(wf.getCurrentStepId(), connection);
			}
			if(step == null) {
				throw new ServiceException("Step of portfolio with ID " + flagID + " could not be found.");
			}
			this.requireRightForPair(flagID, step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
			ServiceLocator.getInstance().getWorkflowService().denyInvalidSignature(wf, step);
			break;
		case "Refuse":
			flagID = toFlagId(op);
			wf = loadPortfolio(flagID, false);
			if(wf == null) {
				throw new ServiceException("Portfolio could not be found.");
			}
			Long stepID = wf.getCurrentStepId();
			step = ServiceLocator.getInstance().getStepDao().getById(stepID);
			if(step == null) {
				throw new ServiceException("Step could not be found.");
			}
			this.requireRightForPair(flagID, null,
					"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow");
			ServiceLocator.getInstance().getWorkflowService().refuseWorkflow(wf, step, this.getParams());
			break;

		case "Delegate": // delegate the workflow action to another person
			flagID = toFlagId(op);
			Long procID = this.getLongParamByName("WorkflowStep");
			Map<String, Object> delegation = delegateToSigner(flagID, procID, buildDelegateData(params), context, connection);

			if (this.currentUser instanceof ExternalSignatureSession && Objects.equals(delegation.get("delegated"), Boolean.TRUE)) {
				ExternalSignatureSession extUser = (ExternalSignatureSession) this.currentUser;
				// remember the completed delegation in the session
				extUser.setBooleanSetting("delegated", Boolean.TRUE);
			}
			this.result = delegation;
			break;

		case "Approve": // approve a delegation request
			flagID = toFlagId(op);
			procID = this.getLongParamByName("WorkflowStep");
			Long wpaID = this.getLongParamByName("Approve"); // id of the approval data
			this.result = approveDelegateRequest(flagID, procID, wpaID, context, connection);
			break;

		case "Deny": // deny a delegation request
			flagID = toFlagId(op);
			procID = this.getLongParamByName("WorkflowStep");
			wpaID = this.getLongParamByName("Deny");
			this.result = denyDelegateRequest(flagID, procID, wpaID, context, connection);
			break;

		case "Sign":
			this.result = signAndFinishPortfolio(toFlagId(op), this.getSignerId(), params, context, connection);
			break;

		case "Delete":
		case "Cancel":
			this.cancelOrDelete(this.getPortfolio(toFlagId(op)), "Delete".equals(op), context, connection);
			break;
		case "UndoRevoke":
			this.undoRevoke(this.getPortfolio(toFlagId(op)), context, connection);
			break;
		case "AddBack":
			this.addBack(this.getPortfolio(toFlagId(op)), context, connection);
			break;
		case "Revoke":
			this.revokePortfolio(this.getPortfolio(toFlagId(op)), context, connection);
			break;
		case "VerifySignedDocuments":
			verifyExternalSignatures(toFlagId(op), context, connection);
			break;
		case "ApproveSignedDocuments":
			approveWorkflow(toFlagId(op), context, connection);
			break;
		case "DenySignedDocuments":
			deleteStepRecords(toFlagId(op), context, connection);
			break;
		case "AskForPostalApproval":
			deleteStepSignatures(toFlagId(op), context, connection);
			break;
		case "DenyPostalApproval":
			deleteStepRecipients(toFlagId(op), context, connection);
			break;
		case "Resubmit":
			// clone the portfolio and return the ID of the clone
			Long portID = this.toFlagId(op);
			wf = this.loadPortfolio(portID, false);
			try {
				this.result.put("clonepid", this.resubmitPortfolio(wf, context, connection));
			} catch (CloneFailedException e) {
				throw new ServiceException("Could not create a clone of portfolio " + portID + ": ", e);
			}
			break;
		case "Finish":
			Long finID = toFlagId(op);
			String imgStr = this.getStringParam(op);
			this.result = this.finishPostalWorkflow(finID, this.getLongParamByName("WorkflowStep"), imgStr, context, connection);
			break;
		case "PortfolioProcess":
			if (this.getPortfolioMode() == 2 || this.getPortfolioMode() == 4) {
				this.result = this.getPortfolioVerificationResults(this.getLongParamByName("SPPortfolio"), this.getLongParamByName("WorkflowStep"), context, connection);
			} else {
				throw this.wrongParameterCount();
			}

			break;

		case "DownloadProtocol":
		case "Download":
			portID = toFlagId(op);
			this.result = this.getPortfolioDetails(portID, (Long) null, context, connection);
			break;
		default:
			throw this.unknownParameter();
		}
		return this.result;

	}

	private final Map<String, Object> delegateToSigner(Long flagID, Long procID, ContactRoleTO signer, RequestContext context, Connection connection) throws RestException {
		this.requireRightForPair(flagID, procID, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.delegateWorkflowSigner");

		try {
			WorkflowConf workflowConf = loadWorkflowConf(this.getWorkflowId(), context, connection);
			if (!workflowConf.allowsSignerDelegation()) {
				throw new ServiceException("Signers may not delegate their workflow step action, see workflowconf.allowsignerdelegat");
			}

			this.validateDelegateRequest(flagID, procID, signer, context, connection);

			if (workflowConf.requiresDelegateApproval()) {
				this.insertSignerDelegate(flagID, procID, signer, context, connection);
			} else {
				this.addDelegateApproval(flagID, procID, signer, context, connection);
				result.put("delegated", true);
			}
		} catch (ServiceException | SQLException | RestException e) {
			Logger.logStackTrace(e);
			String msg = "Error while handling signer delegation request. Reason: " + e.getLocalizedMessage();
			if(e instanceof RestException) {
				throw new RestException(msg, ((RestException)e).getStatus(), e);
			}
			throw new RestException(msg, e);
		}
		return result;
	}

	private final void validateDelegateRequest(Long flGenId, Long procGenId, ContactRoleTO person, RequestContext context, Connection connection) throws RestException {
		try {
			if (StringUtil.isNullOrEmpty(person.getEmail())) {
				throw new RestException("user email was empty", 400);
			}
			
			WorkflPfStep procStep = this.getPfStep(procGenId);
			
			if(getCatService().requiresPhoneNumber(procStep)) {
				// either the full number or both of its parts are needed
				boolean missingPhoneNumber = !StringUtil.hasText(person.getPhoneNumber());
				boolean missingPhoneParts = !StringUtil.hasText(person.getPhoneCountryCode()) || !StringUtil.hasText(person.getPhoneTrailing());
				if (missingPhoneNumber && missingPhoneParts) { 
					throw new RestException("user phone number was empty or incomplete", 400);
				}
			}

		} catch (RestException ex) {
			int status = ex.getStatus();
			throw new RestException("Error while validating delegate request. Reason: " + ex.getLocalizedMessage(),  status, ex);
		}
	}

	private final Map<String, Object> approveDelegateRequest(Long flagID, Long procID, Long approvalId, RequestContext context, Connection connection) throws RestException {

		this.requireRightForPair(flagID, procID, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
		try {
			WorkflPortfolio wf = this.getPortfolio(flagID);
			ServiceLocator.getInstance().getAccessService().requireStatus(wf, this.DENIED_ACTION_IDS, null);

			ApprovalDataDao aDao = new ApprovalDataDao(context, this.getRequestContext());
			WorkflApprovData resDTO = new WorkflApprovData();
			resDTO.setWorkflPfApprovalId(approvalId);
			List<WorkflApprovData> resList = aDao.findApprovals(resDTO, connection);
			if (resList.isEmpty()) {
				throw new RestException("Error while trying to approve a signer delegate request with no approval data", 404);
			}
			resDTO = resList.get(0);
			
			ContactRoleTO delegate = new ContactRoleTO();
			delegate.setEmail(resDTO.getEmailAddress());
			delegate.setTitle(resDTO.getSignerTitle());
			delegate.setFirstName(resDTO.getSignerFirstName());
			delegate.setLastName(resDTO.getSignerLastName());
			delegate.setPhoneNumber(resDTO.getMobilePhoneNr());
			delegate.setDelegationScenario(ApprovalDataDao.scenarioOf(resDTO.getDelegationTypeId()));
			
			Long additionalSignerId = this.insertSignerDelegate(flagID, procID, delegate, context, connection);
			this.updateSteps(wf, additionalSignerId, WorkflowTask.create(wf, 17, null), context, connection);
			
		} catch (ServiceException | SQLException | RestException e) {
			throw new RestException("Error while handling approval of delegation request. Reason: " + e.getLocalizedMessage(), e);
		}
		return this.result;
	}

	private final Map<String, Object> denyDelegateRequest(Long flagID, Long procID, Long approvalId, RequestContext context, Connection connection) throws RestException {

		this.requireRightForPair(flagID, procID, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
		try {
			WorkflPortfolio wf = this.getPortfolio(flagID);
			ServiceLocator.getInstance().getAccessService().requireStatus(wf, this.DENIED_ACTION_IDS, null);
			WorkflPfStep step = this.getPfStep(procID);
			WorkflowTask wfTask = WorkflowTask.create(wf, 18, null);

			this.updateSteps(wf, step.getId(), wfTask, context, connection);

			this.createHistory(wf, step, wfTask);

			this.updateAddedStep(wf, step, false, context, connection);

		} catch (ServiceException | SQLException | RestException e) {
			throw new RestException("Error while handling denial of delegation request. Reason: " + e.getLocalizedMessage(), e);
		}
		return this.result;
	}

	// returns the ID of the step the delegate belongs to
	private final Long insertSignerDelegate(Long flagID, Long procID, ContactRoleTO delegate, RequestContext context, Connection connection) throws ServiceException {
		Long additionalSignerId = procID;
		try {

			ApprovalDataDao.ApprovalDataType type = ApprovalDataDao.ApprovalDataType.typeOf(delegate.getDelegationScenario());
			ServiceLocator.getInstance().getSettingsService();
			Map<String, Object> userPrefs = null;
			userPrefs = StepSignerDelegator.toSignerMap(delegate);

			switch (type) {
			case DELEGATE_TO_OTHER_SIGNER:
				this.buildPortfolioFromMap(flagID, procID, userPrefs, context, connection);
				result.put("delegated", true);
				return additionalSignerId;

			case DELEGATE_FIRST_TO_CHECKER:
				Long checkerStepId = this.addSignerFirstToChecker(flagID, procID, delegate, context, connection);

				result.put("delegated", true);
				return checkerStepId;

			case DELEGATE_ALSO_TO_SECOND_SIGNER:
				this.addSignerSecond(flagID, procID, delegate, context, connection);
				break;

			default:
				return additionalSignerId;
			}
		} catch (ServiceException | RestException | SQLException e) {
			throw new ServiceException("Error while inserting signer delegate. Reason: " + e.getLocalizedMessage(), e);
		}
		return additionalSignerId;
	}

	private static ContactRoleTO buildDelegateData(Map<String, Object> params) {
		ContactRoleTO delegate = new ContactRoleTO();
		delegate.setFirstName(MapUtils.getString(params, "userfirstname"));
		delegate.setLastName(MapUtils.getString(params, "userlastname"));
		delegate.setTitle(MapUtils.getString(params, "usertitle"));
		delegate.setEmail(MapUtils.getString(params, "useremail"));
		delegate.setPhoneCountryCode(MapUtils.getString(params, "userphonenumbercountrycode"));
		delegate.setPhoneTrailing(MapUtils.getString(params, "userphonenumbertrailing"));
		delegate.setDelegationScenario(MapUtils.getString(params, "delegationscenario"));
		return delegate;
	}

}

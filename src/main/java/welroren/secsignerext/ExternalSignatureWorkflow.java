package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

/**
 * Processes the workflow portfolios of the signature portal.
 *
 * ExternalSignatureWorkflow. Workflow handler that creates simple signatures and fills forms in the documents of a
 * workflow portfolio.
 *
 * Handles externally produced signatures for workflow portfolios: merging signature-process
 * results into workflow documents, checking uploaded signed documents, and approving or denying
 * the current step.
 */
@SuppressWarnings({"SameReturnValue", "WeakerAccess"})
public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {

	/**
	 * Status IDs passed to the status check when a portfolio is canceled.
	 */
	private static final int[] allowedStatusIds = new int[]{1, 2, 6, 7};
	/**
	 * Status IDs passed to the status check when a portfolio is deleted.
	 */
	private static final int[] SUPPORTED_ACTION_TYPES = new int[]{24, 1, 6, 7, 3};
	/**
	 * Shared by the verify, approve and deny paths as the denied action IDs passed to the access
	 * checker.
	 */
	private static final int[] DENIED_ACTION_IDS = new int[]{1, 6};
	private static final int[] denialStatusIds = new int[]{2, 6};

	private static final Set<Integer> allowedMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {

		return allowedMethods;
	}

	@Override
	protected void handleRequest(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException {

		this.checkDocumentAccess(context, connection);

		if (this.getParamCount() == 0) {
			Set<Long> ids = new HashSet<>(MapUtils.getLongList(getParameters(), "portfolioIds"));

			if (ids.isEmpty()) {
				// no IDs given => query using the filter parameters
				Set<FilterCondition<?>> filters = buildPortfolioFilters();
				Boolean deleted = MapUtils.getBoolean(getParameters(), "deleted");
				Boolean justStarted = MapUtils.getBoolean(getParameters(), "started");

				PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
				if(ObjectUtils.isTrue(getBooleanFirst("trash"))) {
					this.result = portfolioService.findPortfolioDetails(this.getSessionUserId(), justStarted, deleted, filters);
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

			String op = this.params.findSegment("PortfolioProcess", "Download", "DownloadProtocol");

			if (!StringUtil.isNullOrEmpty(op)) {
				this.result = processOperation(op, getParameters(), context, connection);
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
					Boolean deleted = MapUtils.getBoolean(getParameters(), "deleted");

					Boolean justStarted = MapUtils.getBoolean(getParameters(), "started");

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

		String op = this.params.findSegment("VerifySignedDocuments", "DenyPostalApproval", "ApproveSignedDocuments", "DenySignedDocuments", "AskForPostalApproval", "Cancel", "Revoke",
				"UndoRevoke", "Refuse", "Resubmit", "Delete", "AddBack", "Finish", "Sign", "Approve", "Deny", "AllowInval", "DenyInval", "Delegate", "Inform");

		if (!StringUtil.isNullOrEmpty(op)) {
			this.result = processOperation(op, getParameters(), context, connection);
		} else {

			if (this.hasParams("Signer")) {
				// editing signer options
				portfID = this.getLongParamByName("SPPortfolio");
				WorkflPortfolio wf = this.getPortfolio(portfID);
				this.result = this.updatePortfolio(wf, context, connection, getParameters());

				if (this.hasParams("Start")) {
					this.startWorkflow(portfID, false, context, connection);
				}

			} else if (this.hasParams("SecSignerWebRun")) {
				portfID = this.getLongParamByName("SPPortfolio");
				procStepID = this.getLongParamByName("WorkflowStep");
				this.result = getPortfolioDetails(portfID, procStepID, context, connection);
			} else if (this.hasParams("Resort")) {
				// reorder documents of portfolio
				portfID = this.getLongParamByName("SPPortfolio");
				this.result = resortDocuments(portfID, getParameters(), context, connection);
			} else if (this.hasParams("Merge")) {
				// merge documents of portfolio
				portfID = this.getLongParamByName("SPPortfolio");
				this.result = this.mergeDocuments(portfID, getParameters(), context, connection);
			} else if (this.hasParams("WfPfAnnotOptions")) {
				// looking for signer options for one portfolio's step
				Long sigID = this.getLongParamByName("SigAnnot");
				this.result = updateSignatureAnnotationOptions(getLongFirst("portfolioid"), this.getLongFirst("workflowstepid"), sigID, context, connection);
			} else {
				portfID = this.getLongParamByName("SPPortfolio");
				procStepID = this.getLongParamByName("WorkflowStep");
				this.result = buildPortfolioFromMap(portfID, procStepID, getParameters(), context, connection);
			}
		}
	}

	@Override
	protected void handleDelete(RequestContext context, Connection connection) throws SQLException, ServiceException, RestException {

		if (this.hasParams("WorkflowStep")) {
			this.deleteWorkflowStepPortfolio(this.getLongParamByName("SPPortfolio"), this.getLongParamByName("WorkflowStep"), context, connection);
		} else if (this.hasUrlParams()) {
			this.deletePortfolios(new Long[] {this.getLongParam(0)}, this.hasParams("Delete"), context, connection);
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
			WorkflPfStepMapper wpsDao = new WorkflPfStepMapper(context, this.getRequestContext());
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
			ServiceLocator.getInstance().getService(WorkflowService.class).allowInvalidSignature(wf, step);
			break;
		case "DenyInval":
			flagID = toFlagId(op);
			wf = loadPortfolio(flagID, false);
			step = null;
			if(wf.getCurrentStep() != null) {
				step = wf.getCurrentStep();
			} else if (wf.getCurrentStepId() != null){
				step = DaoFactory.getDao(WorkflPfStepMapper.class).loadById(wf.getCurrentStepId(), connection);
			}
			if(step == null) {
				throw new ServiceException("Step of portfolio with ID " + flagID + " could not be found.");
			}
			this.requireRightForPair(flagID, step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
			ServiceLocator.getInstance().getService(WorkflowService.class).denyInvalidSignature(wf, step);
			break;
		case "Refuse":
			flagID = toFlagId(op);
			wf = loadPortfolio(flagID, false);
			if(wf == null) {
				throw new ServiceException("Portfolio could not be found.");
			}
			Long stepID = wf.getCurrentStepId();
			step = this.getPfStep(stepID);
			if(step == null) {
				throw new ServiceException("Step could not be found.");
			}
			this.requireRightForPair(flagID, null,
					"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow");
			ServiceLocator.getInstance().getService(WorkflowService.class).refuseWorkflow(wf, step, getParameters());
			break;

		case "Delegate": // delegate the workflow action to another person
			flagID = toFlagId(op);
			Long procID = this.getLongParamByName("WorkflowStep");
			Map<String, Object> delegation = delegateToSigner(flagID, procID, buildDelegateData(params), context, connection);

			if (this.serverSession instanceof ExternalSignatureSession && Objects.equals(delegation.get("delegated"), Boolean.TRUE)) {
				ExternalSignatureSession extUser = (ExternalSignatureSession) this.serverSession;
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
			this.result = signAndFinishPortfolio(toFlagId(op), this.getPresetId(), params, context, connection);
			break;

		case "Delete":
		case "Cancel":
			this.cancelOrDeleteWorkflowPortfolio(this.getPortfolio(toFlagId(op)), "Delete".equals(op), context, connection);
			break;
		case "UndoRevoke":
			this.undoRevokeWorkflowPortfolio(this.getPortfolio(toFlagId(op)), context, connection);
			break;
		case "AddBack":
			this.restoreWorkflowPortfolio(this.getPortfolio(toFlagId(op)), context, connection);
			break;
		case "Revoke":
			this.revokeWorkflowPortfolio(this.getPortfolio(toFlagId(op)), context, connection);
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
			} catch (DatabaseException e) {
				throw new ServiceException("Could not create a clone of portfolio " + portID + ": ", e);
			}
			break;
		case "Finish":
			Long finID = toFlagId(op);
			String imgStr = this.getStringParam(op);
			this.result = this.finishPostalWorkflow(finID, this.getLongParamByName("WorkflowStep"), imgStr, context, connection);
			break;
		case "PortfolioProcess":
			if (this.getParamCount() == 2 || this.getParamCount() == 4) {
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
			WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), context, connection);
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
				boolean missingPhoneNumber = !StringUtil.hasText(person.getMobile());
				boolean missingPhoneParts = !StringUtil.hasText(person.getPhoneCountryCode()) || !StringUtil.hasText(person.getPhoneTrailing());
				if (missingPhoneNumber && missingPhoneParts) { 
					throw new RestException("user phone number was empty or incomplete", 400);
				}
			}

		} catch (RestException ex) {
			int status = ex.getStatus();
			throw new RestException("Error while validating delegate request. Reason: " + ex.getLocalizedMessage(),  status, ex);
		} catch (SQLException ex) {
			throw new RestException("Error while validating delegate request. Reason: " + ex.getLocalizedMessage(), ex);
		}
	}

	private final Map<String, Object> approveDelegateRequest(Long flagID, Long procID, Long approvalId, RequestContext context, Connection connection) throws RestException {

		this.requireRightForPair(flagID, procID, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
		try {
			WorkflPortfolio wf = this.getPortfolio(flagID);
			ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(wf, this.DENIED_ACTION_IDS, null);

			ApprovalDataDao aDao = new ApprovalDataDao(context, this.getRequestContext());
			WorkflApprovData resDTO = new WorkflApprovData();
			resDTO.setWorkflPfApprovalId(approvalId);
			List<WorkflApprovData> resList = aDao.findMatching(resDTO, connection);
			if (resList.isEmpty()) {
				throw new RestException("Error while trying to approve a signer delegate request with no approval data", 404);
			}
			resDTO = resList.get(0);
			
			ContactRoleTO delegate = new ContactRoleTO();
			delegate.setEmail(resDTO.getEmailAddress());
			delegate.setTitle(resDTO.getSignerTitle());
			delegate.setFirstName(resDTO.getSignerFirstName());
			delegate.setLastName(resDTO.getSignerLastName());
			delegate.setMobile(resDTO.getMobilePhoneNr());
			delegate.setRole(ApprovalDataDao.scenarioOf(resDTO.getDelegationTypeId()));
			
			Long additionalSignerId = this.insertSignerDelegate(flagID, procID, delegate, context, connection);
			this.updatePortfolioStatus(wf, additionalSignerId, WorkflowTask.create(wf, 17, null), context, connection);
			
		} catch (ServiceException | SQLException | RestException e) {
			throw new RestException("Error while handling approval of delegation request. Reason: " + e.getLocalizedMessage(), e);
		}
		return this.result;
	}

	private final Map<String, Object> denyDelegateRequest(Long flagID, Long procID, Long approvalId, RequestContext context, Connection connection) throws RestException {

		this.requireRightForPair(flagID, procID, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
		try {
			WorkflPortfolio wf = this.getPortfolio(flagID);
			ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(wf, this.DENIED_ACTION_IDS, null);
			WorkflPfStep step = this.getPfStep(procID);
			WorkflowTask wfTask = WorkflowTask.create(wf, 18, null);

			this.updatePortfolioStatus(wf, step.getId(), wfTask, context, connection);

			this.createHistory(wf, step, wfTask);

			this.informStepSigners(wf, step, false, context, connection);

		} catch (ServiceException | SQLException | RestException e) {
			throw new RestException("Error while handling denial of delegation request. Reason: " + e.getLocalizedMessage(), e);
		}
		return this.result;
	}

	// returns the ID of the step the delegate belongs to
	private final Long insertSignerDelegate(Long flagID, Long procID, ContactRoleTO delegate, RequestContext context, Connection connection) throws ServiceException {
		Long additionalSignerId = procID;
		try {

			ApprovalDataDao.ApprovalDataType type = ApprovalDataDao.ApprovalDataType.typeOf(delegate.getRole());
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

	/**
	 * Puts a view and check step (action type 1) with the delegate as its signer before the step
	 * of the signer who delegated, and makes it the portfolio's current step; the delegating
	 * signer's step follows once the delegate has checked the documents.
	 *
	 * @return the ID of the new checker step
	 */
	private final Long addSignerFirstToChecker(Long flagID, Long procID, ContactRoleTO delegate, RequestContext context, Connection connection) throws ServiceException, SQLException, RestException {
		WorkflPfStep step = this.getPfStep(procID);
		WorkflPfStepMapper stepDao = new WorkflPfStepMapper(context, getRequestContext());
		WorkflPfStep checkerStep = new WorkflPfStep();
		try {
			stepDao.shiftStepsFrom(flagID, step.getIndex(), connection);
			checkerStep.setWorkflPortfolioId(flagID);
			checkerStep.setIndex(step.getIndex());
			checkerStep.setFinished(Boolean.FALSE);
			checkerStep.setProcessed(Boolean.FALSE);
			checkerStep.setSkipped(Boolean.FALSE);
			checkerStep.setWorkflowActionId(new WorkflowActionMapper(context, getRequestContext()).getOrCreateAction(Long.valueOf(1L), Long.valueOf(1L), connection));
			stepDao.insert(checkerStep, connection);
			new PortfolioMapper(context, getRequestContext()).setCurrentStep(flagID, checkerStep.getId(), connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot insert the checker step of the signer delegate in portfolio " + flagID + ": " + e.getMessage(), e);
		}
		Map<String, Object> signer = StepSignerDelegator.toSignerMap(delegate);
		signer.put("isdelegate", Boolean.TRUE);
		ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).validateAndSaveSigner(this.getOrgId(), this.getSessionUserId(), checkerStep, flagID,
				signer, null, null);
		return checkerStep.getId();
	}

	/**
	 * Adds the delegate as a further signer of the step, besides the signer who delegated; the
	 * signer is validated against the workflow configuration and the step before it is saved.
	 */
	private final void addSignerSecond(Long flagID, Long procID, ContactRoleTO delegate, RequestContext context, Connection connection) throws ServiceException, SQLException, RestException {
		WorkflPfStep step = this.getPfStep(procID);
		Map<String, Object> signer = StepSignerDelegator.toSignerMap(delegate);
		signer.put("isdelegate", Boolean.TRUE);
		ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).validateAndSaveSigner(this.getOrgId(), this.getSessionUserId(), step, flagID,
				signer, null, null);
	}

	private static ContactRoleTO buildDelegateData(Map<String, Object> params) {
		ContactRoleTO delegate = new ContactRoleTO();
		delegate.setFirstName(MapUtils.getString(params, "userfirstname"));
		delegate.setLastName(MapUtils.getString(params, "userlastname"));
		delegate.setTitle(MapUtils.getString(params, "usertitle"));
		delegate.setEmail(MapUtils.getString(params, "useremail"));
		delegate.setPhoneCountryCode(MapUtils.getString(params, "userphonenumbercountrycode"));
		delegate.setPhoneTrailing(MapUtils.getString(params, "userphonenumbertrailing"));
		delegate.setRole(MapUtils.getString(params, "delegationscenario"));
		return delegate;
	}


    private final Map<String, Object> buildPortfolioFromMap(@NotNull Long workflPortfolioId, Long workflPfStepId,
            Map<String, Object> jsonMap, final RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(workflPortfolioId, "Cannot process portfolio. Given portfolioID must not be null.");
        WorkflPortfolio workflPortfolio = loadPortfolio(workflPortfolioId, false);
        Long userid = getSessionUserId();
        // Without a session user id only an external signer session may go on
        if (userid == null && !(serverSession instanceof ExternalSignatureSession)) {
            throw serverError(
                    "Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        Logger.logInfo("Process portfolio with ID '" + workflPortfolio.getId()
                + "' with session user '" + serverSession.getUserName()
                + "' with useridid '" + getSessionUserId() + "'");
        ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStateForUser(workflPortfolio,
                6, 7);
        if (workflPortfolio.getStatus().equals(47)) {
            throw new RestException("Workflow portfolio with ID '" + workflPortfolioId + "' is currently waiting for approval.", 500);
        }

        // Build response map with default state: success = false & movedtonextstep = false
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("success", Boolean.FALSE);
        returnMap.put("movedtonextstep", Boolean.FALSE);

        WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), requestContext,
                connection);
        WorkflPfStep step;
        if (workflPfStepId != null) {
            step = getPfStep(workflPfStepId);
        } else {
            step = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).resolveStep(workflPortfolio, userid, true);
        }
        requireRightForPair(workflPortfolio.getId(), step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio");
        lockPortfolio(workflPortfolio, step.getId(), requestContext, connection);

        if (!checkUserAgreement(jsonMap, workflPortfolio, step, requestContext, connection)) {

            // Check if portfolio was invalidated
            if (getRequestParam(new String[] { "invalidated" }) != null) {

                if (ServiceLocator.getInstance().getService(InvalidationService.class).requiresApproval(workflPortfolio, jsonMap)) {
                    returnMap.put("invalidation_needs_approval", Boolean.TRUE);
                }
                else if (!ServiceLocator.getInstance().getService(InvalidationService.class).terminate(workflPortfolio, jsonMap)) {
                    returnMap.put("terminated_after_invalidation", Boolean.FALSE);
                }
                else if (ServiceLocator.getInstance().getService(InvalidationService.class).refuse(workflPortfolio, jsonMap)) {
                    returnMap.put("refused_after_invalidation", Boolean.TRUE);
                }

            }
            returnMap.put("success", Boolean.FALSE);
            return returnMap;
        }

        if (serverSession instanceof ExternalSignatureSession) {
            if (!step.getId().equals(((ExternalSignatureSession) serverSession).getStepId())) {
                throw new RestException(
                        "Cannot sign portfolio with ID '" + workflPortfolio.getId() + "' in external page. The user is not a signer of the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowTemplateId() + "'.",
                        400);
            }
            int stepStartType = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getNextStepId(step.getWorkflowActionId()).intValue();
            if (!WorkflActionTypeDao.isNotRequired(stepStartType)) {
                throw new RestException(
                        "The signing action '" + WorkflActionTypeDao.getActionTypeName(stepStartType) + "' cannot be done by an external signer.",
                        491);
            }
        } else {
            if (!isStepAccessible(workflPortfolio, userid, step)) {
                throw new RestException(
                        "Cannot sign portfolio with ID '" + workflPortfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowTemplateId() + "'.",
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
            formWorkflowService.processPostedForms(step, workflPortfolio, null, DaoFactory.getDao(WorkflDocumentMapper.class).findNameMapByPortfolio(workflPortfolio.getId(), connection), jsonForms, jsonFilledForms, false,
                    true, false, serverSession.getUserName(),
                    getLanguageCode(), getClientAddress());
        } catch (SQLException | ServiceException | RestException | DaoException e) {
            throw new RestException(
                    "Error while updating forms for portfolio " + workflPortfolioId + ". " + "Reason: " + e.getMessage(),
                    e);
        }

        // The step is marked started (active) before its action is carried out.
        getCatService().markStepStarted(workflPortfolio, step);

        if (ObjectUtils.isFalse(workflPortfolio.getApiUpdate()))
            connection.commit();

        if (!MapUtils.isEmpty(jsonFilledForms)) {
            RecipientGroupList groupList = formWorkflowService.parseFilledForms(jsonFilledForms);
            formWorkflowService.updateFormFieldValues(
                    workflPortfolio, true, ObjectUtils.isTrue(workflPortfolio.getApiUpdate()), false, false,
                    groupList, serverSession.getUserName(), step);
        }

        // Check TSP
        try {
            String createtsp = getRequestParam(new String[] { "createtsp" });
            boolean tspOption = ObjectUtils.isTrue(workflowConf.getCreateTimestamp());
            if (createtsp != null) {
                tspOption = Boolean.parseBoolean(createtsp);
            }

            // Set and update the chosen actiontype
            int actiontype = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getNextStepId(step.getWorkflowActionId()).intValue();
            Integer chosenactiontype = ObjectUtils.toInteger(getRequestParam(new String[] { "chosenactiontype" }));
            if (chosenactiontype != null) {
                if (!new WorkflowActionDao(requestContext, getRequestContext())
                        .getActionTypeIds(step.getId(), connection).contains(Long.valueOf(chosenactiontype.longValue()))) {
                    throw new RestException("The action type '" + WorkflActionTypeDao.getActionTypeName(chosenactiontype.intValue())
                            + "' is not offered by workflow step with ID '" + step.getId() + "'.", 400);
                }
                if (chosenactiontype.intValue() == 26) {
                    try {
                        new WorkflPfStepMapper(requestContext, getRequestContext()).setChosenActionType(
                                step, Long.valueOf(chosenactiontype.longValue()), connection);
                    } catch (DatabaseException e) {
                        throw new ServiceException("Cannot set the chosen action type of workflow step " + step.getId()
                                + ": " + e.getMessage(), e);
                    }
                }
                Logger.logSevere(
                        "Workflow action type was supposed to be '" + WorkflActionTypeDao.getActionTypeName(actiontype)
                                + "'."
                                + " The user has performed '" + WorkflActionTypeDao.getActionTypeName(
                                chosenactiontype.intValue()) + "'.");
                actiontype = chosenactiontype.intValue();
            }

            // Softsign unit, replaced by the seal certificate if one is given
            Long certid = ObjectUtils.toLong(getRequestParam(new String[] { "softsignunit" }));
            if (hasRequestParam("sealcertid")) {
                certid = ObjectUtils.toLong(getRequestParam(new String[] { "sealcertid" }));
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
                    ProcessedPortfolio createdPortfolio;
                    try {
                        createdPortfolio = createLocalSignatureProcess(
                                workflPortfolio, step, actiontype, certid, tspOption,
                                actiontype == 19, documentListPdf, jsonMap,
                                requestContext, connection);
                    } catch (CertificateException2 e) {
                        throw new RestException("Cannot create the local signature process for portfolio with ID '"
                                + workflPortfolio.getId() + "': " + e.getMessage(), 500, e);
                    }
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
            updatePortfolioStatus(workflPortfolio, null,
                    new WorkflowTask(workflPortfolio, 6, e.getMessage()),
                    requestContext, connection);
            connection.commit();
            throw e;
        }
        return returnMap;
    }

    /**
     * Whether the signature needs a document list PDF: the step signs more than one document of
     * the portfolio, so the list names them all.
     */
    private boolean isDocumentListPdfRequired(WorkflPortfolio workflPortfolio, WorkflPfStep step,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentMapper.class)
                .findByPortfolio(workflPortfolio.getId(), false, false, connection);
        return DocAccessUtil.filterDocuments(documents, workflPortfolio, step.getId(), true, true, requestContext,
                connection).size() > 1;
    }

    protected void validateUploadedDocuments(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowStep,
            RequestContext requestContext, Connection connection)
            throws ServiceException, RestException {
        if (!requestContext.getLicence().isFormApprovalLicensed())
            return;
        try {
            PortfolioUploadService uploadService = new PortfolioUploadService(requestContext, getRequestContext());
            List<WorkflPfUpldDoc> uploadedDocuments = uploadService
                    .fetchPortfolioUploads(workflowPortfolio.getId(), workflowStep.getId(), connection);
            if (CollectionUtils.isNotEmpty(uploadedDocuments)) {
                for (WorkflPfUpldDoc uploadedDocument : uploadedDocuments) {
                    if (ObjectUtils.isTrue(uploadedDocument.getComplete())) {
                        if (uploadedDocument.getPages().isEmpty()) {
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
                            + workflPortfolio.getId() + "' in the workflow step with ID '" + step.getId() + "' in workflow with ID '" + workflPortfolio.getWorkflowTemplateId() + "'.",
                    400);
        }

        if (agree) {
            if (!(serverSession instanceof ExternalSignatureSession)) {
                String requiredRight = WorkflActionTypeDao.getSignatureClassName(
                        ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getNextStepId(step.getWorkflowActionId()).intValue());
                if (requiredRight != null) {
                    requireRight(requiredRight);
                }
            }
            if (getCatService().isPasswordApprovalRequired(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with a password first.", 488);
            }
            if (getCatService().isOtpApprovalRequired(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with an OTP first.", 487);
            }
            if (getCatService().isEidForSigApprovalPending(workflPortfolio, step)) {
                throw new RestException("User must approve the signature creation or the workflow step"
                        + " with an eID ident first.", 487);
            }

        } else {
            ServiceLocator.getInstance().getService(WorkflowService.class).refuseWorkflow(workflPortfolio, step,
                    jsonMap);
            return false;
        }

        return true;
    }

    protected Map<String, Object> updatePortfolio(WorkflPortfolio workflPortfolio,
            RequestContext requestContext, Connection connection, Map<String, Object> jsonMap)
            throws RestException, ServiceException, SQLException {
        requireRightForPair(workflPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");
        lockPortfolio(workflPortfolio, null, requestContext, connection);
        List<WorkflowStepKind> toUpdate = processSteps(workflPortfolio, requestContext, connection,
                jsonMap);
        applyUpdates(toUpdate, requestContext, connection);

        // Unlock this workflow portfolio
        try {
            unlockPortfolio(workflPortfolio, true, requestContext,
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

    /**
     * Processes each changed step again: when none of its remaining signers has still to sign, the
     * step is closed and the portfolio goes on (see WorkflowService.processStep).
     */
    private void applyUpdates(List<WorkflowStepKind> toUpdate, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {
        WorkflowService workflowService = ServiceLocator.getInstance().getService(WorkflowService.class);
        for (WorkflowStepKind update : toUpdate) {
            if (update instanceof StepHolder) {
                StepHolder holder = (StepHolder) update;
                workflowService.processStep(holder.getPortfolio(), holder.getStep(), holder);
            }
        }
    }

    protected List<WorkflowStepKind> processSteps(WorkflPortfolio workflPortfolio,
            RequestContext requestContext, Connection connection, Map<String, Object> jsonMap)
            throws ServiceException, RestException {
        List<WorkflowStepKind> toUpdate = new ArrayList<>();
        List steps = MapUtils.getList(jsonMap, "steps");
        if (steps == null) {
            steps = new ArrayList<>();
        }
        int i = 0;
        for (Map<String, Object> step : (List<Map<String, Object>>) steps) {
            if (workflPortfolio.getBulkSignProcessId() != null) {
                checkSignerNotInBulkWorkflow(workflPortfolio, step);
            }
            step.put("procuration", getRequestParam(new String[] { "procuration" }));
            try {
                List<WorkflowStepKind> toUpdateStep = new ArrayList<>();
                boolean isNewStep = false;
                boolean modifiedStep = false;
                WorkflPfStep workflPfStep = addStep(workflPortfolio, step,
                        jsonMap, requestContext, connection, i);
                if (workflPfStep == null) {
                    workflPfStep = getPfStep(getLongFromMap("id", step));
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
                    WflPfStepSigner oldSigner = findStepSigner(workflPortfolio, oldStep, true,
                            requestContext, connection);

                    WorkflowStepKind updatedState;
                    int type;
                    if (isNewStep) {
                        PfStepSignerHolder holder = new PfStepSignerHolder();
                        holder.setStep(oldStep);
                        holder.setStepSigner(oldSigner);
                        updatedState = holder;
                        type = 29;
                    } else {
                        PfStepPairHolder holder = new PfStepPairHolder();
                        holder.setStep(workflPfStep);
                        holder.setPfStep(oldStep);
                        updatedState = holder;
                        type = 28;
                    }
                    createStepHistory(workflPortfolio, workflPfStep, updatedState,
                            WorkflowTask.create(type), null);
                    for (WorkflowStepKind holder : toUpdateStep) {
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
                        } else if (holder instanceof StringListTask) {
                            type = 40;
                        } else {
                            continue;
                        }
                        createStepHistory(workflPortfolio, workflPfStep,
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
        if (ServiceLocator.getInstance().getService(BulkSignService.class).checkBulkSignAllowed(workflPortfolio.getId(), name, email, isDomainUser)) {
            throw new RestException("The signer information could not be updated: "
                    + "The signer is already present in the bulk signature workflow.");
        }
    }


    /**
     * Tells whether the step map describes a step the portfolio does not have yet: it names no
     * stored step ID, or one that is no step of this portfolio.
     */
    private final Boolean isNewStep(WorkflPortfolio workflPortfolio, Map<String, Object> step, RequestContext requestContext,
            Connection connection) throws SQLException {
        Long stepId = MapUtils.getLong(step, "id");
        if (stepId == null) {
            return Boolean.TRUE;
        }
        WorkflPfStep stored = new WorkflPfStepMapper(requestContext, getRequestContext()).loadById(stepId, connection);
        return Boolean.valueOf(stored == null || !workflPortfolio.getId().equals(stored.getWorkflPortfolioId()));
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
            ServiceLocator.getInstance().getService(SameSignerValidator.class).validateSameSignerForStep(workflPortfolio.getId(),
                    newStep.getId(), getOrgId());
        } catch (ServiceException | SQLException e) {
            throw new RestException("Cannot check workflow portfolio steps for same signer.",
                    500, e);
        }

        return newStep;
    }

    /**
     * Creates the step the map describes at the index in the portfolio: the steps from the index on
     * move one place back; the step gets the action of its "action" type with the signature
     * approval of its "auth" map, its "signers", its "docrestrictions" and the posted forms.
     *
     * @param documentIds the portfolio's document IDs by name for the forms, or null to read them
     * @param updateForms whether the filled form values are stored with the forms
     */
    private WorkflPfStep createStep(WorkflPortfolio workflPortfolio, Map<String, Object> step, int index,
            Map<String, Long> documentIds, Map<String, Object> jsonMap, List<Map<String, Object>> forms,
            Map<String, Object> filledForms, boolean updateForms, RequestContext requestContext, Connection connection)
            throws ServiceException, RestException, SQLException {
        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(requestContext, getRequestContext());
        WorkflPfStep newStep = new WorkflPfStep();
        try {
            stepDao.shiftStepsFrom(workflPortfolio.getId(), Long.valueOf(index), connection);
            Map<String, Object> auth = MapUtils.getMap(step, "auth");
            Long sigApprovalId = Long.valueOf(auth == null ? 1L
                    : WorkflAccessTypeDao.keyToTypeId(MapUtils.getValue(auth, new String[] { "methodconfirm" })));
            Long actionId = new WorkflowActionMapper(requestContext, getRequestContext())
                    .getOrCreateAction(getLongFromMap("action", step), sigApprovalId, connection);
            newStep.setWorkflPortfolioId(workflPortfolio.getId());
            newStep.setIndex(Long.valueOf(index));
            newStep.setWorkflowActionId(actionId);
            newStep.setActionTypeId(actionId);
            newStep.setProcessed(Boolean.FALSE);
            newStep.setFinished(Boolean.FALSE);
            newStep.setSkipped(Boolean.FALSE);
            stepDao.insert(newStep, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot insert a step into workflow portfolio " + workflPortfolio.getId() + ": " + e.getMessage(), e);
        }

        List<Map<String, Object>> signers = MapUtils.getList(step, "signers");
        if (signers != null) {
            WorkflowStepSignerService signerService = ServiceLocator.getInstance().getService(WorkflowStepSignerService.class);
            for (Map<String, Object> signer : signers) {
                signerService.validateAndSaveSigner(getOrgId(), getSessionUserId(), newStep, workflPortfolio.getId(), signer, null, null);
            }
        }
        updateDocAccess(newStep, step, new ArrayList<>(), requestContext, connection);

        if (forms != null || filledForms != null) {
            Map<String, Long> formDocumentIds = documentIds != null ? documentIds
                    : DaoFactory.getDao(WorkflDocumentMapper.class).findNameMapByPortfolio(workflPortfolio.getId(), connection);
            try {
                ServiceLocator.getInstance().getService(FormWorkflowService.class).processPostedForms(newStep, workflPortfolio, null,
                        formDocumentIds, forms, filledForms, false, updateForms, false, serverSession.getUserName(),
                        getLanguageCode(), getClientAddress());
            } catch (DaoException e) {
                throw new ServiceException("Cannot store the forms of the new step of workflow portfolio " + workflPortfolio.getId()
                        + ": " + e.getMessage(), e);
            }
        }
        return newStep;
    }

    protected void updateStep(WorkflPfStep workflPfStep, Map<String, Object> step,
            RequestContext requestContext, Connection connection)
            throws ServiceException {
        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(requestContext, getRequestContext());

        WorkflPfStep tempStep = new WorkflPfStep();
        // The step's note and welcome note are kept as the step's comment and text (step data);
        // values the request does not send stay as they are.
        try {
            if (step.get("note") != null) {
                getCatService().setStepComment((String) step.get("note"), workflPfStep.getWorkflPortfolioId(), workflPfStep.getId());
            }
            if (step.get("welcomenote") != null) {
                getCatService().setStepText((String) step.get("welcomenote"), workflPfStep.getWorkflPortfolioId(), workflPfStep.getId());
            }
        } catch (RestException e) {
            throw new ServiceException("Error while updating the note of WorkflPfStep " + workflPfStep.getId() + " Reason: "
                    + e.getLocalizedMessage(), e);
        }

        WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, getRequestContext());
        WorkflowActionMapper actionMapper = new WorkflowActionMapper(requestContext,
                getRequestContext());

        boolean changedForms = false;
        Long workflPfStepId = workflPfStep.getActionTypeId();
        try {
            Long existingActionId = actionDao.getActionTypeId(workflPfStep.getActionTypeId(),
                    connection);
            Long existingMaxAction = actionDao.getSigApprovalTypeId(workflPfStep.getActionTypeId(),
                    connection);
            Long newActionId = getLongFromMap("action", step);
            if (!existingActionId.equals(newActionId)) {
                if (actionDao.hasAlternativeOptions(workflPfStepId, connection)) {
                    throw new ServiceException(
                            "Can't update update the action type of a WorkflPfStep"
                                    + " because it contains multiple alternative options and not just one.");
                }
                Long actionId = actionMapper.getOrCreateAction(newActionId, existingMaxAction,
                        connection);
                tempStep.setActionTypeId(actionId);
                workflPfStep.setActionTypeId(actionId);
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
            long updatedSteps = stepDao.updateMatching(tempStep, attributes,
                    connection);
            Logger.logSevere(
                    "Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");
            if (changedForms) {
                actionMapper.deleteIfUnused(workflPfStepId, connection);
            }
        } catch (DatabaseException | SQLException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + step.get("id")
                    + " " + "Reason: " + e.getLocalizedMessage(), e);
        }
    }

    protected boolean updateExistingStep(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep,
            Map<String, Object> step, List<WorkflowStepKind> toUpdate,
            RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {

        if (ObjectUtils.isFalse(
                updateModifiedStep(workflPortfolio, step, requestContext, connection))) {
            return false;
        }

        updateDocAccess(workflPfStep, step, toUpdate,
                requestContext, connection);
        updateSigApproval(workflPortfolio, workflPfStep, step, toUpdate,
                requestContext, connection);
        updateSigners(workflPfStep, step, toUpdate, workflPortfolio, requestContext,
                connection);
        updateSignatureAnnotations(workflPfStep, step, toUpdate, workflPortfolio,
                requestContext, connection);
        updateManagersAndObservers(workflPfStep, step, toUpdate, workflPortfolio,
                requestContext, connection);
        updateAccessProtection(workflPortfolio, workflPfStep, step, toUpdate,
                requestContext, connection);
        return true;
    }

    protected void updateSigApproval(WorkflPortfolio workflPortfolio, WorkflPfStep workflPfStep,
            Map<String, Object> step, List<WorkflowStepKind> toUpdate,
            RequestContext requestContext, Connection connection)
            throws ServiceException, RestException {

        WorkflPfStepMapper stepDao = new WorkflPfStepMapper(requestContext, getRequestContext());
        WorkflPfStep tempStep = new WorkflPfStep();
        WorkflPfStep attributes = new WorkflPfStep();
        attributes.setId(workflPfStep.getId());

        WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, getRequestContext());

        Long actionId;
        Long existingMaxAction;

        try {
            actionId = actionDao.getActionTypeId(workflPfStep.getActionTypeId(),
                    connection);
            existingMaxAction = actionDao.getSigApprovalTypeId(workflPfStep.getActionTypeId(),
                    connection);
        } catch (SQLException e) {
            throw new ServiceException("Can't get WorkflowAction: " + e.getMessage(), e);
        }
        Map<String, Object> auth = MapUtils.getValue(step, new String[] { "auth" });
        if (auth == null) {
            // No approval settings sent: reset the signature approval type to 1 if it differs
            if (existingMaxAction.intValue() != 1) {
                try {
                    Long workflPfStepId = workflPfStep.getActionTypeId();
                    WorkflowActionMapper actionMapper = new WorkflowActionMapper(
                            requestContext, getRequestContext());
                    if (actionDao.hasAlternativeOptions(workflPfStepId,
                            connection)) {
                        throw new ServiceException(
                                "Can't delete the sig approval type of a "
                                        + "WorkflPfStep because it contains multiple alternative options "
                                        + "and not just one.");
                    }
                    Long newId = actionMapper.getOrCreateAction(actionId, Long.valueOf(1),
                            connection);
                    tempStep.setActionTypeId(newId);
                    workflPfStep.setActionTypeId(newId);

                    long updatedSteps = stepDao.updateMatching(tempStep,
                            attributes, connection);
                    Logger.logSevere("Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");

                    actionMapper.deleteIfUnused(workflPfStepId, connection);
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
        Boolean authConfirm = getBooleanFromMap("confirm", auth);
        // Check if signature approval changed
        if (WorkflAccessTypeDao.keyToTypeId(
                MapUtils.getValue(auth, new String[] { "methodconfirm" })) != existingMaxAction.intValue()
                && authConfirm) {
            WflPfStepSigner oldSigner = new WflPfStepSigner();
            boolean isModified = false;
            PhoneNumberInfo sigapprovalnumber = AddressParser.parsePhoneNumber(auth, Arrays.asList("phonenumber"));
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
                    Long stepId = workflPfStep.getActionTypeId();
                    WorkflowActionMapper actionMapper = new WorkflowActionMapper(
                            requestContext, getRequestContext());
                    if (actionDao.hasAlternativeOptions(stepId,
                            connection)) {
                        throw new ServiceException(
                                "Can't update the sig approval type of a "
                                        + "WorkflPfStep because it contains multiple alternative options"
                                        + " and not just one.");
                    }
                    Long newId = actionMapper.getOrCreateAction(actionId, setId,
                            connection);
                    tempStep.setActionTypeId(newId);
                    workflPfStep.setActionTypeId(newId);

                    long updatedSteps = stepDao.updateMatching(tempStep,
                            attributes, connection);
                    Logger.logSevere("Updated " + updatedSteps + " workflow steps with ID '" + workflPfStep.getId() + "'.");

                    actionMapper.deleteIfUnused(stepId, connection);
                    holder.setFirstId(existingMaxAction);
                    holder.setSecondId(setId);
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
                newConfirmSigner.setWorkflPfStepId(workflPfStep.getId());
                try {
                    signerDao.updateMatching(oldSigner, newConfirmSigner, connection);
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
            existingStep = getPfStep(workflPfStepId);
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


    protected Boolean updateAddedStep(WorkflPortfolio wflPortfolio, Map<String, Object> step, RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        Boolean isAdded = getBooleanFromMap("added", step);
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
    protected void updateSigners(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowStepKind> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        Map<String, Object> auth = MapUtils.getMap(step, "auth");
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
            Boolean substitute = getBooleanFromMap("issubstitute", signerObj);
            // Substitute entries are never updated here, even when marked modified.
            if (substitute.booleanValue()) continue;
            PortfolioStepSignerDao stepSignerDao = new PortfolioStepSignerDao(requestContext, getRequestContext());
            try {
                Map<String, Object> originalState = MapUtils.getMap(signerObj, "originalState");
                // The old state comes from "originalState" and the new state from the signer map
                // itself. Only the new state gets the step's "auth" map.
                WorkflStepSigner stepSignerOldState = ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).buildSigner(organisationId, this.getSessionUserId(), wflPfStep, originalState, null, firstStep);
                WflPfStepSigner stepSigner = new WflPfStepSigner();
                BaseDao.copyAttributes(stepSignerOldState, stepSigner);
                stepSigner.setId(null);
                stepSigner.setWorkflPfStepId(wflPfStep.getId());
                stepSigner.setPortfolioId(wflPfStep.getWorkflPortfolioId());
                // If the request carries no "signerid", the rebuilt old state becomes the update
                // filter. Otherwise the filter holds only that signer id.
                WflPfStepSigner filterStepSigner = stepSigner;
                Long updatedStepSignerId = getLongFromMap("signerid", signerObj);
                getLongFromMap("signerid", originalState);
                if (updatedStepSignerId != null) {
                    filterStepSigner = new WflPfStepSigner();
                    filterStepSigner.setId(updatedStepSignerId);
                }
                WorkflStepSigner stepSignerNewState = ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).buildSigner(organisationId, this.getSessionUserId(), wflPfStep, signerObj, auth, firstStep);
                WflPfStepSigner stepSignerNew = new WflPfStepSigner();
                BaseDao.copyAttributes(stepSignerNewState, stepSignerNew);
                stepSignerNew.setId(null);
                stepSignerNew.setWorkflPfStepId(wflPfStep.getId());
                stepSignerNew.setPortfolioId(wflPfStep.getWorkflPortfolioId());
                Long oldId = stepSignerNew.getId();
                // The signer id is cleared before the update and set again below only for the
                // holder.
                stepSignerNew.setId(null);
                // The signer's active state and external secret are kept as stored: they are left
                // out of the updated values.
                stepSignerNew.setActive(null);
                stepSignerNew.setSecret(null);
                long ret = stepSignerDao.updateMatching(stepSignerNew, filterStepSigner, connection);
                Logger.logSevere("Updated " + ret + " workflow portfolio step signer.");
                // The condition reads as ret == 0 || (same email && same name). So the signer is
                // skipped when no row was updated or when neither email nor name changed. Only a
                // change of email or name reaches the external-user save and the holder.
                if (ret == 0L || ObjectUtils.equals(stepSignerOldState.getEmailAddress(), stepSignerNew.getEmailAddress())
                        && ObjectUtils.equals(stepSignerOldState.getName(), stepSignerNew.getName())) {
                    continue;
                }
                if (SignerType2.isExternalSigner(stepSignerNew)) {
                    // As when a signer is added (WorkflowStepSignerService), the mobile number is
                    // kept only while SMS OTP is not disabled.
                    ExternalUserDao2 externalUserDao2 = new ExternalUserDao2(requestContext, getRequestContext());
                    externalUserDao2.registerExternalUser(stepSignerNew.getEmailAddress(), stepSignerNew.getMobilePhoneNr(),
                            stepSignerNew.getTitle(), stepSignerNew.getFirstName(), stepSignerNew.getLastName(),
                            stepSignerNew.getCompanyName(), conf.isSmsOtpDisabled(), organisationId, connection);
                }
                if (oldId != null) {
                    stepSignerNew.setId(oldId);
                } else {
                    stepSignerNew.setId(updatedStepSignerId);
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
    protected void updateSignatureAnnotations(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowStepKind> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        PortfolioSigAnnotDao portfolioSigAnnotDao = new PortfolioSigAnnotDao(requestContext, getRequestContext());
        try {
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
                    // The entry carries the signature position's attributes by their lower-case
                    // names, as the stored rows are given out.
                    WflPfDocSigAnnot sigAnnot = new WflPfDocSigAnnot();
                    sigAnnot.setWorkflDocumentId(MapUtils.getLong(signatureMap, "workfldocumentid"));
                    sigAnnot.setSigAnnotation(MapUtils.getValue(signatureMap, new String[] { "sigannotation" }));
                    sigAnnot.setQrcode(MapUtils.getBoolean(signatureMap, "qrcode"));
                    sigAnnot.setEndorsement(MapUtils.getBoolean(signatureMap, "endorsement"));
                    sigAnnot.setInitials(MapUtils.getBoolean(signatureMap, "initials"));
                    sigAnnot.setSignInStack(MapUtils.getBoolean(signatureMap, "signinstack"));
                    sigAnnot.setSigAnnotationEdit(MapUtils.getBoolean(signatureMap, "sigannotationedit"));
                    sigAnnot.setSignpagestack(MapUtils.getBoolean(signatureMap, "signpagestack"));
                    sigAnnot.setWorkflPfStepId(wflPfStep.getId());
                    sigAnnot.setWorkflPortfolioId(wflPortfolio.getId());
                    WflPfDocSigAnnot filterSigAnnot;
                    // When both flags are set, "modified" wins: the row is updated by its stored
                    // id and not inserted.
                    if (modifiedFlag != null) {
                        filterSigAnnot = new WflPfDocSigAnnot();
                        filterSigAnnot.setId(oldSigAnnotId);
                        portfolioSigAnnotDao.updateMatching(sigAnnot, filterSigAnnot, connection);
                        SingleIdHolderTwo holder = new SingleIdHolderTwo(sigAnnot.getId());
                        holder.setStep(wflPfStep);
                        holder.setPortfolio(wflPortfolio);
                        holderList.add(holder);
                        continue;
                    }
                    if (addedFlag == null) continue;
                    portfolioSigAnnotDao.insert(sigAnnot, connection);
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
                List<WflPfDocSigAnnot> deletes = portfolioSigAnnotDao.findMatching(filterSigAnnot, connection);
                if (!deletes.isEmpty()) {
                    portfolioSigAnnotDao.deleteMatching(filterSigAnnot, connection);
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
    protected void updateManagersAndObservers(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowStepKind> holderList,
            WorkflPortfolio wflPortfolio, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        try {
            List<Map<String, Object>> portfolioManagers = MapUtils.getList(getParameters(), "portfoliomanagers");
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
                    if (CollectionUtils.matchingPairs(newPortfolioManager, oldPortfolioManagersDB,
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
            List<Map<String, Object>> portfolioObservers = MapUtils.getList(getParameters(), "portfolioobservers");
            List<Map<String, Object>> portfolioObserversUsers = this.extractPortfolioUsers(portfolioObservers);
            List<Object> portfolioObserversStrings = portfolioObserversUsers.stream().map(m -> m.get("name")).collect(Collectors.toList());
            WorkflPfObserverDao workflPfObserverDao = new WorkflPfObserverDao(requestContext, null);
            List<WorkflPfObserver> oldPortfolioObserversDB = workflPfObserverDao.findByPortfolioId(wflPortfolio.getId(), connection);
            if (CollectionUtils.isNotEmpty(portfolioObserversUsers) || CollectionUtils.isNotEmpty(oldPortfolioObserversDB)) {
                boolean portfolioObserversChanged = true;
                if (CollectionUtils.sizeOf(portfolioObserversStrings) == CollectionUtils.sizeOf(oldPortfolioObserversDB)) {
                    List<WorkflPfObserver> newPortfolioObservers = this.createObservers(portfolioObserversUsers, WorkflPfObserver::new,
                            requestContext, connection);
                    if (CollectionUtils.matchingPairs(newPortfolioObservers, oldPortfolioObserversDB,
                            ManagerObserverBase::isSameUser).size() == oldPortfolioObserversDB.size()) {
                        portfolioObserversChanged = false;
                    }
                }
                if (portfolioObserversChanged) {
                    this.savePortfolioObservers(wflPortfolio.getId(), portfolioObserversUsers, true, requestContext, connection);
                    StringListTask wrapper = new StringListTask(portfolioObserversStrings);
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
    protected void updateDocAccess(WorkflPfStep wflPfStep, Map<String, Object> step, List<WorkflowStepKind> holderList, RequestContext requestContext,
            Connection connection) throws ServiceException {
        List<Map<String, Object>> docRestrictions = MapUtils.getList(step, "docrestrictions");
        DocAccessDao docAccessDao = new DocAccessDao(requestContext, getRequestContext());
        try {
            WorkflPfDocAccess filterDocAccess = new WorkflPfDocAccess();
            filterDocAccess.setPortfolioId(wflPfStep.getWorkflPortfolioId());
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
                // A document listed for the step is visible to it (see DocAccessUtil); one that is
                // not visible gets no row.
                if (Boolean.FALSE.equals(docRestriction.get("visible"))) {
                    continue;
                }
                WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
                docAccess.setPortfolioId(wflPfStep.getWorkflPortfolioId());
                docAccess.setWorkflPfStepId(wflPfStep.getId());
                // The values must already be Long and Boolean; the casts do no conversion.
                docAccess.setDocumentId((Long) docRestriction.get("docid"));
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
            List<WorkflowStepKind> holderList, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        WorkflPfStepMapper wflPfStepMapper = new WorkflPfStepMapper(requestContext, getRequestContext());
        WorkflPfStep wflPfStep2Save = new WorkflPfStep();
        WorkflPfStep filterWflPfStep2 = new WorkflPfStep();
        filterWflPfStep2.setId(wflPfStep.getId());
        WorkflowActionDao wflActionDao = new WorkflowActionDao(requestContext, getRequestContext());
        Long oldActionTypeId;
        try {
            oldActionTypeId = wflActionDao.getActionTypeId(wflPfStep.getWorkflowActionId(), connection);
        } catch (SQLException ex) {
            throw new ServiceException("Can't get WorkflowAction: " + ex.getMessage(), ex);
        }
        Map<String, Object> auth = MapUtils.getMap(step, "auth");
        // With access off or no "auth", the step is moved to action type 1, unless it is already 1
        // or has no type.
        if (auth == null || !getBooleanFromMap("access", auth)) {
            Long newActionTypeId;
            if (oldActionTypeId != null && oldActionTypeId.intValue() != 1) {
                try {
                    Long oldActionId = wflPfStep.getWorkflowActionId();
                    WorkflowActionMapper wflActionMapper = new WorkflowActionMapper(requestContext, getRequestContext());
                    // An action with several alternative options is never replaced; the request
                    // fails instead.
                    if (!wflActionDao.hasMultipleOptions(oldActionId, connection)) {
                        // The step row is pointed at the new action before the old one is deleted.
                        newActionTypeId = wflActionMapper.resolveActionId(oldActionId, null, null, Long.valueOf(1L), connection);
                        wflPfStep2Save.setWorkflowActionId(newActionTypeId);
                        // The in-memory step is updated too, so updateStepInfo sees the new action
                        // id.
                        wflPfStep.setWorkflowActionId(newActionTypeId);
                        long ret = wflPfStepMapper.updateMatching(wflPfStep2Save, filterWflPfStep2, connection);
                        Logger.logSevere("Updated " + ret + " workflow steps with ID '" + wflPfStep.getId() + "'.");
                        wflActionMapper.deleteAction(oldActionId, connection);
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
        int updatedAccessKey = WorkflAccessTypeDao.keyToTypeId(MapUtils.getValue(auth, new String[] { "methodaccess" }));
        // The access flag is always true here because of the return above, so only the key
        // comparison decides.
        if (updatedAccessKey != oldActionId && getBooleanFromMap("access", auth)) {
            getLongFromMap("id", step);
            Boolean saveStepAccess = false;
            WflPfStepSigner stepSigner = new WflPfStepSigner();
            PhoneNumberInfo phoneNumberInfo = AddressParser.parsePhoneNumber(auth, Arrays.asList("phonenumber"));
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
                    WorkflowActionMapper wflActionMapper = new WorkflowActionMapper(requestContext, getRequestContext());
                    if (!wflActionDao.hasMultipleOptions(oldActionId2, connection)) {
                        Long newActionTypeId = wflActionMapper.resolveActionId(oldActionId2, null, null, newAccessType, connection);
                        wflPfStep2Save.setWorkflowActionId(newActionTypeId);
                        wflPfStep.setWorkflowActionId(newActionTypeId);
                        long ret = wflPfStepMapper.updateMatching(wflPfStep2Save, filterWflPfStep2, connection);
                        Logger.logSevere("Updated " + ret + " workflow steps with ID '" + wflPfStep.getId() + "'.");
                        wflActionMapper.deleteAction(oldActionId2, connection);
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
                PortfolioStepSignerDao portfolioStepSignerDao = new PortfolioStepSignerDao(requestContext, getRequestContext());
                WflPfStepSigner filterSigner = new WflPfStepSigner();
                filterSigner.setWorkflPfStepId(wflPfStep.getId());
                try {
                    long ret = portfolioStepSignerDao.updateMatching(stepSigner, filterSigner, connection);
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
        if (this.getSessionUserId() == null && !(this.serverSession instanceof ExternalSignatureSession)) {
            throw this.serverError(
                    "Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        // The right is checked before the command is validated.
        this.requireRightForPair(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
        if (!command.equalsIgnoreCase("postal")) {
            throw this.unknownPostedValue("command");
        }
        WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
        ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStateForUser(portfolio, 6, 7);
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
        Long userId = this.serverSession instanceof ExternalSignatureSession ?
            ((ExternalSignatureSession)this.serverSession).getHashId() : this.getSessionUserId();
        try {
            DaoFactory.getDao(WorkflPfStepMapper.class).finishStep(workflPfStepId, userId, connection);
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot finish workflow step with ID '" + workflPfStepId + "'", e);
        }
        // The same task is used for the status update, the history entry and the notifications, so
        // all record the same event.
        WorkflowTask task = new WorkflowTask(portfolio, 11, null);
        this.updatePortfolioStatus(portfolio, workflPfStepId, task, requestContext, connection);
        this.createHistory(portfolio, currentProcessedStep, task);
        this.finishProcessedPortfolios(FinishedPortfolio.createListWithContext(portfolio, currentProcessedStep, task), requestContext, connection);
        ServiceLocator.getInstance().getService(WorkflowClosureProcessor.class).processClosures(FinishedPortfolio.createListWithContext(portfolio, currentProcessedStep, task));
        ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).notifyFinished(portfolio, currentProcessedStep, task);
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
        this.createWorkflowPortfolio(workflPortfolio, preset, preset.getActionTypeId(), conf, requestContext, connection);
        // Reloaded so the status check sees the state written by createWorkflowPortfolio.
        workflPortfolio = this.loadPortfolio(portfolioId, false);
        ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(workflPortfolio, denialStatusIds, new int[]{7});
        // Unlike finishPostalWorkflow, an external session without a user id is not accepted here.
        if (this.getSessionUserId() == null) {
            throw this.serverError(
                    "Session userid is null. Cannot sign and finish portfolio with ID '" + portfolioId + "'.");
        }
        List<WorkflPfStep> workflPfSteps = DaoFactory.getDao(WorkflPfStepMapper.class).getStepsByPortfolio(workflPortfolio.getId(), connection);
        if (workflPfSteps.isEmpty()) {
            throw this.serverError("Cannot sign portfolio as no steps were found.");
        }
        // Uses the first step returned for the portfolio.
        return this.buildPortfolioFromMap(portfolioId, workflPfSteps.get(0).getId(), params, requestContext, connection);
    }

    /**
     * Delegates with null as the second argument.
     */
    protected void updateSteps(List<ProcessedPortfolio> finishedPortfolios, Integer status, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        this.moveToNextWorkflowSteps(finishedPortfolios, null, status, requestContext, connection);
    }

  /**
   * Moves all given processed portfolios to their next workflow steps.
   */
  private final void moveToNextWorkflowSteps(List<ProcessedPortfolio> processedPortfolios, StepHolder signatureRequest,
                                             Integer decisionFromSigner, RequestContext requestContext,
                                             Connection connection) throws ServiceException, SQLException, RestException
  {
    WorkflowPortfolioStepService wfpfStepService = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class);
    PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
    OrgContextProvider orgContextProvider = ServiceLocator.getInstance().getService(OrgContextProvider.class);

    List<FinishedPortfolio> finishedPortfolios = new ArrayList<FinishedPortfolio>();
    for (ProcessedPortfolio container : processedPortfolios)
    {
      WorkflPortfolio portfolio = container.getPortfolio();
      WorkflPfStep processedWorkflowStep = container.getStep();

      // A step that is already processed aborts the whole batch with an exception. It is not
      // skipped like an inactive portfolio.
      if (ObjectUtils.isTrue(processedWorkflowStep.getProcessed()))
      {
        throw new RestException("Could not move portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
            "ID '" + processedWorkflowStep.getId() + "' to next workflow portfolio step as the workflow step was " +
            "already processed.", 500);
      }

      int statusId = portfolio.getStatus();
      if (!WorkflPfStatusDao.isActive(statusId))
      {
        Logger.error("Cannot process portfolio with ID '" + portfolio.getId() + "' and move to next workflow step as " +
            "this portfolio is in state " + statusId);
        // Inactive portfolios are skipped without results, so the container gets no portfolioid or
        // movedtonextstep entries.
        continue;
      }

      WorkflPfStep key = new WorkflPfStep();
      key.setId(processedWorkflowStep.getId());

      WorkflPfStep data = new WorkflPfStep();
      data.setProcessed(true);
      if (this.serverSession instanceof ExternalSignatureSession)
      {
        // External signers are recorded by their external user ID, all others by their session
        // user ID.
        data.setProcessedBy(((ExternalSignatureSession) serverSession).getExternalUserId());
      }
      else
      {
        data.setProcessedBy(getSessionUserId());
      }
      data.setProcessedDate(new Date());

      long rows;
      try
      {
        rows = DaoFactory.getDao(WorkflPfStepMapper.class).updateMatching(data, key, connection);
      }
      catch (DatabaseException | ServiceException | SQLException exception)
      {
        throw serverErrorWithCause("Could not set workflow step processed", exception);
      }

      // The update is keyed by step ID only. Any count other than one means the ID matched no row
      // or several rows, and the move is aborted.
      if (rows != 1)
      {
        throw new RestException("Could not set workflow step processed. Updated " + rows + " steps in database. " +
            "Should have been exactly one.", 500);
      }

      WorkflPfStep nextWorkflowStep = null;
      // Single-step portfolios never look for a next step, so they always count as finished after
      // this step. They also skip the document copy below.
      if (ObjectUtils.isNotTrue(portfolio.getSingleStep()))
      {
        nextWorkflowStep = wfpfStepService.getNextStep(portfolio, processedWorkflowStep);
      }
      boolean wasLast = nextWorkflowStep == null;

      if (wasLast)
      {
        Logger.info("Finish portfolio with ID '" + portfolio.getId() +
            "' as workflow step '" + processedWorkflowStep.getId() + "' was last workflow step.");
      }
      else
      {
        Logger.info("Move portfolio with ID '" + portfolio.getId() + "' from workflow step '" + processedWorkflowStep.getId()
            + "' to next workflow step '" + nextWorkflowStep.getId() + "'.");
      }

      // Main task ID of the processed step, derived from the type of the step
      int mainTaskId;
      // A StepSignerPair request always maps to task 21, whatever the step type. For other
      // requests the step type decides, and unlisted types fall back to 20. For example, step type
      // 19 gives task 23.
      if (signatureRequest instanceof StepSignerPair)
      {
        mainTaskId = 21;
      }
      else
      {
        int typeOfStartedStep = wfpfStepService.getNextStepId(processedWorkflowStep.getWorkflowActionId()).intValue();
        switch (typeOfStartedStep)
        {
          case 1:
            mainTaskId = 21;
            break;
          case 19:
            mainTaskId = 23;
            break;
          case 20:
            mainTaskId = 30;
            break;
          case 22:
            mainTaskId = 31;
            break;
          case 23:
            mainTaskId = 32;
            break;
          default:
            mainTaskId = 20;
            break;
        }
      }

      WorkflowTask stepWorkflowTask = new WorkflowTask(portfolio, mainTaskId, null);
      // This is null when the processed step was the last one.
      Long newWflPfStepId = nextWorkflowStep != null ? nextWorkflowStep.getId() : null;

      if (ObjectUtils.isNotTrue(portfolio.getSingleStep()))
      {
        copySignedDocumentsToNextStep(portfolio.getId(), processedWorkflowStep.getId(), newWflPfStepId,
            requestContext, connection);
      }

      orgContextProvider.getOrgContext().unassign(portfolio.getId(), processedWorkflowStep.getId());
      // A last step updates the status twice: first with the step's main task and no next step,
      // then below with generic task 3.
      updatePortfolioStatus(portfolio, newWflPfStepId, stepWorkflowTask, requestContext, connection);
      applyStepTransition(portfolio, processedWorkflowStep, signatureRequest, stepWorkflowTask, decisionFromSigner);

      if (wasLast)
      {
        WorkflowTask genericTask = new WorkflowTask(portfolio, 3, null);
        // This is the second status update for a finished portfolio, now with generic task 3 and
        // no next step.
        updatePortfolioStatus(portfolio, null, genericTask, requestContext, connection);
        createHistory(portfolio, processedWorkflowStep, genericTask);

        // Create uploaded files information in history table
        if (mainTaskId != 31)
        {
          try
          {
            if (CollectionUtils.isNotEmpty((Collection) DaoFactory.getDao(PortfolioUploadService.class)
                .findByStep(portfolio.getId(), processedWorkflowStep.getId(), connection)))
            {
              createHistory(portfolio, processedWorkflowStep, WorkflowTask.create(portfolio, 31));
            }
          }
          catch (SQLException e)
          {
            throw new RestException("Error while fetching upload documents for workflowPortfolioId "
                + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
          }
        }

        finishedPortfolios.add(FinishedPortfolio.create(portfolio, processedWorkflowStep, genericTask,
            container.getSigningOptions(), container.getOptions()));

        // The finished portfolio's status change is published with the generic task 3 instead of
        // the step task.
        stepWorkflowTask = genericTask;
      }
      else
      {
        // Only the next step's signers are informed here. Finished portfolios are notified after
        // the loop.
        informStepSigners(portfolio, nextWorkflowStep, false, requestContext, connection);
      }

      portfolioService.setStepStatus(portfolio, processedWorkflowStep, stepWorkflowTask);

      container.putResult("portfolioid", portfolio.getId());
      container.putResult("movedtonextstep", true);
      container.putResult("processedworkflowstep", processedWorkflowStep.getId());
      container.putResult("nextworkflowstep ", newWflPfStepId);
      container.putResult("nextworkflowstep", newWflPfStepId);
    }

    // Finishing and notification run once for the whole batch, after every step move. Only
    // portfolios that reached their last step are included.
    if (!finishedPortfolios.isEmpty())
    {
      finishProcessedPortfolios(finishedPortfolios, requestContext, connection);
      ServiceLocator.getInstance().getService(WorkflowClosureProcessor.class).processClosures(finishedPortfolios);
    }
  }

  /**
   * Copy the signatures of the signed documents in a portfolio to the next workflow step.
   */
  private final void copySignedDocumentsToNextStep(Long workflowPortfolioId, Long currentStepId,
                                                   Long nextStepId, RequestContext requestContext,
                                                   Connection connection) throws ServiceException,
      SQLException, RestException
  {
    WorkflDocumentMapper wflDocumentDao = new WorkflDocumentMapper(requestContext, getRequestContext());

    WorkflPortfolio portfolio = getPortfolio(workflowPortfolioId);

    List<WorkflDocument> documentList = wflDocumentDao.findByPortfolioId(workflowPortfolioId, true, connection);

    // A portfolio without documents is an error here, even when nothing would need to be copied.
    if (CollectionUtils.isEmpty((Collection) documentList))
    {
      throw new RestException("Workflow portfolio with ID '" + workflowPortfolioId + "' and workflow step with " +
          "ID '" + currentStepId + "' in workflow " +
          " with ID '" + portfolio.getWorkflowTemplateId() + "' is empty.", 500);
    }

    // Documents are rewritten only if there is a next step. The last step of a portfolio leaves its
    // documents as they are (a portfolio has no follow-up portfolio to pass them to).
    if (nextStepId != null)
    {
      for (WorkflDocument document : documentList)
      {
        byte[] rawSignature;
        try
        {
          // Read signature
          rawSignature = WorkflDocumentMapper.readSignatureBytes(document, 20);
        }
        catch (Exception exception)
        {
          throw new ServiceException("Could not read the workflow signature with ID " + document.getId() +
              " to copy it to the next workflow step: " + exception.getMessage(), exception);
        }

        if (rawSignature != null) // Workflow document is signed
        {
          Logger.info("Workflow document with ID " + document.getId() + " was signed. For next step use " +
              "signature as document.");

          WorkflDocument workflDocumentSelector = new WorkflDocument();
          workflDocumentSelector.setId(document.getId());

          WorkflDocument workflDocument = new WorkflDocument();

          File storageFile = null;
          byte[] documentContent = null;
          // Only signatures in document or container format replace the document. Any other
          // signature format leaves the document unchanged.
          if (StringUtil.isPdf(rawSignature) || StringUtil.isZip(rawSignature) || StringUtil.isXml(rawSignature, null))
          {
            // With a directory content store, the content goes into a new storage file and
            // documentContent stays null. Without one, the content is kept inline and storageFile
            // stays null. Either way exactly one of the two is filled.
            DirectoryContentStore mimePartFactory = (DirectoryContentStore) MimePart2.getFactory();
            if (null != mimePartFactory)
            {
              try
              {
                storageFile = mimePartFactory.createTempFile();

                String documentStoragePath = document.getSignaturePath();

                // Create storage file and write document content
                if (null != documentStoragePath)
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() + " " +
                      "from the storage file " + documentStoragePath + " to the storage file " +
                      storageFile.getAbsolutePath() + " to use it as document in the next workflow step.");

                  // The storage file has just been created and may already exist on disk. Without
                  // REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException.
                  Files.copy(new File(documentStoragePath).toPath(), storageFile.toPath(),
                      StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                  Logger.info("Writing the the signature in workflow document " + document.getDocumentName() + " " +
                      "to the storage file " + storageFile.getAbsolutePath() + " to use it as " +
                      "document in the next workflow step.");

                  FileUtil.writeBytes(storageFile, rawSignature);
                }
              }
              catch (Exception exception)
              {
                throw new ServiceException("Could not write the signature in workflow document " +
                    document.getDocumentName() + " to a storage file to use it as document in the next " +
                    "workflow step: " + exception.getMessage(), exception);
              }
            }
            else
            {
              try
              {
                String documentStoragePath = document.getSignaturePath();
                // Read document content
                if (null != documentStoragePath)
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() + " " +
                      "from the storage file " + documentStoragePath + " to the database use it as " +
                      "document in the next workflow step.");

                  documentContent = FileUtil.readBytes(documentStoragePath);
                }
                else
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() +
                      " from the database to the database use it as " +
                      "document in the next workflow step.");

                  documentContent = rawSignature;
                }
              }
              catch (Exception e)
              {
                throw new ServiceException("Could not read the signature in workflow document " +
                    document.getDocumentName() + " from a storage file to use it as document in the next " +
                    "workflow step: " + e.getMessage(), e);
              }
            }
          }
          else
          {
            continue;
          }

          // Set content; the row keeps its other values
          workflDocument.setContent(documentContent);
          workflDocument.setDocumentPath((storageFile == null) ? null : storageFile.getAbsolutePath());

          try
          {
            // The existing document row is overwritten in place, selected by its ID alone. No new
            // row is added for the next step.
            wflDocumentDao.updateMatching(workflDocument, workflDocumentSelector, connection);
          }
          catch (DatabaseException exception)
          {
            throw serverErrorWithCause("Cannot insert workflow document to next workflow step for " +
                "portfolio with ID '" + workflowPortfolioId + "'.", exception);
          }
        }
        else
        {
          Logger.info("Workflow document with ID " + document.getId() + " does not have a signature. Leave unchanged.");
        }
      }
    }
  }

  /** The protocol as a workflow document to be signed, named by the protocol's file name. */
  private static WorkflDocument toProtocolDocument(ProtocolDocument protocol)
  {
    WorkflDocument document = new WorkflDocument();
    document.setFileName(protocol.getFileName());
    document.setDocumentName(protocol.getFileName());
    document.setContent(protocol.getContent());
    return document;
  }

  /**
   * Last processing of the documents of the finished portfolios, before their protocols are added:
   * when the portfolio has sealing enabled (its own setting or the workflow configuration's) its
   * documents are sealed with the seal configuration of the workflow; otherwise, when it has
   * signing enabled and the configuration says "sign documents", they are signed with it. The
   * configuration's "timestamp documents" adds a time-stamp. A document's signed state is
   * processed (its signature when it is a signed PDF, else its content), and the result is stored
   * as the document's signature.
   */
  private final void processFinishedDocuments(List<FinishedPortfolioDocuments> finishedPortfolios,
                                              RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException
  {
    WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, connection);
    WorkflDocumentMapper documentDao = new WorkflDocumentMapper(requestContext, getRequestContext());

    for (FinishedPortfolioDocuments container : finishedPortfolios)
    {
      WorkflPortfolio portfolio = container.getPortfolio();
      boolean seal = WorkflowConfigService.isPortfolioSealingEnabled(config, portfolio);
      boolean sign = !seal && WorkflowConfigService.isPortfolioSigningEnabled(config, portfolio)
          && ObjectUtils.isTrue(config.getSignDocuments());
      if (!(seal || sign) || CollectionUtils.isEmpty(container.getDocuments()))
      {
        continue;
      }
      SealConfig sealConfig = findWorkflowSealConfig(config, requestContext, connection);

      List<WorkflDocument> documents = container.getDocuments();
      List<Integer> processed = new ArrayList<Integer>();
      List<PortfolioDocumentContext> contexts = new ArrayList<PortfolioDocumentContext>();
      for (int index = 0; index < documents.size(); index++)
      {
        WorkflDocument document = documents.get(index);
        byte[] signature = WorkflDocumentMapper.readSignatureBytes(document);
        if (signature != null && !StringUtil.isPdf(signature))
        {
          // A separate signature file stays as it is; a seal of its own would replace it.
          Logger.info("Workflow document " + document.getDocumentName() + " of portfolio " + portfolio.getId()
              + " has a detached signature and is left unchanged at the end of the portfolio.");
          continue;
        }
        WorkflDocument toSign = new WorkflDocument();
        toSign.setFileName(document.getFileName());
        toSign.setDocumentName(document.getDocumentName());
        toSign.setContent(signature != null ? signature : WorkflDocumentMapper.readDocumentBytes(document));
        contexts.add(new PortfolioDocumentContext(portfolio, portfolio.getId(), toSign));
        processed.add(Integer.valueOf(index));
      }
      if (contexts.isEmpty())
      {
        continue;
      }

      WorkflowSignatureContext result = signDocuments(contexts, sealConfig.getPrimaryId(), sealConfig.getSecondaryId(),
          seal, ObjectUtils.isTrue(config.getTimestampDocuments()), container.getSigningOptions(), container.getOptions(),
          false, requestContext, connection);

      List<byte[]> signatures = result.getSignatures();
      for (int i = 0; i < processed.size(); i++)
      {
        int index = processed.get(i).intValue();
        WorkflDocument document = documents.get(index);
        try
        {
          documentDao.updateSignatureData(document.getId(), signatures.get(i), connection);
        }
        catch (IOException e)
        {
          throw new ServiceException("Cannot store the " + (seal ? "sealed" : "signed") + " workflow document "
              + document.getDocumentName() + " of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        // The stored document (its signature may now be in a new file) replaces the one read before,
        // so the protocol is added to the processed state.
        documents.set(index, documentDao.findById(document.getId(), true, connection));
      }
    }
  }

  /**
   * Seals (signs, when the workflow configuration does not enable sealing) the protocols collected
   * at the end of the portfolios with the seal configuration of the workflow, time-stamped when the
   * configuration asks for time-stamped protocols, and stores them in the revision documents: the
   * first protocol of a portfolio is its complete protocol (see finishProcessedPortfolios), each
   * further one the protocol of the external signer whose ID the request holds.
   */
  private final void signDocuments(List<PortfolioDocumentContext> signatureRequests,
                                   RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException
  {
    WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, connection);
    SealConfig sealConfig = findWorkflowSealConfig(config, requestContext, connection);
    boolean seal = ObjectUtils.isTrue(config.getSealingEnabled());

    WorkflowSignatureContext result = signDocuments(signatureRequests, sealConfig.getPrimaryId(),
        sealConfig.getSecondaryId(), seal, ObjectUtils.isTrue(config.getTimestampProtocols()), SignatureType.PADES,
        SignatureFileType.AUTO, false, requestContext, connection);

    WorkflRevsnDocDao revsnDocDao = new WorkflRevsnDocDao(requestContext, getRequestContext());
    PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(requestContext, getRequestContext());
    List<byte[]> signatures = result.getSignatures();
    Set<WorkflPortfolio> portfoliosDone = new HashSet<WorkflPortfolio>();
    for (int i = 0; i < signatureRequests.size(); i++)
    {
      PortfolioDocumentContext request = signatureRequests.get(i);
      WorkflPortfolio portfolio = request.getPortfolio();
      HttpContent protocol = new HttpContent(signatures.get(i), request.getDocument().getFileName());
      if (portfoliosDone.add(portfolio))
      {
        revsnDocDao.storeProtocol(portfolio, protocol, connection);
      }
      else
      {
        WflPfStepSigner signer = signerDao.findById(request.getPortfolioId(), connection);
        if (signer == null)
        {
          throw serverError("Cannot store the signed protocol " + protocol.getFileName() + " of portfolio with ID '"
              + portfolio.getId() + "': the external signer with ID '" + request.getPortfolioId() + "' does not exist.");
        }
        revsnDocDao.storeExternalSignerProtocol(portfolio, signer, protocol, connection);
      }
    }
  }

  /** The seal configuration the workflow configuration names, of the session's organisation. */
  private SealConfig findWorkflowSealConfig(WorkflowConf config, RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException
  {
    if (config.getSealConfig() == null)
    {
      throw new RestException("The workflow configuration names no seal configuration to sign the documents and "
          + "protocols of finished portfolios with.", 500);
    }
    SealConfig sealConfig = new SealConfigService(requestContext, getRequestContext())
        .findById(config.getSealConfig(), getOrgId(), connection);
    if (sealConfig == null)
    {
      throw new RestException("The seal configuration with ID '" + config.getSealConfig() + "' of the workflow "
          + "configuration does not exist.", 500);
    }
    return sealConfig;
  }

  /**
   * Finishes all given processed portfolios.
   */
  private final void finishProcessedPortfolios(List<FinishedPortfolio> processedPortfolios,
                                               RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException
  {
    WorkflDocumentMapper wflPfDocDao = new WorkflDocumentMapper(requestContext, getRequestContext());
    WorkflRevsnDocDao wflPfRevsnDocDao = new WorkflRevsnDocDao(requestContext, getRequestContext());

    WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, connection);

    WorkflProtConf protConf = getProtConf(getOrgId());

    boolean saveUnsignedProt = ObjectUtils.isTrue(config.getSaveUnsignedProtocol());

    boolean addProtToSimpleSignedDoc = config.getBooleanValue("add_protocol_to_simple_signed_documents");

    boolean addProtToAllDoc = config.getBooleanValue("add_protocol_to_all_documents");

    List<FinishedPortfolioDocuments> portfoliosToHandle = new ArrayList<FinishedPortfolioDocuments>();

    List<PortfolioDocumentContext> signatureRequests = new ArrayList<PortfolioDocumentContext>();

    for (FinishedPortfolio container : processedPortfolios)
    {
      WorkflPortfolio portfolio = container.getPortfolio();
      WorkflPfStep processedWorkflowStep = container.getStep();

      // This is true only when the config expects no documents (neither signing nor sealing is
      // enabled for the portfolio) and the database also holds none for the portfolio.
      boolean hasNoIntendedDocs = !(WorkflowConfigService.isPortfolioSigningEnabled(config, portfolio)
          || WorkflowConfigService.isPortfolioSealingEnabled(config, portfolio)) &&
          wflPfDocDao.countByPortfolio(portfolio.getId(), connection) <= 0;

      boolean signProt = ObjectUtils.isTrue(config.getSignProtocols());

      List<WorkflDocument> documentList = null;
      // Documents are loaded when they exist or when a protocol must be attached to them. In that
      // case an empty list aborts the finish.
      if (!hasNoIntendedDocs || addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        try
        {
          documentList = wflPfDocDao.findByPortfolioId(portfolio.getId(), true, connection);
        }
        catch (SQLException e)
        {
          throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + " because" +
              " workflow documents cannot be read from the database: " + e.getMessage(), 500, e);
        }

        if (CollectionUtils.isEmpty((Collection) documentList))
        {
          throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + "' because " +
              "the portfolio does not contain any documents.", 500);
        }
      }

      if (!hasNoIntendedDocs)
      {
        portfoliosToHandle.add(FinishedPortfolioDocuments.create(portfolio, processedWorkflowStep, documentList,
            container.getSigningOptions(), container.getOptions()));
      }

      ProtocolDocument wflProt = null;
      if (signProt || saveUnsignedProt || addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        // Status 42 is set on the in-memory portfolio before the protocol is built. This method
        // does not store it.
        portfolio.setStatus(Integer.valueOf(WorkflPfStatusDao.PROTOCOL));

        wflProt = ProtocolBuilder.buildPortfolioProtocol(portfolio, config, protConf, false, false, requestContext,
            connection);
      }

      // Portfolios without documents get the protocol at once. Portfolios with documents get it
      // only after processFinishedDocuments, built fresh at that point.
      if (hasNoIntendedDocs && (addProtToSimpleSignedDoc || addProtToAllDoc))
      {
        wflPfDocDao.addProtocol(documentList, wflProt, addProtToSimpleSignedDoc, addProtToAllDoc, connection);
      }

      if (signProt)
      {
        // The portfolio protocol is signed for the signer of the finished step. Each external
        // signer also gets a signature request for their own signer protocol.
        PortfolioDocumentContext signatureRequest = new PortfolioDocumentContext(portfolio,
            BaseDao.idOf(processedWorkflowStep), toProtocolDocument(wflProt));
        signatureRequests.add(signatureRequest);

        List<WflPfStepSigner> workflowSigners =  findStepSigners(requestContext, connection, portfolio.getId());

        List<WorkflPfStep> wflPfSteps = new WorkflPfStepMapper(requestContext, getRequestContext())
            .findByPortfolioId(portfolio.getId(), connection);

        // A finished portfolio must have steps. An empty list aborts the whole batch.
        if (wflPfSteps.isEmpty())
        {
          throw serverError("Did not get the list of workflow portfolio steps for the portfolio " +
              "with ID '" + portfolio.getId() + "' which was finished just now.");
        }

        for (WflPfStepSigner workflowSigner : workflowSigners)
          if (SignerType2.isExternalSigner(workflowSigner))
          {
            ProtocolDocument signerProt =
                ProtocolBuilder.buildSignerProtocol(portfolio, workflowSigner, config, protConf, false,
                    requestContext, connection);

            signatureRequest = new PortfolioDocumentContext(portfolio, workflowSigner.getId(),
                toProtocolDocument(signerProt));
            signatureRequests.add(signatureRequest);
          }
      }
      else
      {
        if (saveUnsignedProt)
        {
          Logger.info("The signature portal workflow protocol shall not be signed at the end of a portfolio " +
              "according to the workflow config. Save the unsigned protocol in revision database table " +
              "WorkflRevsnDoc.");
          wflPfRevsnDocDao.storeProtocol(portfolio, new HttpContent(wflProt.getContent(), wflProt.getFileName()), connection);
        }
      }

      // Archiving runs only if it is enabled, the task's status counts as finished and an archive
      // record already exists. Any failure is only logged, so finishing the other portfolios goes
      // on.
      if (requestContext.getServerConfig().isArchivingEnabled())
      {
        if (WorkflPfStatusDao.isFinished(container.getContext().getStatus()))
        {
          try
          {
            ArchPortfolio archive = DaoFactory.getDao(ArchivePortfolioManager.class).findWorkflowPortfolio(portfolio.getId(), getOrgId(), connection);
            if (archive != null)
            {
              ServiceLocator.getInstance().getService(ArchiveService.class).archivePortfolio(loadPortfolio(portfolio.getId(), false),
                  archive.getFileId(), getSessionUserId(), getOrgId(), this::checkSignatureResult);
            }
          }
          catch (Exception e)
          {
            Logger.error(e, "Error during trying to archiving portfolio.");
          }
        }
      }
    }

    if (!portfoliosToHandle.isEmpty())
    {
      // Documents are processed before protocols are attached, so those protocols are built from
      // the state after processing.
      processFinishedDocuments(portfoliosToHandle, requestContext, connection);

      if (addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        for (FinishedPortfolioDocuments container : portfoliosToHandle)
        {
          ProtocolDocument wflProt = ProtocolBuilder.buildPortfolioProtocol(container.getPortfolio(), config, protConf,
              false, false, requestContext, connection);

          wflPfDocDao.addProtocol(container.getDocuments(), wflProt, addProtToSimpleSignedDoc, addProtToAllDoc,
              connection);
        }
      }
    }

    // All collected protocols, from every portfolio in the batch, are signed in one call.
    if (!signatureRequests.isEmpty())
    {
      signDocuments(signatureRequests, requestContext, connection);
    }
  }

  /**
   * Restores a deleted workflow portfolio. Adds a history item and sets the main task to restored workflow
   * portfolio.
   */
  private final void restoreWorkflowPortfolio(@NotNull WorkflPortfolio notNullPortfolio,
                                              RequestContext requestContext, Connection connection)
      throws ServiceException, SQLException, RestException
  {
    Objects.requireNonNull(notNullPortfolio, "Cannot restore WorkflowPortfolio. "
        + "Given portfolio must not be null.");

    if (notNullPortfolio.getId() == null)
    {
      throw serverError("Cannot restore WorkflowPortfolio. ID of given portfolio must not be null.");
    }

    // Access is checked before any history is read.
    requireRightForPair(notNullPortfolio.getId(),
        null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio");

    // Load all status IDs in descending order for the given portfolio.

    List<Integer> statusIds = new WorkflowHistoryMapper(requestContext, getRequestContext())
        .findStatusIds(notNullPortfolio.getId(), connection);
    if (CollectionUtils.isEmpty((Collection<?>) statusIds))
    {
      throw serverError("Cannot restore WorkflowPortfolio. No status for given portfolio found.");
    }

    // A single history entry that is a deletion means the portfolio never had a state to go back
    // to.
    if (statusIds.size() == 1 && WorkflPfStatusDao.isDeleted(statusIds.get(0)))
    {
      throw serverError("Cannot restore WorkflowPortfolio. Given portfolio was deleted before creation.");
    }

    if (!WorkflPfStatusDao.isDeleted(statusIds.get(0)))
    {
      throw serverError("Cannot restore WorkflowPortfolio. Given portfolio was not deleted.");
    }

    // statusIds is newest first, so index 0 is the deletion itself. The checks above guarantee at
    // least two entries here. The loop skips entries with status 26 and keeps the first other one.
    // If every older entry is 26, the oldest entry is used.
    int statusId = statusIds.get(1); // Get status before the deletion
    for (int i = 1; i < statusIds.size(); i++)
    {
      statusId = statusIds.get(i);
      if (statusId != 26) break;
    }

    // A status of 2, 24 or 7 before the deletion is not restored as is. The portfolio comes back
    // with status 6 instead.
    if (statusId == WorkflPfStatusDao.STARTED ||
        statusId == WorkflPfStatusDao.STARTED_AFTER_WAIT ||
        statusId == WorkflPfStatusDao.LOCKED
    )
    {
      statusId = WorkflPfStatusDao.PENDING;
    }

    String description = "Restored portfolio to status " + statusId;
    WorkflowTask stateTask = new WorkflowTask(notNullPortfolio, statusId, description);

    // The current step is reactivated. If it has no ID, loadStep decides what happens.
    WorkflPfStep step = getPfStep(notNullPortfolio.getCurrentStepId());

    updatePortfolioStatus(notNullPortfolio, step.getId(), stateTask, requestContext, connection);

    applyStepTransition(notNullPortfolio, step, null, stateTask, null);

    // Mark the step as not processed again
    step.setProcessed(false);
    // The processed flag is reset only after the status update and the step transition.
    try
    {
      DaoFactory.getDao(WorkflPfStepMapper.class).update(step, connection);
    }
    catch (DatabaseException e)
    {
      throw serverErrorWithCause("Cannot reset the processed flag of workflow step with ID '" + step.getId() + "'", e);
    }

    // Step signers are informed again only when the restored status is effectively active.
    if (WorkflPfStatusDao.isActive(WorkflPfStatusDao.toPortfolioState(statusId)))
    {
      informStepSigners(notNullPortfolio, step, true, requestContext, connection);
    }

    ServiceLocator.getInstance().getService(PortfolioService.class).setStepStatus(notNullPortfolio, step, stateTask);
  }

  /**
   * Deletes or cancels the given workflow portfolio.
   */
  private final void cancelOrDeleteWorkflowPortfolio(WorkflPortfolio portfolio, boolean delete,
                                                     RequestContext requestContext, Connection connection)
      throws ServiceException, SQLException, RestException
  {
    // A null portfolio or ID is rejected with the cancel message, even for a delete. Delete and
    // cancel check different endpoints.
    if (portfolio != null && portfolio.getId() != null)
    {
      if (delete)
      {
        requireRightForPair(portfolio.getId(),
            null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
      }
      else
      {
        requireRightForPair(portfolio.getId(),
            null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow");
      }
    }
    else
    {
      throw serverError("Cannot cancel the workflow portfolio. "
          + "The ID of given portfolio is null.");
    }

    // A request needs either a session user ID or an external signature session.
    if (this.getSessionUserId() == null && !(this.serverSession instanceof ExternalSignatureSession))
    {
      throw serverError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
    }

    // Delete and cancel check the portfolio against different status lists.
    if (delete)
    {
      ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(portfolio, SUPPORTED_ACTION_TYPES, null);
    }
    else
    {
      ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(portfolio, allowedStatusIds, null);
    }

    WorkflPfStep processedWorkflowStep = null;
    if (portfolio.getCurrentStepId() != null)
    {
      try
      {
        // If the current step cannot be loaded, the error is logged and the search below is used
        // instead.
        processedWorkflowStep = getPfStep(portfolio.getCurrentStepId());
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
    }

    // If there is no current step, use the last step that is not processed.
    if (processedWorkflowStep == null)
    {
      List<WorkflPfStep> wflPfSteps = new WorkflPfStepMapper(requestContext, getRequestContext())
          .findByPortfolioId(portfolio.getId(), connection);

      // Without any steps, the portfolio gets task 8 and the method returns. This happens for a
      // cancel request as well as a delete, and the decline reason is never read.
      if (wflPfSteps.isEmpty())
      {
        // Its possible that no steps exist for the portfolio, which does not start the workflow.
        Logger.warn("The portfolio with ID '" + portfolio.getId() + "' shall be " +
            (delete ? "deleted" : "canceled") + " but does not have any steps." +
            " Will mark the portfolio as deleted directly.");
        updatePortfolioStatus(portfolio, null, new WorkflowTask(portfolio,
            8, "Portfolio is deleted as it does not have any steps."), requestContext, connection);

        return;
      }

      // The loop overwrites on every match, so the last unprocessed step in list order wins. If
      // every step is processed, processedWorkflowStep stays null and null is passed to the delete
      // or cancel call.
      for (WorkflPfStep step : wflPfSteps)
      {
        if (ObjectUtils.isNotTrue(step.getProcessed()))
        {
          processedWorkflowStep = step;
        }
      }
    }

    final String reason = getRequestParam("declinereasonfromsigner", "declinereasonfromstarter");
    if (delete)
    {
      WorkflowTask stateTask = new WorkflowTask(portfolio, 8, reason);
      deletePortfolio(portfolio, processedWorkflowStep, stateTask, requestContext, connection);
    }
    else
    {
      // A canceled portfolio ends as a refused one, with the reason given by the signer or starter.
      Map<String, Object> params = new HashMap<>();
      params.put("reason", reason);
      ServiceLocator.getInstance().getService(WorkflowService.class).refuseWorkflow(portfolio, processedWorkflowStep, params);
    }
  }

  /**
   * Revokes the requested document of a finished workflow portfolio.
   */
  private final void revokeWorkflowPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext requestContext,
                                             Connection connection) throws ServiceException, SQLException, RestException
  {
    // Validate input
    Objects.requireNonNull(portfolio, "Cannot revoke the workflow portfolio. "
        + "The given portfolio is null.");
    Objects.requireNonNull(portfolio.getId(), "Cannot revoke the workflow portfolio. "
        + "The ID of given portfolio is null.");

    // The endpoint check runs before the unfinished-state check, so a portfolio without access is
    // rejected even when unfinished.
    invokePortfolioRevocation(portfolio, requestContext, connection);

    // Only portfolios that are no longer unfinished can be revoked.
    if (!portfolio.isFinished())
    {
      throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is in unfinished state.", 500);
    }

    Long docId = ObjectUtils.toLong(getRequestParam(new String[]{"docId"}));
    RevocationType type = RevocationType.fromUrlKey(getRequestParam("type"));
    String reportedBy = getRequestParam("reason");

    // The portfolio status comes from the revocation type and is set before the document is
    // revoked.
    updatePortfolioStatus(portfolio, null, WorkflowTask.create(portfolio,
        type.getCode()), requestContext, connection);


    DocumentRevocationCoordinator dservice = ServiceLocator.getInstance().getService(DocumentRevocationCoordinator.class);
    dservice.revokeDocument(getSessionUserId(), docId, type, reportedBy);
  }

  /**
   * Undo temporary revocation of document.
   */
  private final void undoRevokeWorkflowPortfolio(WorkflPortfolio portfolio, RequestContext requestContext,
                                                 Connection connection) throws ServiceException, SQLException, RestException
  {
    // Validate input
    Objects.requireNonNull(portfolio, "Cannot revoke the workflow portfolio. "
        + "The given portfolio is null.");
    Objects.requireNonNull(portfolio.getId(), "Cannot revoke the workflow portfolio. "
        + "The ID of given portfolio is null.");

    Long docId = ObjectUtils.toLong(getRequestParam(new String[]{"docId"}));
    invokePortfolioRevocation(portfolio, requestContext, connection);
    // The undo always starts from the finished portfolio state.
    PortfolioState currentStatus = PortfolioState.PORTFOLIO_FINISHED;

    DocumentRevocationCoordinator documentRevocationService = ServiceLocator.getInstance().getService(DocumentRevocationCoordinator.class);
    documentRevocationService.undoRevokeDocument(getSessionUserId(), docId, currentStatus);

    // The status goes back to task 3 only when no revocation remains for the portfolio.
    if (!documentRevocationService.hasDocumentsInPortfolio(portfolio.getId()))
    {
      // reset status
      updatePortfolioStatus(portfolio, null, WorkflowTask.create(portfolio,
          3, "Undo temporary revocation"), requestContext, connection);
    }
  }

  /**
   * Checks that the revocation endpoint is allowed for the given portfolio.
   */
  private final void invokePortfolioRevocation(@NotNull WorkflPortfolio portfolio,
                                               RequestContext requestContext, Connection connection)
      throws RestException
  {
    requireRightForPair(portfolio.getId(), null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio");
  }


  /**
   * Inserts the given signature annotation options for the given portfolio.
   */
  private final void saveAnnotationOptions(@NotNull WfPfAnnotOptions wfpfAnnotationOptions,
                                           @NotNull Long portfolioId, Connection connection) throws SQLException,
      ServiceException, RestException
  {
    // The options object is checked before its annotation ID is read, so null fails with this
    // message and not a NullPointerException.
    Objects.requireNonNull(wfpfAnnotationOptions,
        "Given annotation options object must not be null.");

    Long sigAnnotId = wfpfAnnotationOptions.getSigAnnotationId();
    Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");

    requireRightForPair(portfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

    // Clear the ID before inserting
    try
    {
      // The caller's object loses its ID here, so each call saves it as a new entry.
      wfpfAnnotationOptions.setId((Long) null);

      DaoFactory.getDao(AnnotationOptionsDao.class).update(wfpfAnnotationOptions, null,
          portfolioId, null, connection);
    }
    catch (DatabaseException exception)
    {
      throw serverErrorWithCause("Cannot insert annotation options for portfolio ID '" + portfolioId + "' and " +
          "signature annotation ID '" + sigAnnotId + "'.", exception);
    }
  }

  /**
   * Update the {@link WfPfAnnotOptions} for the given signature annotation ID and workflow portfolio.
   *
   * @return An empty map of variables.
   */
  private final Map<String, Object> updateSignatureAnnotationOptions(@NotNull Long portfolioId, @Nullable Long stepId,
                                                                     @NotNull Long sigAnnotId, RequestContext requestContext, Connection connection)
      throws SQLException, ServiceException, RestException
  {
    // Check input
    Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");

    requireRightForPair(portfolioId, stepId,
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

    SigAnnotation sigAnnot = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationByOrgAndId(sigAnnotId,
        getOrgId());

    // If sigAnnot is null or possible = false, then no options shall be saved.
    if (sigAnnot == null || Boolean.FALSE.equals(sigAnnot.getOptionsChangeable()))
    {
      throw new ServiceException("Cannot set annotation options for signature annotation ID '" + sigAnnotId + "': " +
          "not allowed.");
    }

    // Without a showname parameter nothing is saved, and the other parameters are ignored.
    if (getRequestParam("showname") == null)
    {
      Logger.info("Given portfolio-wide annotation settings are null.");
      Logger.info("No update will be performed.");
      return new HashMap();
    }

    // Boolean.parseBoolean gives false for anything but "true" in any case, including a missing
    // value. A request with only showname=true therefore saves showDate and showReason as false.
    boolean showName = Boolean.parseBoolean(getRequestParam("showname"));
    boolean showDate = Boolean.parseBoolean(getRequestParam("showdate"));
    boolean showReason = Boolean.parseBoolean(getRequestParam("showreason"));
    String reason = getRequestParam("reason");

    WfPfAnnotOptions annotationOptions = new WfPfAnnotOptions();
    annotationOptions.setSigAnnotationId(sigAnnotId);
    annotationOptions.setShowName(showName);
    annotationOptions.setShowDate(showDate);
    annotationOptions.setShowReason(showReason);
    annotationOptions.setReason(reason);

    try
    {
      // The step ID is used only in the endpoint check. Options are saved per portfolio.
      DaoFactory.getDao(AnnotationOptionsDao.class).update(annotationOptions, null, portfolioId, null, connection);
    }
    catch (DatabaseException exception)
    {
      throw serverErrorWithCause("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature " +
          "annotation ID '" + sigAnnotId + "'.", exception);
    }

    return new HashMap();
  }

  /**
   * Get signature annotation details the user can choose for workflow operation created with the given annotation.
   * <p>
   * If no annotation details are known for the workflow, the ones for the standard signature annotation with the given ID are used.
   *
   * @param pWorkflowId      The workflow ID for the annotation.
   * @param pStepId          The optional workflow step ID for the annotation.
   * @param pSigAnnotationId The ID of the annotation as fall-back.
   * @param pConn            The connection to use.
   * @return The map of details for a signature annotation.
   * @throws SQLException     On error.
   * @throws ServiceException On error.
   * @throws RestException    On error.
   */
  private final Map<String, Object> getAnnotationOptions(@NotNull final Long pWorkflowId, @Nullable final Long pStepId,
      @NotNull final Long pSigAnnotationId, final Connection pConn) throws SQLException, ServiceException, RestException {

    Objects.requireNonNull(pWorkflowId, "Portfolio ID must not be null.");
    Objects.requireNonNull(pSigAnnotationId, "Signature Annotation ID must not be null.");

    requireRightsForPair(pWorkflowId, pStepId,
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");

    // 1. Try with portfolio ID.
    final AnnotationOptionsDao annotationOptionsDao = DaoFactory.getDao(AnnotationOptionsDao.class);

    final List<WfPfAnnotOptions> annotOptions = annotationOptionsDao.findAnnotationOptions(pWorkflowId, (Long) null, (Long) null, pConn);

    if (annotOptions.isEmpty()) {

      // 2. Try with workflow ID.
      final WorkflPortfolio portfolio = getPortfolio(pWorkflowId);

      if (portfolio.getWorkflowTemplateId() != null) {

        final List<WfPfAnnotOptions> templateOptions = DaoFactory.getDao(AnnotationOptionsDao.class)
            .findAnnotationOptions(null, portfolio.getWorkflowTemplateId(), null, pConn);
        final WfPfAnnotOptions annotationOptions = templateOptions.isEmpty() ? null : templateOptions.get(0);

        if (annotationOptions != null) {
          // The list returned by findOptions must be mutable for this add. The template option is
          // also stored for the portfolio, so the next call already finds it in step 1.
          annotOptions.add(annotationOptions);
          saveAnnotationOptions(annotationOptions, pWorkflowId, pConn);
        }

      }

    }

    if (!annotOptions.isEmpty()) {
      // found options: filter for the current signature annotation.
      final var filtered = annotOptions.stream().filter(options -> options.getSigAnnotationId().equals(pSigAnnotationId))
          .collect(Collectors.toList());

      // Zero matches and duplicate matches are both rejected with 404. Once any options exist for
      // the portfolio, the standard annotation in step 3 is never consulted, even if none of them
      // carries the requested annotation ID.
      if (filtered.size() != 1) {
        throw new RestException("Expected to find one entry of annotation options for portfolio ID '" + pWorkflowId + "' and sigannot ID '"
            + pSigAnnotationId + "', but found " + filtered.size() + ".", 404);
      }

      // success: map and return options.
      final Map<String, Object> map = new HashMap<>();
      // The keys match those of the standard annotation below, so callers get the same shape from
      // either source.
      map.put("showname", filtered.get(0).getShowName());
      map.put("showdate", filtered.get(0).getShowDate());
      map.put("showreason", filtered.get(0).getShowReason());
      map.put("reason", filtered.get(0).getReason());

      return map;

    }

    // 3. Try with standard annotation.
    final var proxyService = ServiceLocator.getInstance().getService(SigAnnotationManager.class);
    // The standard annotation is looked up within the current organisation.
    final SigAnnotation sigAnnotation = proxyService.getAnnotationByOrgAndId(pSigAnnotationId, getOrgId());

    if (sigAnnotation == null) {
      throw new RestException("Cannot find signature annotation with ID '" + pSigAnnotationId + "'.", 404);
    }

    // success: map and return annotation details.
    final Map<String, Object> map = new HashMap<>();
    map.put("showname", sigAnnotation.getShowName());
    map.put("showdate", sigAnnotation.getShowDate());
    map.put("showreason", sigAnnotation.getShowReason());
    map.put("reason", sigAnnotation.getReason());

    return map;

  }

  /**
   * Get details of a portfolio.
   * <p>
   * Access to the current workflow step is checked if the current user must be checked (according to portfolio access and
   * rights). Depending on the rights, download details are returned.
   *
   * @param pWorkflowId The ID of the portfolio.
   * @param pStepId     The optional workflow step ID.
   * @param pCtx        The context to use.
   * @param pConn       The connection to use.
   * @return the portfolio details.
   * @throws SQLException     On error.
   * @throws RestException    On error.
   * @throws ServiceException On error.
   */
  protected final Map<String, Object> getPortfolioDetails(final Long pWorkflowId, final Long pStepId, final RequestContext pCtx,
      final Connection pConn) throws SQLException, RestException, ServiceException {

    requireRightForPair(pWorkflowId, pStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    final WorkflPortfolio portfolio = getPortfolio(pWorkflowId);
    final Long userId = getSessionUserId();

    final boolean hasAdminRight = canEditPortfolio(portfolio) || canViewPortfolio(portfolio);
    final boolean checkWFAccess = !PortfolioMapper.isOpenAccess(portfolio);
    final WorkflPfStep step = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).findStepByIds(portfolio, pStepId, userId);

    // Step authentication is enforced only for portfolios without open access, for users without
    // edit, view or privileged rights, and only when a current step is found.
    if (checkWFAccess && !hasAdminRight && !ServerSession.isAdministrative(serverSession.getSessionType()) && step != null) {
      Logger.debug("Check workflow step access for portfolio with ID '" + portfolio.getId()
          + "' and current process workflow step with ID '" + (step.getId()) + "'.");

      // The checks run in a fixed order: OTP, then password, then eID. OTP and eID both answer
      // 485, so a client can only tell those two apart by the message.
      if (getCatService().isOtpRequired(portfolio, step)) {
        throw new RestException("User must authenticate with an OTP first.", 485);
      }

      if (getCatService().isPasswordRequired(portfolio, step)) {
        throw new RestException("User must authenticate with a password first.", 486);
      }

      if (getCatService().isEidRequired(portfolio, step)) {
        throw new RestException("User must authenticate with an eID first.", 485);
      }
    }

    final boolean canDownloadPF = hasAnyRight(new String[] { "Download" });
    final boolean canDownLoadHTML = hasAnyRight(new String[] { "DownloadProtocol" });

    final boolean canShowStepDataDetails = hasAnyRight("download-signers-all", "download-signers-open", "download-signers-finished");

    final boolean requiresFullDownloadDetails = isDownloadOperation() || hasAnyRight("download-portfolio-extsig",
        "download-portfolio-before-revision", "download-portfolio-for-secsigner-webrun", "download-extsigned-docs") || canDownloadPF
        || canDownLoadHTML;

    // Full download details take precedence over the signer CSV when the user holds rights for
    // both.
    if (requiresFullDownloadDetails) {
      return getPortfolioDownloadDetails(portfolio, pStepId, pCtx, pConn, Boolean.TRUE);
    }
    else if (canShowStepDataDetails) {
      return getSignerDownloadDetails(portfolio, pCtx, pConn);
    }

    // Without any download or signer right, only the plain portfolio details are returned.
    return ServiceLocator.getInstance().getService(PortfolioService.class).findStepDetails(pWorkflowId, pStepId);
  }

  final Map<String, Object> getSignerDownloadDetails(final WorkflPortfolio portfolio, final RequestContext pCtx, final Connection pConn)
      throws SQLException, ServiceException, RestException {

    // The base map is copied into a LinkedHashMap so extra entries can be added while the original
    // key order is kept.
    final Map<String, Object> returnedData = new LinkedHashMap<>(BaseDao.toMap((BusinessObject) portfolio));
    final Long pfId = portfolio.getId();

    if (pfId == null) {
      throw new RestException("The portfolioID is null. Please provide a valid portfolioID", 400);
    }

    // Without any signer download right, the returned map holds only the base portfolio fields and
    // no download-signer entry.
    if (hasAnyRight("download-signers-all", "download-signers-open", "download-signers-finished")) {

      final List<WflPfStepSigner> stepSigners = getStepSigners(pCtx, pConn, pfId);

      returnedData.put("download-signer", exportSignersCsv(portfolio, stepSigners));

    }

    return returnedData;
  }

  private final List<WflPfStepSigner> getStepSigners(final RequestContext pCtx, final Connection pConn, final Long pfId)
      throws ServiceException, SQLException, RestException {

    final List<WflPfStepSigner> stepSigners = findStepSigners(pCtx, pConn, pfId);

    if (CollectionUtils.isEmpty((Collection<?>) stepSigners)) {
      throw new RestException("No Step Signers are assigned to the portfolio", 500);
    }

    // The finished filter wins over the open filter when both rights are held. With only
    // download-signers-all, the unfiltered list is returned. The full list is still loaded first
    // so that a portfolio without signers fails with 500 before any filter runs.
    if (hasDataRight("download-signers-finished")) {
      return getFinishedStepSigners(pfId);

    }
    else if (hasDataRight("download-signers-open")) {
      return getOpenStepSigners(pfId);
    }
    return stepSigners;
  }

  protected List<WflPfStepSigner> getOpenStepSigners(final Long pfId) throws SQLException, ServiceException, RestException {
    return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).getStepSigners(pfId);
  }

  protected List<WflPfStepSigner> getFinishedStepSigners(final Long pfId) throws SQLException, ServiceException, RestException {
    return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).getProcessedStepSigners(pfId);
  }

  @NotNull
  private static HttpContent exportSignersCsv(final WorkflPortfolio portfolio, final List<WflPfStepSigner> stepSigners)
      throws RestException {

    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {

      writer.write("SecSignId,Firstname,Lastname,E-Mail\n");
      for (final WflPfStepSigner signer : stepSigners) {
        // External signers get an empty SecSignId column. All values are written without quoting,
        // and the writer uses the platform default charset.
        final String secSignId = SignerType2.isExternalSigner(signer) ? "" : signer.getSecSignId();
        writer.write(secSignId + ',' + signer.getFirstName() + ',' + signer.getLastName() + ',' + signer.getEmailAddress() + '\n');
      }

      writer.flush();

    }
    catch (final IOException e) {
      throw new RestException("Cannot create CSV content from workflow portfolio step signer.", e);
    }

    final byte[] data = outputStream.toByteArray();

    // The file name is the portfolio name plus a fixed suffix. For example, "Contracts" becomes
    // "Contracts - Exported Users.csv".
    return new HttpContent(data, portfolio.getName() + " - Exported Users.csv");
  }

  final List<WflPfStepSigner> findStepSigners(final RequestContext pCtx, final Connection pConn, final Long pfId)
      throws ServiceException, SQLException {
    final WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setPortfolioId(pfId);
    return DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(pattern, pConn);
  }

  private final Long toFlagId(final String deleteFlag) {
    // Matching ignores case. A deleteFlag equal to URL segment 0 (".../Finish/42") maps to the ID in
    // segment 1; any other value, including null, maps to the ID in segment 0 (".../42/Finish").
    if (getParamAt(0).equalsIgnoreCase(deleteFlag)) {
      return getLongParam(1);
    }

    return getLongParam(0);
  }

  /** The total size of the documents for log messages, e.g. "2048 bytes". */
  private static String formatDocumentsSize(List<? extends SignDocument> documents) {
    long total = 0L;
    for (SignDocument document : documents) {
      total += document.getDocumentSize() == null ? 0L : document.getDocumentSize();
    }
    return total + " bytes";
  }

  /**
   * Deletes the given portfolios and stores a history entry.
   *
   * @param pWorkFlowIds    List of portfolios that shall be deleted.
   * @param pWriteToHistory Flag, indicating whether the deletion shall be logged into the workflow history
   * @param pRequestContext The context to use for the updated portfolios (for history entries).
   * @param pConn           The connection to use.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   * @throws RestException    On error.
   */
  private final void deletePortfolios(final Long[] pWorkFlowIds, final boolean pWriteToHistory, final RequestContext pRequestContext,
      final Connection pConn) throws ServiceException, SQLException, RestException {

    if (pWorkFlowIds == null) {
      throw new RestException("Could not delete portfolios. Given ids are null.", 400);
    }

    final WorkflowHistoryMapper workflowHistoryDao = new WorkflowHistoryMapper(pRequestContext, getRequestContext());
    final PortfolioMapper portfolioDao = new PortfolioMapper(pRequestContext, getRequestContext());

    for (final Long workflowId : pWorkFlowIds) {
      // Rights are checked per portfolio inside the loop, so a failure stops processing after the
      // earlier IDs have been handled. An empty array does nothing.
      requireRightForPair(workflowId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
      final WorkflPortfolio portfolio = getPortfolio(workflowId);

      // A portfolio that is not yet in a terminal status receives action 8 before anything else
      // happens to it.
      if (!WorkflPfStatusDao.isTerminated(portfolio.getStatus())) {
        deletePortfolio(portfolio, null, WorkflowTask.create(portfolio, 8), pRequestContext, pConn);
      }

      if (pWriteToHistory) {
        // create workflow history entry
        workflowHistoryDao.createHistoryEntry(portfolio, 41, pConn);
        portfolioDao.deletePortfolio(portfolio.getId(), pConn);
      }
    }
  }

  /**
   * Deletes a pending workflow step.
   * <p>
   * Processed workflow steps and the only pending workflow step of a pending portfolio cannot be deleted.
   *
   * @param pWorkFlowId The ID of the workflow.
   * @param pStepId     The ID of the pending workflow step to delete.
   * @param pCtx        The context to use to update documents and metadata (history).
   * @param pConn       The connection (transaction) to use to perform the update.
   * @throws ServiceException On error deleting the workflow step.
   * @throws SQLException     On database error.
   * @throws RestException    With status code 403 if the workflow step cannot be deleted.
   */
  private final void deleteWorkflowStepPortfolio(final Long pWorkFlowId, final Long pStepId, final RequestContext pCtx,
      final Connection pConn) throws ServiceException, SQLException, RestException {
    requireRightForPair(pWorkFlowId, pStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio");
    final WorkflPortfolio portfolio = getPortfolio(pWorkFlowId);

    final WorkflPfStep step = getPfStep(pStepId);

    // Processed steps are never deletable, regardless of the portfolio state.
    if (ObjectUtils.isTrue(step.isProcessed())) {
      throw new RestException("Cannot delete workflow steps that have been processed", 403);
    }

    final WorkflPfStepMapper stepDao = new WorkflPfStepMapper(pCtx, getRequestContext());

    // Check if there is only one active step.
    final boolean isOnlyProcessedStep = portfolio.getCurrentStepId().equals(step.getId());
    final boolean hasOnlyOneOpenStep = stepDao.isOnlyOpenStep(step, pConn);
    // The combined condition rejects deleting the step only when the portfolio is pending, the
    // step is its current step, and no other step is still open.
    if (ObjectUtils.isTrue(portfolio.isInProgress()) && isOnlyProcessedStep && hasOnlyOneOpenStep) {
      throw new RestException("Cannot delete the only pending workflow step", 403);
    }

    final WflPfStepSigner stepSigner = findStepSigner(portfolio, step, true, pCtx, pConn);

    // The same step is set as both original and current step, with its active signer, so
    // updateSteps and the processing below see one consistent pair.
    final StepSignerPair objsToReUse = new StepSignerPair();
    objsToReUse.setPortfolio(portfolio);
    objsToReUse.setOriginalStep(step);
    objsToReUse.setSigner(stepSigner);
    objsToReUse.setStep(step);

    moveToNextWorkflowSteps(ProcessedPortfolio.createList(portfolio, step, result), objsToReUse, null, pCtx, pConn);
    final WorkflowTask task = WorkflowTask.create(portfolio, 22);

    // This is the same pending-and-current condition as above. It is evaluated after updateSteps,
    // and it decides whether the step is processed now or handed over as a scheduled task.
    final boolean closeWorkflow = ObjectUtils.isTrue(portfolio.isInProgress()) && portfolio.getCurrentStepId().equals(step.getId());

    if (closeWorkflow) {
      ServiceLocator.getInstance().getService(WorkflowService.class).processStep(portfolio, step, objsToReUse);
    }
    else {
      createStepHistory(portfolio, step, objsToReUse, task, null);
    }

    // The row is deleted last, after processing or scheduling has received the step. Database
    // errors are wrapped with the step ID.
    try {
      stepDao.deleteByStepId(pStepId, pConn);
    }
    catch (SQLException exception) {
      throw new ServiceException("Error while deleting WorkflPfStep for workflowStepId " + pStepId + " Reason: " + exception.getLocalizedMessage(),
          exception);
    }
  }

  /**
   * Gets the workflow verification results information for a portfolio.
   * <p>
   * If a workflow step is given and the current user is no signer of it, or the workflow configuration switches the
   * information off, only portfolio information is returned. Otherwise the result comprises:
   * <ul>
   *   <li><code>oldstatus</code>: The previous status information, if no workflow step is given.</li>
   *   <li><code>steps</code>: Map of processed workflow steps by ID, each with <code>uploaddocuments</code>,
   *   <code>portfoliostatus</code>, <code>portfoliostatusmsg</code> and <code>signeddocuments</code>.</li>
   *   <li><code>invalidationDetails</code>, <code>refuseDetails</code>, <code>revokeDetails</code> and
   *   <code>isUserAllowedToRevokeDocument</code>.</li>
   * </ul>
   *
   * @param pWorkFlowId The ID of the workflow to get verification results for.
   * @param pStepId     The workflow step ID to check access and provide document IDs on; supply {@code null} to get
   *                    verification details for the workflow.
   * @param pCallInfo   The call context.
   * @param pConn       The connection to use.
   * @return The map of verification results.
   * @throws SQLException     On error getting workflow information.
   * @throws RestException    With status code 403 if the session is for external signature, 401 if no user is logged in.
   * @throws ServiceException On error getting the verification information.
   */
  private final Map<String, Object> getPortfolioVerificationResults(final Long pWorkFlowId, final Long pStepId,
      final RequestContext pCallInfo, final Connection pConn) throws SQLException, RestException, ServiceException {

    // External signature sessions are rejected with 403 before the login check, so they never
    // reach the 401 path.
    if (serverSession instanceof ExternalSignatureSession) {
      throw new RestException("Cannot get portfolio process results for external signer.", 403);
    }

    final Long sessionUserId = getSessionUserId();

    if (sessionUserId == null) {
      throw new RestException("Cannot get portfolio verification details. A user must be logged in.", 401);
    }

    requireRightForPair(pWorkFlowId, pStepId,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults");

    final WorkflPortfolio portfolio = getPortfolio(pWorkFlowId);

    // Viewer and manager IDs are set before toMap, so the returned map reflects the current user's
    // role on the portfolio.
    if (canViewPortfolio(portfolio)) {
      portfolio.setObservedBy(sessionUserId);
    }

    if (canManagePortfolio(portfolio)) {
      portfolio.setManagedBy(sessionUserId);
    }

    final PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
    final Map<String, Object> portfolioMap = new LinkedHashMap<>(BaseDao.toMap(portfolio));
    portfolioService.applyPortfolioChanges(portfolio, portfolioMap);

    // Progress details are added only while the portfolio is not completed.
    if (ObjectUtils.isFalse(portfolio.isFinished())) {
      portfolioMap.put("pendingsigners", portfolioService.countPendingSigners(portfolio.getId()));
      portfolioMap.put("completedsigners", portfolioService.countCompletedSigners(portfolio.getId()));
    }

    final WorkflowConf config = loadWorkflowConf(getOrgId(), pCallInfo, pConn);

    final Set<Long> invalidDocuments;
    if (pStepId != null) {
      // Get details for a single step.

      final WorkflPfStep step = getPfStep(pStepId);

      // A user who is not a signer of the given step gets only the portfolio map, without steps or
      // invalidation, refusal and revoke details.
      final WflPfStepSigner currentUserStepSigner = getStepSigner(portfolio, step, sessionUserId);

      if (currentUserStepSigner == null) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The user is not a signer of the workflow step with ID '" + pStepId + "' in workflow template with ID '"
            + portfolio.getWorkflowTemplateId() + "'.");
        return portfolioMap;
      }

      // If all three result kinds are switched off, a step participant sees only the portfolio
      // map.
      if (ObjectUtils.isFalse(config.getShowVerificationResults()) && ObjectUtils.isFalse(config.getShowAuditResults())
          && ObjectUtils.isFalse(config.getShowValidationResults())) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The information is switched off in the workflow config for a workflow participant.");
        return portfolioMap;
      }

      final WorkflowActionDao workflowActionDao = DaoFactory.getDao(WorkflowActionDao.class);
      final Long wfActionTypeId = workflowActionDao.findActionTypeId(step.getActionTypeId(), pConn);

      // When audit and validation results are both off, only action types 1 and 19 still get step
      // details. Every other action type returns the plain portfolio map.
      if (ObjectUtils.isFalse(config.getShowAuditResults()) && ObjectUtils.isFalse(config.getShowValidationResults())
          && wfActionTypeId.intValue() != 1 && wfActionTypeId.intValue() != 19) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The workflow action type is null in the workflow step with ID '" + pStepId + "' in workflow with ID '"
            + portfolio.getWorkflowTemplateId() + "'.");
        return portfolioMap;
      }

      // These are the document IDs returned for this signer. They restrict the signed documents
      // listed for each step below.
      invalidDocuments = DocAccessUtil.getSignerDocumentIds(portfolio, currentUserStepSigner, pCallInfo, pConn);

    }
    else {
      // Get details for the complete workflow.
      portfolioMap.put("oldstatus", DaoFactory.getDao(WorkflowHistoryMapper.class).findStatusIds(portfolio.getId(), pConn));

      // Null marks the workflow-wide mode. In that mode every signed document of a step is listed.
      invalidDocuments = null;
    }

    // output information for each step
    final List<WorkflPfStep> signerSteps = DaoFactory.getDao(WorkflPfStepMapper.class).findProcessedSteps(portfolio.getId(), pConn);

    final Map<String, Object> pfStatusMap = new LinkedHashMap<>();
    // The steps map is attached before it is filled, so it is always present and stays empty when
    // no step has been processed.
    portfolioMap.put("steps", pfStatusMap);

    if (!signerSteps.isEmpty()) {

      for (final WorkflPfStep step : signerSteps) {
        Logger.debug("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '"
            + step.getId() + "' for workflow with ID '" + step.getWorkflowStepId() + "'.");

        final Map<String, Object> pfStepMap = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getStepSummary(step, portfolio);

        // 1. List the documents to upload.
        final List<WorkflPfUpldDoc> uploadedDocuments = DaoFactory.getDao(PortfolioUploadService.class)
            .findByStep(portfolio.getId(), step.getId(), pConn);

        if (CollectionUtils.isNotEmpty((Collection<?>) uploadedDocuments)) {
          final List<Map<String, Object>> uploadedDocumentsList = new ArrayList<>(uploadedDocuments.size());

          for (final WorkflPfUpldDoc document : uploadedDocuments) {
            final Map<String, Object> hmDocument = new HashMap<>();
            hmDocument.put("name", document.getName());
            hmDocument.put("required", document.getComplete());
            uploadedDocumentsList.add(hmDocument);
          }

          pfStepMap.put("uploaddocuments", uploadedDocumentsList);
        }

        // Identify documents signed in this step.
        final List<WorkflDocHistory> signedDocuments = DaoFactory.getDao(WorkflowHistoryMapper.class)
            .getDocHistories(portfolio, step, new int[]{WorkflPfStatusDao.STEP_SIGNED}, pConn);

        if (CollectionUtils.isNotEmpty((Collection<?>) signedDocuments)) {
          // The portfolio status of a step is taken from the history entry of the first signed
          // document only.
          final WorkflowHistory history = DaoFactory.getDao(WorkflowHistoryMapper.class)
              .findById(signedDocuments.get(0).getWorkflowHistoryId(), pConn);

          if (history != null) {
            pfStepMap.put("portfoliostatus", history.getStatusId());
            pfStepMap.put("portfoliostatusmsg", history.getStatusName());
          }
          // Filter for processed files of the current user with appropriate access.
          final List<WorkflDocHistory> userFiles;
          if (pStepId != null) {
            if (invalidDocuments == null) {
              userFiles = Collections.emptyList();
            }
            else {
              userFiles = signedDocuments.stream().filter(wflDocHistory -> invalidDocuments.contains(wflDocHistory.getDocumentId()))
                  .collect(Collectors.toList());

            }
          }
          else {
            // No workflow step given: all processed files of the workflow.
            userFiles = signedDocuments;
          }

          final List<Map<String, Object>> signedDocumentsList;
          if (userFiles.isEmpty()) {
            signedDocumentsList = Collections.emptyList();
          }
          else if (userFiles.size() == 1) {
            // A single entry is used as it is, with no reversal or deduplication.
            signedDocumentsList = Collections.singletonList(BaseDao.toMap((BusinessObject) userFiles.get(0)));
          }
          else {
            // One entry per document.
            signedDocumentsList = CollectionUtils.reversed(userFiles).stream()
                .filter(ObjectUtils.distinctByKey(WorkflDocHistory::getDocumentId)).map(RestRequest::toBaseMap)
                .collect(Collectors.toList());
          }

          // limit documents to the documents in the current revision
          if (portfolio.getRevision() != null) {
            final List<Long> versionDocumentIds = findStepDocumentIds(step.getId(), pConn);

            // Matching requires toBaseMap to store the document ID under the key documentid with
            // the same type as the version IDs. Otherwise contains never matches and the entry is
            // dropped.
            final List<Map<String, Object>> filtered = signedDocumentsList.stream()
                .filter(m -> versionDocumentIds.contains(m.get("documentid"))).collect(Collectors.toList());

            pfStepMap.put("signeddocuments", filtered);
          }
          else {
            pfStepMap.put("signeddocuments", signedDocumentsList);
          }

        }
        else {
          // A null value, rather than an empty list, means no document was signed in this step. An
          // empty list means documents were signed but none are visible to this signer.
          pfStepMap.put("signeddocuments", null);
        }

        // write back the result for each step
        pfStatusMap.put(String.valueOf(step.getId()), pfStepMap);
      }

    }

    // Return invalidation information.
    // Invalidation, refusal and revoke details are added in both the step and the workflow-wide
    // mode.
    portfolioMap.put("invalidationDetails", getHistoryDetails(portfolio, CANCEL_STATUS_IDS, pConn));

    // Return refusal information.
    portfolioMap.put("refuseDetails", getHistoryDetails(portfolio, new int[] { WorkflPfStatusDao.REFUSED }, pConn));
    // Return revoke information.
    portfolioMap.put("revokeDetails", getHistoryDetails(portfolio, REVOKE_STATUS_IDS, pConn));

    // Add whether the user may revoke documents.
    final Boolean isUserAllowedToRevocation = isUserAllowedToRevoke(config, portfolio, pCallInfo, pConn);
    portfolioMap.put("isUserAllowedToRevokeDocument", isUserAllowedToRevocation);

    return portfolioMap;
  }

  /**
   * Create and start a remote signature process for the documents of a workflow step.
   *
   * @param pPortfolio  The portfolio to process.
   * @param pStep       The workflow step to process.
   * @param pDocCount   The value passed on to the signature documents and the licence check.
   * @param pIsExternal Flag passed on to the signature documents.
   * @param pConfigMap  The map of configuration for the signature.
   * @param pCtx        The context to use.
   * @param pConn       The connection to use.
   * @return The map with the details of the remote signature process and the attribute "workflowstepid".
   * @throws RestException    On error.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   */
  protected Map<String, Object> createStepSignatureProcess(final WorkflPortfolio pPortfolio, final WorkflPfStep pStep, final int pDocCount,
      final boolean pIsExternal, final Map<String, Object> pConfigMap, final RequestContext pCtx, final Connection pConn)
      throws ServiceException, RestException, SQLException {

    final List<SignatureDocument> documents = createRemoteSignatureDocuments(pPortfolio, pStep, null, pIsExternal, pDocCount, pConfigMap,
        pCtx, pConn);
    final Map<String, Object> processDetails = startRemoteSignatureProcess(documents, pConfigMap, pCtx, pConn);

    // The step ID is added to the process details under workflowstepid, so the caller can tie the
    // process to its step.
    processDetails.put("workflowstepid", BaseDao.idOf(pStep));
    return processDetails;
  }

  /**
   * The active remote signature provider of the organisation that the configuration names
   * ("remotesigprovid"), or null when it names none.
   */
  private RemoteSigProv findRemoteSigProvider(final Map<String, Object> pConfigMap, final RequestContext pCtx,
      final Connection pConn) throws SQLException, ServiceException, RestException {
    final Long providerId = MapUtils.getLong(pConfigMap, new String[] { "remotesigprovid" });
    if (providerId == null) {
      return null;
    }
    return ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getActiveProvider(providerId, true, getOrgId());
  }

  /**
   * Creates a new remote signature process for the given documents and checks that the process exists.
   *
   * @param docsToBeSigned The documents to be signed remotely.
   * @param pConfigMap     The map of configuration for the signature.
   * @param pCtx           The context to use.
   * @param pConn          The DB connection to use for reading and storing document information.
   * @return The map of remote signature information including process ID.
   * @throws RestException    On error.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   */
  protected Map<String, Object> startRemoteSignatureProcess(final List<SignatureDocument> docsToBeSigned,
      final Map<String, Object> pConfigMap, final RequestContext pCtx, final Connection pConn)
      throws ServiceException, RestException, SQLException {

    final Long orgId = getOrgId();
    final boolean isExternalSignature = serverSession instanceof ExternalSignatureSession;
    final IdProfile profile = getCurrentUserProfile(pCtx, pConn);

    try {
      final RemoteSigProv provider = findRemoteSigProvider(pConfigMap, pCtx, pConn);

      if (provider == null) {
        throw new RestException("Could not find a remote signature provider.", 404);
      }

      RemSigProvAccnt remSigningAccount = null;
      // An account ID from the configuration is looked up only within the current organisation. If
      // it is missing or not found, the signer's first account is used: the external user's in an
      // external session, else the session user's at the provider's type.
      final Long remsigaccountid = MapUtils.getLong(pConfigMap, new String[] { "remsigaccountid" });

      if (remsigaccountid != null) {
        remSigningAccount = DaoFactory.getDao(RemSigProvAccntDao.class).findById(remsigaccountid, orgId, pConn);
      }

      if (remSigningAccount == null) {
        final RemSigProvAccntDao accountDao = DaoFactory.getDao(RemSigProvAccntDao.class);
        final List<RemSigProvAccnt> accounts = isExternalSignature
            ? accountDao.findByExternalUserId(((ExternalSignatureSession) serverSession).getExternalUserId(), orgId, pConn)
            : accountDao.findAccountsByUserId(getSessionUserId(), provider.getRemSigProvTypeId(), orgId, pConn);
        remSigningAccount = accounts.isEmpty() ? null : accounts.get(0);
      }

      final WorkflowConf config = loadWorkflowConf(getOrgId(), pCtx, pConn);

      // PDF download of the remote signature is offered only to external sessions, and only when
      // the workflow configuration allows it.
      final boolean canDownloadRemoteSigAsPdf = isExternalSignature && ObjectUtils.isTrue(config.getAllowExternalPdfDownload());

      // 1. First create a remote signature process for documents.
      final Map<String, Object> processDetails = createRemoteSignatureProcess(pCtx, pConn, provider.getId(), remSigningAccount,
          canDownloadRemoteSigAsPdf, pConfigMap, docsToBeSigned, profile);

      // 2. Check that the process exists.
      final String processID = MapUtils.getString(processDetails, new String[] { "sigprocessid" });
      // The created process is looked up again, so a process ID that cannot be resolved fails with
      // not-found instead of being returned.
      final var remoteProcess = SignatureProcessBase.findSignatureProcess(serverSession, processID, false);

      if (remoteProcess == null) {
        throw itemNotFound("Remote signature process", (Object) processID);
      }

      return processDetails;

    }
    catch (final ConnectorException saex) {
      throw new RestException(saex.getMessage(), 400, saex);

    }
    catch (ParseException | IOException e) {
      // External signers get a generic message, without the exception text. Other users see the
      // underlying cause.
      if (serverSession instanceof ExternalSignatureSession) {
        throw new RestException("Could not create remote signature process", 400, e);
      }
      throw new RestException("Could not create remote signature process: " + e.getMessage(), 400, e);
    }

  }

  /**
   * Return the identity profile of the current user under consideration of an external session.
   *
   * @param pRequestContext The request context for create log entries.
   * @param pConn           Connection to get identity profile from.
   * @return The identity profile
   * @throws ServiceException If an error occurs while interacting with the database.
   * @throws RestException    If no profile was found for the current user.
   */
  @NotNull
  protected IdProfile getCurrentUserProfile(final RequestContext pRequestContext, final Connection pConn)
      throws ServiceException, RestException {
    final Long orgId = getOrgId();
    final String orgName;
    try {
      orgName = pRequestContext.getOrgName(orgId, pConn);
    }
    catch (SQLException e) {
      throw new ServiceException("Cannot read the name of org " + orgId + ": " + e.getMessage(), e);
    }

    // External sessions use the profile ID held in the session. Logged-in users are resolved
    // through their user ID.
    if (serverSession instanceof ExternalSignatureSession) {
      final ExternalSignatureSession session = (ExternalSignatureSession) serverSession;
      Logger.info("Create remote signature process on documents for external signature creation by user with email address '"
          + session.getSignerEmail() + "' in org " + orgName + " (" + orgId + ")");

      // 1. find profile
      return getIdProfileForEmail(session.getSignerEmail(), false, pRequestContext, pConn);
    }
    else {
      // 1. find principal and profile
      final Long userId = getSessionUserId();
      Logger.info("Create remote signature process on documents for user with userIdId '" + userId + "' in org "
          + orgName + " (" + orgId + ")");

      return loadIdProfile(serverSession.getUserName(), true, pRequestContext, pConn);
    }
  }

  /**
   * Creates the list of remote signature documents for the given workflow step of a {@link WorkflPortfolio} and checks the
   * licence.
   *
   * @param pPortfolio       The portfolio to get documents to create remote signatures on.
   * @param pWorkflowStep    The workflow step to process.
   * @param pCollection      The collection the portfolio is signed in, or null.
   * @param pShowStatusPage  The flag set on the signature documents; it is reset if form fields are not enabled.
   * @param pDocCount        The value set on the signature documents and passed to the licence check.
   * @param pConfigMap       The map of configuration for the signature.
   * @param pCtx             The context to use.
   * @param pConn            The connection to use
   * @return The signature documents.
   * @throws ServiceException On error.
   * @throws RestException    On error.
   * @throws SQLException     On error.
   */
  protected List<SignatureDocument> createRemoteSignatureDocuments(final WorkflPortfolio pPortfolio, final WorkflPfStep pWorkflowStep,
      final WorkflowCollection pCollection, boolean pShowStatusPage, final int pDocCount, final Map<String, Object> pConfigMap,
      final RequestContext pCtx, final Connection pConn) throws ServiceException, RestException, SQLException {

    final List documentList = new WorkflDocumentMapper(pCtx, getRequestContext()).findByPortfolioId(pPortfolio.getId(), true, pConn);

    // A portfolio without documents, or a step with nothing to sign, fails with 500 before any
    // licence is consumed.
    if (CollectionUtils.isEmpty((Collection<?>) documentList)) {
      throw new RestException(
          "Cannot create remote signature process. Portfolio with ID '" + pPortfolio.getId() + "' does not contain any documents.", 500);
    }

    // only the documents to be signed in this step are processed
    List<SignDocument> signedDocuments = DocAccessUtil.filterDocuments(documentList, pPortfolio, pWorkflowStep.getId(), true, true,
        pCtx, pConn);

    Logger.info("Create remote signatures for " + signedDocuments.size() + " documents and total size of "
        + formatDocumentsSize(signedDocuments) + ".");

    if (signedDocuments.isEmpty()) {
      throw new RestException("Could not process portfolio with ID '" + pPortfolio.getId() + "' in workflow step with ID '"
          + pWorkflowStep.getId() + "' as no document shall be signed.", 500);
    }

    // limit documents to the documents in the current revision
    if (pPortfolio.getRevision() != null && pWorkflowStep != null) {
      final List<Long> versionDocumentIds = findStepDocumentIds(pWorkflowStep.getId(), pConn);
      signedDocuments = signedDocuments.stream().filter(doc -> versionDocumentIds.contains(doc.getId())).collect(Collectors.toList());
    }

    // Documents already signed by this user with the same action type are rejected.
    verifyNotAlreadySigned(pPortfolio, pWorkflowStep, signedDocuments, pDocCount, pCtx, pConn);

    // One delivery info object is shared by all signature documents. Its count is the number of
    // documents left after the revision filter.
    final SmsDeliveryInfo startSignatureProcessInfo = new SmsDeliveryInfo();
    startSignatureProcessInfo.setPortfolio(pPortfolio);
    startSignatureProcessInfo.setStep(pWorkflowStep);
    startSignatureProcessInfo.setDocumentCount(signedDocuments.size());

    if (pCollection != null) {
      startSignatureProcessInfo.setCollectionId(pCollection.getId());
    }

    SignatureFileType fileType = SignatureFileType.AUTO;
    SignatureType signatureType = SignatureType.AUTO;

    // Signature type and file type are both derived from the same configuration value. Without the
    // key, both stay AUTO.
    if (MapUtils.isPresent(pConfigMap, "signaturetype")) {
      signatureType = SignatureType.parse(MapUtils.getString(pConfigMap, new String[] { "signaturetype" }));
      fileType = SignatureType.fileTypeOf(MapUtils.getString(pConfigMap, new String[] { "signaturetype" }));
    }

    final FormWorkflowService formService = ServiceLocator.getInstance().getService(FormWorkflowService.class);
    final List<SignatureDocument> processDocuments = new LinkedList<>();

    for (final SignDocument document : signedDocuments) {
      Logger.debug("Add document with ID '" + document.getDocumentId() + "' in portfolio with ID '" + pPortfolio.getId()
          + "' to be signed.");
      final byte[] bytes = document.getContent();

      final SignatureDocument sigDocument = new SignatureDocument(bytes, document.getFileName());

      // 3 If a revision is loaded then add it to the signature document
      if (pPortfolio.getRevision() != null) {
        addVersionInfo(pCtx, pConn, document, sigDocument);
      }

      sigDocument.setPortfolioId(pPortfolio.getId());
      sigDocument.setStepId(pWorkflowStep.getId());

      sigDocument.setDocCount(Integer.valueOf(pDocCount));
      sigDocument.setDocumentId(document.getDocumentId());
      sigDocument.setWorkflowDocId(document.getId());
      sigDocument.setSignatureType(signatureType);
      sigDocument.setFileType(fileType);
      sigDocument.setAnnotations(
          readAnnotationPositions(pPortfolio, pWorkflowStep, document.getDocumentId(), true, pConfigMap, pCtx, pConn)
              .toArray(new PDFAnnotationDataItem[0]));

      // 4. form information for document(s)
      PdfFormFieldItem[] formKeys = null;

      // When form fields are disabled, the show-status-page flag is cleared. Because the parameter
      // itself is reassigned, it stays false for this document and every later one in the loop.
      if (pCtx.getSettings().isFormsEnabled()) {
        // Form field values are read only for WorkflDocument instances. Other documents carry null
        // form values.
        if (document instanceof WorkflDocument) {
          try {
            formKeys = formService.getPdfFormFieldItems((WorkflDocument) document);

          }
          catch (ServiceException | SQLException | DaoException e) {
            throw new RestException("Error while getting document form field values Reason: " + e.getLocalizedMessage(), e);
          }
        }
      }
      else {
        pShowStatusPage = false;
      }

      sigDocument.setFormFieldValues(formKeys);
      sigDocument.setShowStatusPage(Boolean.valueOf(pShowStatusPage));

      sigDocument.setDeliveryInfo(startSignatureProcessInfo);
      processDocuments.add(sigDocument);
    }

    // Process the documents that are not signed in this step.
    final List<SignDocument> documentsToSign = signedDocuments;
    // Portfolio documents that are not signed in this step are reset. Matching relies on the
    // equality of the document objects.
    resetDocuments(pPortfolio, pCtx, pConn,
        (List) documentList.stream().filter(document -> !documentsToSign.contains(document)).collect(Collectors.toList()));

    try {
      Long userId = getSessionUserId();
      if (isGuest()) {
        userId = pPortfolio.getOwnerId();
      }
      // A guest user or an external session charges the licence to the portfolio owner instead of
      // the session user. Consumption happens only after all signature documents are built and the
      // unsigned documents are reset.
      LicenceManager.getInstance().consume(pDocCount, processDocuments.size(), userId, getOrgId(), pConn);
    }
    catch (final SignerActionException aui) {
      // Licence errors are turned into 400 responses. Signer action errors are translated from
      // their error code and argument.
      throw new RestException(getErrorMessage(aui.getErrorCode(), aui.getErrorDetail()), 400, aui);
    }
    catch (final LicenceExhaustedException auk) {
      throw new RestException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits",
          400, auk);
    }

    return processDocuments;
  }

    /**
     * The number of the given documents the session's user has already signed in the portfolio
     * with one of the action types, from the document histories of the user's history entries.
     */
    private long countPortfolioDocuments(WorkflPortfolio portfolio, WorkflPfStep step, List<? extends SignDocument> documents,
            int[] actionTypes, RequestContext requestContext, Connection connection) throws ServiceException, SQLException {
        List<WorkflowHistory> histories = DaoFactory.getDao(WorkflowHistoryMapper.class)
                .findByPortfolioAndUser(portfolio.getId(), getSessionUserId(), actionTypes, null, connection);
        if (histories.isEmpty()) {
            return 0L;
        }
        List<Long> historyIds = new ArrayList<>();
        for (WorkflowHistory history : histories) {
            historyIds.add(history.getId());
        }
        Set<Long> signedDocumentIds = new HashSet<>();
        for (WorkflDocHistory docHistory : DaoFactory.getDao(WorkflowDocHistoryDao.class).findByHistoryIds(historyIds, connection)) {
            signedDocumentIds.add(docHistory.getDocumentId());
        }
        long count = 0L;
        for (SignDocument document : documents) {
            if (signedDocumentIds.contains(document.getId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Verifies that none of the given documents has already been signed by the current user.
     *
     * @param portfolio               The portfolio.
     * @param step                    The portfolio workflow step.
     * @param documents               The documents to be checked.
     * @param actionType              The numeric action type of the workflow step.
     * @param requestContext          The request context.
     * @param connection              The database connection.
     * @throws ServiceException if an error occurs while accessing the service tier.
     * @throws SQLException     if a database error occurs.
     * @throws RestException    if a document is already signed by this user.
     */
    private final void verifyNotAlreadySigned(WorkflPortfolio portfolio, WorkflPfStep step, List<? extends SignDocument> documents, int actionType,
                                              RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        // Skip the check if it is not required for this action type
        if (!ServiceLocator.getInstance().getService(WorkflowConfigService.class).isSameSignerForbidden(this.getOrgId(), actionType)) {
            return;
        }

        // Check the signature info embedded in the PDF documents
        if (ObjectUtils.isTrue(portfolio.isPreset())) {
            Long userIdId = getSessionUserId();
            for (SignDocument document : documents) {
                byte[] data = document.getDocumentBytes();
                if (StringUtil.isPdf(data)) {
                    try {
                        PdfDocument pdfDoc = new PdfDocument(data);
                        // Only PDFs that already carry at least one signature or timestamp are
                        // scanned. Non-PDF documents in a preset portfolio are not checked at all.
                        if (pdfDoc.getSignatureCount() > 0 || pdfDoc.getTimestampCount() > 0) {
                            // Check the info dictionaries of all revisions
                            boolean signatureFound = false;
                            // Every revision is scanned, so signer entries written in earlier
                            // incremental updates are found as well as those in the latest one.
                            for (PdfRevision pdfRevision : pdfDoc.getRevisions()) {
                                PdfDictionary trailer = pdfRevision.getTrailer();
                                if (trailer != null) {
                                    PdfDictionary info = (PdfDictionary) trailer.getObject("Info");
                                    if (info != null) {
                                        for (String key : info.getKeyNames()) {
                                            // Only "SecSignSP-" entries are treated as signer
                                            // records. Entries starting with "SecSignSP-TAN-"
                                            // share that prefix but are skipped.
                                            if (key.startsWith("SecSignSP-") && !key.startsWith("SecSignSP-TAN-")) {
                                                JsonObject jsonInfo = JsonParser.parse(((PdfValue) info.getObject(key)).asString());
                                                JsonNumber signerIdFile = jsonInfo.getNumber("signer");
                                                // Check whether the desired signer has already signed
                                                JsonNumber fileActionType = jsonInfo.getNumber("wflactiontype");
                                                int[] desiredActionTypeGroup = WorkflActionTypeDao.getSignatureTypeGroup(actionType);
                                                int[] fileActionTypeGroup = null;
                                                if (fileActionType != null) {
                                                    fileActionTypeGroup = WorkflActionTypeDao.getSignatureTypeGroup(fileActionType.getValue().intValue());
                                                }
                                                // An entry without "wflactiontype" leaves
                                                // groupsEqual true, so a matching signer is rejected
                                                // whatever the action type. An entry with a type is
                                                // rejected only when its signature type group equals
                                                // the requested one.
                                                boolean groupsEqual = true;
                                                if (fileActionTypeGroup != null) {
                                                    groupsEqual = Arrays.equals(fileActionTypeGroup, desiredActionTypeGroup);
                                                }
                                                if (groupsEqual && ObjectUtils.equal((Object) signerIdFile.getValue(), (Object) userIdId)) {
                                                    throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
                                                            + step.getId() + "' as the document '" + document.getDocumentName() + "' is already signed by this user.", 500);
                                                }
                                                signatureFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!signatureFound) {
                                pdfDoc.getSignatureCount();
                            }
                        }
                    } catch (ParseException | PdfException | JsonException e) {
                        // PDF, JSON and parse failures on any document abort the whole check as a
                        // server error.
                        throw this.serverErrorWithCause("Cannot parse document " + document.getDocumentName(), e);
                    }
                }
            }
        } else {
            // Count the documents already signed by this user
            long countDocuments = this.countPortfolioDocuments(portfolio, step, documents,
                WorkflActionTypeDao.getSignatureTypeGroup(actionType), requestContext, connection);
            // A single document already signed by this user in the same signature type group
            // rejects the whole request.
            if (countDocuments > 0) {
                throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId()
                        + "' as " + countDocuments + " document(s) are already signed by this user.", 500);
            }
        }
    }

    /**
     * Checks whether the remote signature process with the given process ID has already completed or
     * is still running and moves the portfolios to the next step once the documents are signed.
     *
     * @param processId        The ID of the remote signature process.
     * @param requestContext   The request context to be used.
     * @param connection       The database connection.
     * @return A map of key-value pairs containing return data for the frontend.
     * @throws RestException    If an error occurs in the REST API.
     * @throws SQLException     If accessing the database fails.
     * @throws ServiceException if an error occurs while accessing the service tier.
     */
    private final Map<String, Object> resumeRemoteSignature(String processId, RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException {
        BaseSignatureProcess signatureProcess = SignatureProcessBase.getSignatureProcess(this.serverSession, processId);
        // Only remote processes carry delivery infos and a remote status, so any other process
        // type registered under this ID is rejected.
        if (!(signatureProcess instanceof SignatureProcess)) {
            throw this.serverError("Cannot check remote signature process. The signature process is not of type remote signature process.");
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("portfoliodid", signatureProcess.getPortfolioId());
        result.put("workflowstepid", signatureProcess.getStepId());

        Long orgId = this.getOrgId();
        SignatureProcess remoteSigProcess = (SignatureProcess) signatureProcess;
        List<? extends SmsDeliveryInfo> deliveryInfos = remoteSigProcess.getSmsDeliveryInfos();
        // The signature process has failed or was canceled
        if (signatureProcess.hasError() || signatureProcess.isCancelled()) {
            result.put("error", signatureProcess.getError());
            result.put("canceled", signatureProcess.isCancelled());
            // For a preset portfolio, a failed or cancelled process sends the client back to the
            // preset editor. The first delivery info decides this for all of them.
            if (CollectionUtils.isNotEmpty((Collection) deliveryInfos) && ObjectUtils.isTrue(deliveryInfos.get(0).getPortfolio().isPreset())) {
                result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/"
                        + deliveryInfos.get(0).getPortfolio().getPresetId() + "?pid=" + deliveryInfos.get(0).getPortfolio().getId());
            } else {
                result.put("sendredirect", getCancelOrErrorRedirect(remoteSigProcess, signatureProcess.isCancelled()));
            }
            // Without a follow-up process the failure result is final. With one, execution
            // continues so the follow-up state is checked and may still succeed.
            if (!remoteSigProcess.hasNextProcess()) {
                return result;
            }
        }

        if (signatureProcess.isDone()) {
            result.put("success", Boolean.TRUE);
            result.put("sendredirect", getSuccessRedirect(remoteSigProcess));
            return result;
        } else if (hasRequestParam("FailSigProcess")) {
            remoteSigProcess.setStatus(RemoteSignatureState.NOK_ERROR);
        } else if (hasRequestParam("CancelSigProcess")) {
            remoteSigProcess.setStatus(RemoteSignatureState.CANCELLED);
        }

        try {
            result.putAll(this.checkRemoteSignatureProcess(processId, requestContext, connection));
        } catch (ConnectorException e) {
            // The error is stored on the process before rethrowing, so later status queries for
            // this process ID see why it stopped.
            signatureProcess.setError(e.getMessage());
            throw new RestException(e.getMessage(), 400, e);
        } catch (ParseException e) {
            signatureProcess.setError(e.getMessage());
            throw new RestException("Could not check signature process: " + e.getMessage(), 400, e);
        }

        // If server has signed the data, send back success
        if (isSignedState(MapUtils.getString(result, new String[]{"signaturestate"}))) {
            try {
                Long userIdToUse = getSessionUserId();
                for (SmsDeliveryInfo deliveryInfoInternal : deliveryInfos) {
                    int actiontype = deliveryInfoInternal.getTypeId(connection);
                    int signatureClass = WorkflActionTypeDao.getSignatureGroup(actiontype);
                    String organizationName = null;
                    // For superusers and external portal sessions, the licence is charged to the
                    // portfolio creator. In external sessions, the external organization name is
                    // recorded with it.
                    if (userIdToUse != null && ServerSession.isAdministrative(this.serverSession.getSessionType())) {
                        userIdToUse = deliveryInfoInternal.getPortfolio().getCreatedBy();
                        organizationName = requestContext.getOrgName(orgId, connection);
                    } else if (this.serverSession instanceof ExternalSignatureSession) {
                        userIdToUse = deliveryInfoInternal.getPortfolio().getCreatedBy();
                        WflPfStepSigner externalSigner = ((ExternalSignatureSession) this.serverSession).getSigner();
                        organizationName = externalSigner != null ? externalSigner.getCompanyName() : null;
                    }
                    // One licence consumption per delivery info. All of them happen before any
                    // document is merged or any step is updated.
                    LicenceManager.getInstance().consumeRemoteSignatures(actiontype, signatureClass, userIdToUse, orgId, organizationName);
                }
            } catch (SignerActionException e) {
                throw new RestException(this.buildLicenceError(e.getErrorCode(), e.getErrorDetail()), 400, e);
            } catch (LicenceExhaustedException e) {
                throw new RestException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
            }

            try {
                // Signed documents must be merged back before the steps advance, so the next step
                // works on the signed data.
                mergeSignatureProcessDocuments(processId, requestContext, connection);

                for (SmsDeliveryInfo deliveryInfoInternal : deliveryInfos) {
                    ProcessedPortfolio processedPortfolio = ProcessedPortfolio.of(
                        deliveryInfoInternal.getPortfolio(), deliveryInfoInternal.getStep(), result,
                        signatureProcess.getSignatureType(), signatureProcess.getSignatureFileType());
                    updateSteps(ProcessedPortfolio.toList(processedPortfolio), (Integer) null, requestContext, connection);
                }

                result.put("success", Boolean.TRUE);
                result.put("sendredirect", getSuccessRedirect(remoteSigProcess));
                // The process is marked finished only after every portfolio has moved on. Any
                // failure before this point records the error on the process instead.
                signatureProcess.markDone();
            } catch (RestException e) {
                signatureProcess.setError(e.getMessage());
                throw e;
            } catch (Exception e) {
                signatureProcess.setError(e.getMessage());
                throw this.serverErrorWithCause("Could not move portfolio to next step", e);
            }
        } else {
            result.put("sendredirect", this.getCancelOrErrorRedirect(remoteSigProcess, false));
        }
        return result;
    }

    /**
     * Links the signature document to the stored version of the portfolio document it is made of,
     * for a portfolio in a revision: the ID of the workflow document, into which the signature is
     * merged when the process is done (mergeSignatureProcessDocuments) and from which its bytes are
     * loaded when none are held.
     */
    private void addVersionInfo(RequestContext ctx, Connection connection, SignDocument document,
            SignatureDocument sigDocument) throws ServiceException, SQLException, RestException {
        WorkflDocument stored = new WorkflDocumentMapper(ctx, getRequestContext()).findDocument(document.getId(), false,
                connection);
        if (stored == null) {
            throw serverError("The workflow document with ID '" + document.getId() + "' of the revision to be signed"
                    + " does not exist.");
        }
        sigDocument.setWorkflowDocId(stored.getId());
    }

    /**
     * Resets the portfolio documents that are not signed in the step to their state without loaded
     * data: they were read with their content and signature, which the signature process does not
     * need; they are read again from the database when used.
     */
    private void resetDocuments(WorkflPortfolio portfolio, RequestContext ctx, Connection connection,
            List<SignDocument> documents) {
        for (SignDocument document : documents) {
            if (document instanceof WorkflDocument) {
                WorkflDocument workflDocument = (WorkflDocument) document;
                workflDocument.setContent(null);
                workflDocument.setSignatureBytes(null);
            }
        }
        Logger.debug("Reset " + documents.size() + " documents of portfolio with ID '" + portfolio.getId()
                + "' not signed in this step.");
    }

    /**
     * The settings a portfolio document gets in a step made without document restrictions: it is
     * visible and signable.
     */
    private static Map<String, Object> buildDefaultSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("visible", Boolean.TRUE);
        settings.put("signable", Boolean.TRUE);
        return settings;
    }

    /**
     * Writes the document access of the stored step of the portfolio, as createPortfolioStep does
     * for a step made from its request map: one entry per visible document restriction ("docid",
     * "signable", "visible"); without restrictions every document of the portfolio gets the
     * default settings. A "docid" is looked up in documentIdMap; without a map the portfolio's own
     * document IDs are used. With replace the step's former access entries are removed first.
     */
    private void createPortfolioStep(WorkflPfStep pfStep, Long portfolioId, Map<String, Object> defaultSettings,
            List<Map<String, Object>> docRestrictions, Map<Long, Long> documentIdMap, boolean replace,
            RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        if (documentIdMap == null) {
            documentIdMap = new WorkflDocumentMapper(requestContext, getRequestContext())
                    .getDocumentMapByPortfolio(portfolioId, connection);
        }
        if (docRestrictions == null) {
            docRestrictions = new ArrayList<>();
            for (Long docId : documentIdMap.keySet()) {
                Map<String, Object> restriction = new HashMap<>(defaultSettings);
                restriction.put("docid", docId);
                docRestrictions.add(restriction);
            }
        }
        DocAccessDao docAccessDao = new DocAccessDao(requestContext, getRequestContext());
        if (replace) {
            WorkflPfDocAccess pattern = new WorkflPfDocAccess();
            pattern.setWorkflPfStepId(pfStep.getId());
            docAccessDao.deleteByStep(pattern, connection);
        }
        for (Map<String, Object> docRestriction : docRestrictions) {
            if (Boolean.FALSE.equals(docRestriction.get("visible"))) {
                continue;
            }
            Long docId = MapUtils.getLong(docRestriction, "docid");
            Long documentId = docId != null ? documentIdMap.get(docId) : null;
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
                throw serverErrorWithCause("Cannot save the document access of step " + pfStep.getId()
                        + " of workflow portfolio " + portfolioId, e);
            }
        }
    }

    /**
     * The IDs of the portfolio documents the step has access to, from the step's document access
     * rows.
     */
    private List<Long> findStepDocumentIds(Long stepId, Connection connection) throws SQLException {
        WorkflPfDocAccess pattern = new WorkflPfDocAccess();
        pattern.setWorkflPfStepId(stepId);
        List<Long> documentIds = new ArrayList<>();
        for (WorkflPfDocAccess access : DaoFactory.getDao(DocAccessDao.class).find(pattern, connection)) {
            documentIds.add(access.getWorkflDocumentId());
        }
        return documentIds;
    }

    /** The states in which a portfolio was ended before it was finished: deleted or denied. */
    private static final int[] CANCEL_STATUS_IDS = { WorkflPfStatusDao.DELETED, WorkflPfStatusDao.DENIED };

    /** The states of a finished portfolio whose document was revoked, temporarily or permanently. */
    private static final int[] REVOKE_STATUS_IDS = { RevocationType.TEMPORARY.getCode(), RevocationType.PERMANENT.getCode() };

    /**
     * The history entries of the portfolio in one of the given states, as maps, e.g. its refusal
     * with the reason the signer gave.
     */
    private List<Map<String, Object>> getHistoryDetails(WorkflPortfolio portfolio, int[] statusIds, Connection connection)
            throws ServiceException, SQLException {
        List<Map<String, Object>> details = new ArrayList<>();
        for (WorkflowHistory history : DaoFactory.getDao(WorkflowHistoryMapper.class).findByPortfolioId(portfolio.getId(), connection)) {
            Long statusId = history.getStatusId();
            if (statusId != null && Arrays.stream(statusIds).anyMatch(id -> id == statusId.intValue())) {
                details.add(toBaseMap(history));
            }
        }
        return details;
    }

    /**
     * Whether the session's user may revoke a document of the portfolio: the portfolio is finished
     * and the user holds the revocation right for it.
     */
    private boolean isUserAllowedToRevoke(WorkflowConf config, WorkflPortfolio portfolio, RequestContext requestContext,
            Connection connection) {
        if (!portfolio.isFinished()) {
            return false;
        }
        try {
            invokePortfolioRevocation(portfolio, requestContext, connection);
            return true;
        } catch (RestException e) {
            return false;
        }
    }

    /**
     * An RFC 3161 time-stamp token (CMS) over the SHA-256 hash of the data, from the time-stamp
     * server of the configuration (oversig.timestampserver.url), as SecPkiSigningClient.addTimestamp
     * asks it.
     */
    private static byte[] requestTimestampToken(byte[] data, RequestContext requestContext) throws Exception {
        final String tsaUrl = requestContext.getServerConfig().getOversigTimeStampServerUrl();
        final org.bouncycastle.tsp.TimeStampRequestGenerator tsqGenerator = new org.bouncycastle.tsp.TimeStampRequestGenerator();
        tsqGenerator.setCertReq(true);
        final byte[] tsq = tsqGenerator.generate(org.bouncycastle.tsp.TSPAlgorithms.SHA256,
                java.security.MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
        final java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(tsaUrl).openConnection();
        try {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/timestamp-query");
            try (java.io.OutputStream out = http.getOutputStream()) {
                out.write(tsq);
            }
            final org.bouncycastle.tsp.TimeStampResponse tsr;
            try (java.io.InputStream in = http.getInputStream()) {
                tsr = new org.bouncycastle.tsp.TimeStampResponse(in.readAllBytes());
            }
            if (tsr.getTimeStampToken() == null) {
                throw new ServiceException("The time-stamp server refused: " + tsr.getStatusString());
            }
            return tsr.getTimeStampToken().getEncoded();
        } finally {
            http.disconnect();
        }
    }

    /**
     * The annotation item filled from the stored signature annotation, the second annotation (for
     * initials), the signer's profile and the request's settings (as SignatureProcessBase builds
     * it).
     */
    private PDFAnnotationDataItem createAnnotation(PDFAnnotationDataItem item, SigAnnotation sigAnnotation,
            SigAnnotation sigDefAnnotation, IdProfile userProfile, boolean hasStampSettingsTag, Map<String, Object> userParams,
            Long portfolioId, RequestContext reqCtx, Connection dbConn) throws RestException {
        try {
            return PdfAnnotationBuilder.buildAnnotationData(item, sigAnnotation, sigDefAnnotation, userProfile, hasStampSettingsTag,
                    userParams, portfolioId, reqCtx, dbConn, serverSession.getOrgId(), getLanguageCode(),
                    ServerSession.isExternalSession(serverSession));
        } catch (RestException e) {
            // Annotation failures are reported as 400 with the original cause kept.
            throw new RestException(e.getMessage(), 400, e);
        }
    }

    /**
     * The signature positions stored for the document: those of the step, or all of the document's
     * without a step (a single signature). The stored positions are decoded; the request's
     * settings are applied later, when each annotation is built.
     */
    private List<PDFAnnotationDataItem> readAnnotationPositions(WorkflPortfolio portfolio, WorkflPfStep step, Long documentId,
            boolean forSignature, Map<String, Object> settings, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException {
        PortfolioSigAnnotDao annotDao = new PortfolioSigAnnotDao(requestContext, getRequestContext());
        List<WflPfDocSigAnnot> stored = step == null ? annotDao.listAnnotsByDocument(documentId, connection)
                : annotDao.listAnnotsByPortfolioStep(portfolio.getId(), step.getId(), connection);
        List<PDFAnnotationDataItem> positions = new ArrayList<>();
        for (WflPfDocSigAnnot annot : stored) {
            if (documentId.equals(annot.getWorkflDocumentId()) && annot.getSigAnnotation() != null) {
                positions.add(AnnotationEncoder.decode(annot.getSigAnnotation()));
            }
        }
        return positions;
    }

    /**
     * Whether the certificate is qualified (it carries QC statements), is valid now and was not
     * revoked.
     */
    private static boolean isQualifiedAndValid(X509Cert cert) {
        Date now = new Date();
        return cert.getQcStatements() != null
                && (cert.getNotBefore() == null || !now.before(cert.getNotBefore()))
                && (cert.getNotAfter() == null || !now.after(cert.getNotAfter()))
                && cert.getRevocationDate() == null;
    }

    /**
     * Returns the URL the client should be redirected to after the remote signature process has been completed successfully.
     *
     * @param signatureProcess The signature process.
     * @return The URL to get redirected to as String.
     * @throws RestException if the portfolio for the signature process cannot be found.
     */
    private final String getSuccessRedirect(BaseSignatureProcess signatureProcess) throws RestException {
        // External portal sessions always return to the external portal, even when the process
        // belongs to a collection.
        if (this.serverSession instanceof ExternalSignatureSession) {
            return SignatureUrls.buildUrl(this.serverSession.getOrgId(), ((ExternalSignatureSession) this.serverSession).getRawSecret(), "Done");
        }
        // The portfolio is loaded before the collection check. A missing portfolio therefore fails
        // the redirect even when a collection URL would be returned.
        WorkflPortfolio portfolio = this.getPortfolio(signatureProcess.getPortfolioId());
        String collectionId = signatureProcess.getCollectionId();
        if (collectionId != null) {
            return SignatureUrls.buildCollectionEditorUrl(collectionId, portfolio, signatureProcess.getStepId(), "success");
        }
        return buildPortfolioStateUrl(portfolio, signatureProcess.getStepId(), "success");
    }

    /**
     * Returns the URL the client should be redirected to after the remote signature process has been cancelled or aborted with an error.
     *
     * @param signatureProcess The signature process.
     * @param isCancel         If <code>true</code>, the signature process was cancelled; otherwise aborted due to errors.
     * @return The URL to get redirected to as String.
     * @throws RestException if the portfolio for the signature process cannot be found.
     */
    private final String getCancelOrErrorRedirect(BaseSignatureProcess signatureProcess, boolean isCancel) throws RestException {
        // This state value tells the target page whether the user cancelled or the process failed.
        String state = isCancel ? "cancelRemSig" : "errorRemSig";

        if (this.serverSession instanceof ExternalSignatureSession) {
            UrlParams params = new UrlParams();
            params.put("state", state);
            return SignatureUrls.buildUrlWithParams(this.serverSession.getOrgId(), ((ExternalSignatureSession) this.serverSession).getRawSecret(), params, "Done", null);
        }
        WorkflPortfolio portfolio = this.getPortfolio(signatureProcess.getPortfolioId());
        String collectionId = signatureProcess.getCollectionId();
        if (collectionId != null) {
            return SignatureUrls.buildCollectionEditorUrl(collectionId, portfolio, signatureProcess.getStepId(), state);
        }
        return buildPortfolioStateUrl(portfolio, signatureProcess.getStepId(), state);
    }

    /** The signature editor URL of the portfolio's step, telling the editor the state of the signature process. */
    private static String buildPortfolioStateUrl(WorkflPortfolio portfolio, Long stepId, String state) {
        UrlParams params = new UrlParams();
        params.put("state", state);
        return SignatureUrls.buildEditorUrlWithParams(portfolio, stepId, params, null);
    }

   /**
     * Create a local signature process for the given portfolio and portfolio workflow step.
     *
     * @param portfolio         The portfolio for which to create the signature process.
     * @param step              The portfolio workflow step for which to create the signature process.
     * @param actionType        The action type.
     * @param signUnitId        The ID of the sign unit to be used, or <code>null</code>.
     * @param withTimestamp     Whether request a timestamp after signature.
     * @param timestampOnly     If <code>true</code>, only a signature timestamp is created.
     * @param readOnlyFormFields Whether the form fields in the signed documents should be filled read-only or not.
     * @param parameters        The request parameters.
     * @param requestContext    The request context to be used.
     * @param connection        The database connection.
     * @return The ProcessedPortfolio info.
     * @throws ServiceException        if any error occurs while accessing service tier.
     * @throws RestException           if a server error occurs.
     * @throws SQLException            if a database error occurs.
     * @throws CertificateException2 if any error occurs while creating the document signature informations.
     */
    protected ProcessedPortfolio createLocalSignatureProcess(WorkflPortfolio portfolio, WorkflPfStep step, int actionType,
                                                             Long signUnitId, boolean withTimestamp, boolean timestampOnly,
                                                             boolean readOnlyFormFields, Map<String, Object> parameters,
                                                             RequestContext requestContext, Connection connection) throws ServiceException,
            RestException, SQLException, CertificateException2 {
		// External portal sessions may only use remote signing. The 491 status lets the client
		// tell this apart from other errors.
		if (this.serverSession != null && this.serverSession instanceof ExternalSignatureSession) {
			throw new RestException("Cannot create a local signature process in an external signature portal session.", 491);
		}

        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");


        Long userIdId = this.getSessionUserId();

        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") +
                " process on documents in portfolio with ID '" + portfolio.getId() + "' for userIdId '" +
                userIdId + "'");

        // Get documents to be signed
        List<? extends SignDocument> allDocuments = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolio(portfolio.getId(),
                true, true, connection);

        // A portfolio with no documents at all is rejected before the visibility filter runs.
        if (allDocuments.isEmpty()) {
            throw new RestException("Cannot create a " + (timestampOnly ? "timestamping" : "local signature") +
                    " process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.", 500);
        }
        List<? extends SignDocument> relevantDocuments =
            DocAccessUtil.filterDocuments(allDocuments, portfolio, step.getId(), true, true ,requestContext, connection);
        Logger.logInfo("Creating a " + (timestampOnly ? "timestamping" : "local signature") + " process for " +
                relevantDocuments.size() + " documents having a total size of " +
                formatDocumentsSize(relevantDocuments) + ".");
        // Documents hidden from this step are dropped. If nothing visible remains, there is
        // nothing to sign or timestamp.
        if (relevantDocuments.isEmpty()) {
            throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
                    + step.getId() + "' as no document shall be " + (timestampOnly ? "timestamped" : "signed") + ".", 500);
        }
        // Portfolios built from a template are narrowed further to the documents assigned to this
        // step.
        if (portfolio.getWorkflowTemplateId() != null && step != null) {
            List<Long> docsIds = findStepDocumentIds(step.getId(), connection);
            relevantDocuments = relevantDocuments.stream().filter(doc -> docsIds.contains(doc.getId()))
                    .collect(Collectors.toList());
        }
        // Check whether any documents have already been signed by this user with the desired action type
        verifyNotAlreadySigned(portfolio, step, relevantDocuments, actionType, requestContext, connection);

        SmsDeliveryInfo deliveryInfo = new SmsDeliveryInfo();
        deliveryInfo.setPortfolio(portfolio);
        deliveryInfo.setStep(step);

        SignatureFileType fileType = SignatureFileType.AUTO;
        SignatureType signatureType = SignatureType.AUTO;
        // One "signaturetype" parameter sets both the signature type and the file type. Without
        // it, both stay AUTO.
        if (MapUtils.isPresent(parameters, "signaturetype")) {
            signatureType = SignatureType.parse(MapUtils.getString(parameters, new String[]{"signaturetype"}));
            fileType = SignatureType.fileTypeOf(MapUtils.getString(parameters, new String[]{"signaturetype"}));
        }
        FormWorkflowService formService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

        List<SignatureDocument> signatureDocuments = new LinkedList<>();
        for (SignDocument document : relevantDocuments) {
            String msg = "Add document with ID '" + document.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be " + (timestampOnly ? "timestamped." : "signed.");
            Logger.logSevere(msg);

            byte[] data = document.getDocumentBytes();

            PdfFormFieldItem[] formInstances = null;

            // Form field values can only be read inside a database transaction. Without one,
            // read-only form filling is switched off for every document in this call, because the
            // parameter itself is overwritten.
            if (ServiceLocator.getInstance().isTransactionActive()) {
                if (document instanceof WorkflDocument) {
                    try {
                        formInstances = formService.getPdfFormFieldItems((WorkflDocument) document);
                    } catch (ServiceException | SQLException | DaoException e) {
                        throw new RestException("Error while getting document form field values. Reason: "
                                + e.getLocalizedMessage(), e);
                    }
                }
            }
            else {
                readOnlyFormFields = false;
            }

            SignatureDocument signatureDocument = new SignatureDocument();
            signatureDocument.setData(data);
            signatureDocument.setFileName(document.getFileName());
            if (portfolio.getWorkflowTemplateId() != null) {
                // Template portfolios may give the signed document a different file name.
                this.setSignedFileName(requestContext, connection, document, signatureDocument);
            }
            signatureDocument.setSignatureType(signatureType);
            signatureDocument.setFileType(fileType);
            signatureDocument.setDocumentId(document.getDocumentId());
            signatureDocument.setWorkflowDocId(document.getId());
            signatureDocument.setPortfolioId(portfolio.getId());
            signatureDocument.setStepId(step.getId());
            signatureDocument.setActionType(Integer.valueOf(actionType));
            signatureDocument.setFormFieldValues(formInstances);
            signatureDocument.setReadOnlyFormFields(Boolean.valueOf(readOnlyFormFields));
            signatureDocument.setDeliveryInfo(deliveryInfo);
            signatureDocuments.add(signatureDocument);
        }

        // The licence is not reduced for timestamps
        if (!timestampOnly) {
            try {
                Long userIdIdToUse = getSessionUserId();
                // When a superuser signs, the licence is charged to the portfolio creator instead.
                if (userIdIdToUse != null && ServerSession.isAdministrative(this.serverSession.getSessionType())) {
                    // Superuser: use the portfolio creator
                    userIdIdToUse = portfolio.getCreatedBy();
                }
                LicenceManager.getInstance().consumeLocalSignatures(actionType, signatureDocuments.size(), userIdIdToUse, this.getOrgId(), connection);
            } catch (SignerActionException e) {
                throw new RestException(this.buildLicenceError(e.getErrorCode(), e.getErrorDetail()), 400, e);
            } catch (LicenceExhaustedException e) {
                throw new RestException("Licence is exhausted for a local signature type. Please contact the support to increase your licence limits", 400, e);
            }
        }
        BaseSignatureProcess signatureProcess = new BaseSignatureProcess(getOrgId());
        signatureProcess.setOwnerId(userIdId);
        signatureProcess.setDocuments(signatureDocuments);
        signatureProcess.setSignatureType(signatureType);
        signatureProcess.setSignatureFileType(fileType);
        signatureProcess.setChosenActionType(MapUtils.getInteger(parameters, "chosenactiontype"));
        String processId = SignatureProcessRegistry.registerProcess(signatureProcess, this.getOrgId());

        Map<String,Object> result = new HashMap<>();
        result.put("sigprocessid", processId);
        // The state starts as NONE and is set to SIGNED only after signing, verification, merging
        // and history storage have all succeeded.
        result.put("signaturestate", "NONE");
        result.put("workflowstepid", step.getId());

        Logger.logInfo("Processing a " + (timestampOnly ? "timestamping" : "local signature") +
                " process for signature process ID " + processId + ".");

        SecPkiSigningClient certificateService = new SecPkiSigningClient(requestContext, this.getRequestContext());

        int sigType = WorkflActionTypeDao.getSignatureGroup(actionType);
        // For qualified signing, the first available sign unit with a qualified, valid and
        // unrevoked certificate replaces any signUnitId passed in. If none qualifies, signing is
        // refused with 400.
        if (WorkflActionTypeDao.isLocalQualifiedType(actionType)) {
            SignUnit[] signUnits = requestContext.getSignUnitManager().getSignUnits();
            Long inlineSecSignIdSignUnitId = null;
            if (signUnits != null) {
                for (SignUnit signUnit : signUnits) {
                    X509Cert cert = signUnit.getCertificate();
                    if (signUnit.isAvailable() && cert != null && isQualifiedAndValid(cert)) {
                        inlineSecSignIdSignUnitId = signUnit.getId();
                        break;
                    }
                }
            }

            if (inlineSecSignIdSignUnitId == null) {
                throw new RestException("No smartcard with qualified certificate available but requested. Cannot sign documents in portfolio with ID '" + portfolio.getId() + "' in the workflow step with ID '" + step.getId() + "'", 400);
            } else {
                signUnitId = inlineSecSignIdSignUnitId.longValue();
            }
        } else if (WorkflActionTypeDao.isLocalAdvancedType(actionType)) {
            // Check whether a local softkey is set up for this user and organization
            Collection<?> signUnitList = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findSoftSignUnits(userIdId, getOrgId(), Boolean.TRUE);
            if (CollectionUtils.isEmpty(signUnitList)) {
                throw new RestException("Cannot sign the portfolio. Workflow action type is '" + actionType +
                        "' but no local softkey for user with ID '" + userIdId + "' set up.",
                        412);
            }
        }

        bytesDone = 0L;
        // One progress unit per prepared document, plus half as many again for verifying and
        // saving. With 4 documents the total is 4 + 5/2 = 6: four units from the preparation loop,
        // then (4+1)/4 = 1 each for verifying and for saving.
        bytesTotal = signatureDocuments.size() + (signatureDocuments.size() + 1) / 2;
        boolean specimensInserted = false;
        Date timeOfSigning = new Date();
        SigAnnotation signatureAnnotation = loadSigAnnotation(sigType, requestContext, connection);
        SigAnnotation sigSpecimenAnnotation = loadSigAnnotation(6, requestContext, connection);
        IdProfile idProfile = loadIdProfile(this.serverSession.getUserName(), true, requestContext, connection);
        List<DocumentSig> docSigs = new LinkedList<>();
        for (SignatureDocument signatureDocument : signatureDocuments) {
            byte[] data = signatureDocument.getData();
            Long docUserIdId = signatureDocument.getDocumentId();
            label = signatureDocument.getName();
            bytesDone += 1L;
            // Cancellation is only honoured between documents, after the progress counter has
            // advanced for the current one.
            if (stopRequested) {
                throw new RestException("The local signature creation of " + this.bytesTotal + " document was canceled.", 422);
            }
            try {
                List<PDFAnnotationDataItem> filledItems = null;
                // Visible signature annotations are built only for PDF signatures on PDF data,
                // never for timestamps. The same timeOfSigning is used for every document in the
                // process.
                if (!timestampOnly && signatureType.isPdf() && StringUtil.isPdf(data)) {
                    List<PDFAnnotationDataItem> items = this.readAnnotationPositions(portfolio, step, docUserIdId,
                            true, parameters, requestContext, connection);
                    filledItems = new ArrayList<>(items.size());
                    for (PDFAnnotationDataItem item : items) {
                        PDFAnnotationDataItem filledItem = createAnnotation(
                                item, signatureAnnotation, sigSpecimenAnnotation, idProfile,
                                specimensInserted, parameters, portfolio.getId(), requestContext, connection);
                        // QR code items get extra handling with the list filled so far before the
                        // signature info is added.
                        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(item.getType())) {
                            handleQrCodeAnnotation(filledItem, filledItems, portfolio, step, requestContext, connection);
                        }
                        this.addSignatureInfo(portfolio, step, userIdId,
                                timeOfSigning, filledItem, false, requestContext,
                                connection);
                        filledItems.add(filledItem);
                    }
                }

                // The signature format depends on the data, so mixed document types in one process
                // can get different formats.
                int sigFormat = signatureType.formatCodeFor(data);
                DocumentSig docSig = this.createDocumentSig(data, signatureDocument.getName(),
                        sigFormat, docUserIdId, (filledItems == null ? null : filledItems.toArray(new PDFAnnotationDataItem[0])),
                        signatureDocument.getFormFieldValues(),
                        ObjectUtils.isTrue(signatureDocument.getReadOnlyFormFields()), requestContext);
                docSigs.add(docSig);
            } catch (Exception e) {
                throw this.serverErrorWithCause("Could not prepare document sig instance to sign document in portfolio with ID '" + portfolio.getId() + "'", e);
            }
        }

        DocumentSig[] docSigsArray;
        if (timestampOnly) {
            this.label = "Timestamping...";
            for (DocumentSig sig : docSigs) {
                PdfDocument originalPdfDoc;
                try {
                    originalPdfDoc = new PdfDocument(sig.getDocument());
                } catch (Exception e) {
                    throw new RestException("Could not parse the PDF document to be timestamped: " + e.getMessage(), 400, e);
                }

                // Length reserved in the PDF for the timestamp token when the signature is
                // prepared.
                final int SIGNATURE_LENGTH = 8000;
                byte[] pdfHash;
                try {
                    boolean readOnly = ObjectUtils.isTrue(sig.getPdfFormFieldsReadOnly());
                    pdfHash = originalPdfDoc.prepareSignature(SIGNATURE_LENGTH, null, sig.getPdfFormFields(), readOnly);
                } catch (OutOfMemoryError e) {
                    String msg = "Cannot prepare the PDF document for timestamp insertion due to insufficent memory: "
                            + e.getMessage();
                    throw new RestException(msg, 400, e);
                } catch (Exception e) {
                    String errorMsg = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    throw new RestException(errorMsg, 400, e);
                }

                byte[] timestampToken;
                try {
                    // The hash of the prepared PDF is sent for timestamping. The returned token is
                    // written into the reserved space, and the resulting bytes replace the
                    // signature of this DocumentSig.
                    timestampToken = requestTimestampToken(pdfHash, requestContext);
                } catch (Exception e) {
                    throw new RestException("Could not request a signature timestamp: " + e.getMessage(), 400, e);
                }

                try {
                    originalPdfDoc.writeSignature(timestampToken);
                    sig.setSignature(originalPdfDoc.toBytes());
                } catch (Exception e) {
                    throw new RestException("Could not insert the signature timestamp just received into the document: " + e.getMessage(), 400, e);
                }
            }
            docSigsArray = docSigs.toArray(new DocumentSig[0]);
        } else {
            ReqSign argSign = new ReqSign();
            argSign.setWaitForCardAndPin(false);
            // An explicit or chosen sign unit takes precedence. Otherwise the session user is
            // named, except for action type 5, which is sent with neither.
            if (signUnitId != null) {
                argSign.setSignUnitId(signUnitId);
            } else if (actionType != 5) {
                argSign.setUserId(userIdId.intValue());
            }

            argSign.setDocumentSig(docSigs.toArray(new DocumentSig[0]));
            // Action type 5 is signed with the seal flag instead of a user.
            if (actionType == 5) {
                argSign.setUseSeal(Boolean.TRUE);
            }
            if (withTimestamp) {
                Logger.logInfo("Will request a timestamp after signature.");
            }
            argSign.setGenerateTimestamp(withTimestamp);
            argSign.setRequestStartedByUserIdId(this.getSessionUserId());
            label = "Signing...";
            SecPkiSignResult signResult = certificateService.requestSignature(argSign, getOrgId(), connection);
            Logger.logInfo("Signature creation result: SecPKIStatus=" + signResult.getStatusCode());
            this.storeSignatureResult(signResult);
            docSigsArray = signResult.getDocumentSigs();
        }

        this.label = "Verifying...";
        // Verification and saving each add (n+1)/4 progress units, integer division. For a single
        // document both add 0.
        bytesDone += (long) ((signatureDocuments.size() + 1) / 4);
        this.verifySignatures(signatureProcess, docSigsArray, requestContext, connection);

        this.label = "Saving Signatures...";
        bytesDone += (long) ((signatureDocuments.size() + 1) / 4);
        this.mergeSignatureProcessDocuments(processId, requestContext, connection);

        // Without an organization on the session, the portfolio's organization is used for
        // finishing the process and storing history.
        Long orgId = this.getOrgId();
        if (orgId == null) {
            orgId = portfolio.getOrgId();
        }
        SignatureProcessRegistry.finishProcess(processId, orgId);

        RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(requestContext, this.getRequestContext());
        List<RemoteSigHstry> remoteSigHstries = new ArrayList<>();
        // One history template is built and cloned per signed document, so each row differs only
        // in its document name. Cloning keeps the shared fields from being overwritten between
        // rows.
        if (!CollectionUtils.isEmpty((Collection) docSigs)) {
            InetAddress ipAddress = this.getClientAddress();
            String ipAddressAsString = ipAddress == null ? null : ipAddress.getHostAddress();
            String browser = this.getRequest().getUserAgent();
            RemoteSigHstry remoteSigHstry = remoteSigHstryService.buildHistoryForUser(
                    userIdId, connection);
            remoteSigHstry.setOrgId(orgId);
            remoteSigHstry.setTransactId(String.valueOf(portfolio.getId()));
            remoteSigHstry.setRemoteSigType(Long.valueOf(6L));
            remoteSigHstry.setRemoteSigProcId((String) null);
            remoteSigHstry.setLogTime(new Date());
            remoteSigHstry.setIpAddress(ipAddressAsString);
            remoteSigHstry.setBrowser(browser);
            remoteSigHstry.setPortfolioId(portfolio.getId());
            remoteSigHstry.setActionTypeId(Integer.valueOf(actionType));
            remoteSigHstry.setStepId(step.getId());
            for (SignDocument document : relevantDocuments) {
                RemoteSigHstry clonedHistory;
                try {
                    clonedHistory =(RemoteSigHstry) remoteSigHstry.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RestException(e.getMessage(), 500, e);
                }
                clonedHistory.setDocumentName(document.getFileName());
                remoteSigHstries.add(clonedHistory);
            }
        }

        try {
            // Storage is attempted even when no history rows were built.
            remoteSigHstryService.storeHistory(remoteSigHstries, orgId, connection);
        } catch (DatabaseException e) {
            throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }
        // A final copy is needed for the lambda because relevantDocuments was reassigned above.
        // Forms are filled only in portfolio documents that were not part of this signing.
        final List<? extends SignDocument> signedDocuments = relevantDocuments;
        fillFormsInPortfolio(portfolio, requestContext, connection,
                allDocuments.stream().filter(document -> !signedDocuments.contains(document))
                        .collect(Collectors.toList()));
        result.put("signaturestate", "SIGNED");
        result.put("success", Boolean.TRUE);
        return ProcessedPortfolio.of(portfolio, step, result,
                signatureType, fileType);
    }

    /**
     * Takes SecPKI's answer to the signature request: a refused request (status not 0, or no
     * signed documents) ends the signature process with SecPKI's status and message.
     */
    private void storeSignatureResult(SecPkiSignResult signResult) throws RestException {
        if (signResult.getStatusCode() != 0 || signResult.getDocumentSigs() == null) {
            throw serverError("The signatures could not be created (SecPKI status " + signResult.getStatusCode()
                    + "): " + signResult.getStatusMsg());
        }
    }

    /**
     * Resubmit the given workflow portfolio.
     *
     * @param portfolio        The portfolio to be resubmitted.
     * @param requestContext   The request context.
     * @param connection       The used database connection.
     *
     * @return The ID of the newly created resubmitted workflow portfolio.
     * @throws RestException    if an error occurred.
     * @throws SQLException     in case of database errors.
     * @throws ServiceException if errors occur while accessing the service tier.
     * @throws DatabaseException if errors occur while accessing the database
     */
    @NotNull
    protected Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException, DatabaseException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

        requireRightForPair(portfolio.getId(), null,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow");

        // Only portfolios with status 45 may be resubmitted. Any other status is rejected with 403
        // before anything is cloned.
        if (portfolio.getStatus().intValue() != 45) {
            throw new RestException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: only refused portfolios can be used for resubmission.", 403);
        }

        // The clone is created first. The refusal reason is then read from the original
        // portfolio's history and applied to the original, not to the clone.
        WorkflPortfolio resubmittedPortfolio = this.clonePortfolio(portfolio, false, requestContext, connection);

        String refusalReason = findRefusalReason(portfolio, connection);
        if (refusalReason != null) {
            WorkflPortfolio values = new WorkflPortfolio();
            values.setNote(refusalReason);
            WorkflPortfolio filter = new WorkflPortfolio();
            filter.setId(portfolio.getId());
            DaoFactory.getDao(PortfolioMapper.class).updateMatching(values, filter, connection);
            portfolio.setNote(refusalReason);
        }
        return resubmittedPortfolio.getId();
    }

    /**
     * A new, not yet started portfolio made of the given one: its steps (none processed), their
     * signers, its documents and the steps' document access. The documents keep their content;
     * their signatures are copied only when asked. External signers get new secrets, so the links
     * of the given portfolio do not open the new one.
     */
    private WorkflPortfolio clonePortfolio(WorkflPortfolio portfolio, boolean withSignatures, RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {
        Date now = new Date();
        WorkflPortfolio clone = BaseDao.copyAttributes(portfolio, new WorkflPortfolio());
        clone.setId(null);
        clone.setStatus(Integer.valueOf(WorkflPfStatusDao.CREATED));
        clone.setCurrentStepId(null);
        clone.setStartDate(null);
        clone.setStartedBy(null);
        clone.setLockedBy(null);
        clone.setCreatedBy(getSessionUserId());
        clone.setCreatedDate(now);
        clone.setModifiedDate(now);
        clone.setLastChange(now);
        try {
            new PortfolioMapper(requestContext, getRequestContext()).insert(clone, connection);

            Map<Long, Long> stepIds = new HashMap<>();
            WorkflPfStepMapper stepDao = new WorkflPfStepMapper(requestContext, getRequestContext());
            PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(requestContext, getRequestContext());
            for (WorkflPfStep step : stepDao.findByPortfolioOrdered(portfolio.getId(), connection)) {
                WorkflPfStep stepClone = BaseDao.copyAttributes(step, new WorkflPfStep());
                stepClone.setId(null);
                stepClone.setWorkflPortfolioId(clone.getId());
                stepClone.setProcessed(Boolean.FALSE);
                stepClone.setFinished(Boolean.FALSE);
                stepClone.setSkipped(Boolean.FALSE);
                stepClone.setProcessedBy(null);
                stepClone.setProcessedDate(null);
                stepDao.insert(stepClone, connection);
                stepIds.put(step.getId(), stepClone.getId());

                WflPfStepSigner signerPattern = new WflPfStepSigner();
                signerPattern.setWorkflPfStepId(step.getId());
                for (WflPfStepSigner signer : signerDao.findMatching(signerPattern, connection)) {
                    WflPfStepSigner signerClone = BaseDao.copyAttributes(signer, new WflPfStepSigner());
                    signerClone.setId(null);
                    signerClone.setWorkflPfStepId(stepClone.getId());
                    signerClone.setPortfolioId(clone.getId());
                    signerClone.setSigned(Boolean.FALSE);
                    if (signer.getSecret() != null) {
                        signerClone.setSecret(ExternalSignatureSession.generateRandomSecret());
                    }
                    signerDao.insert(signerClone, connection);
                }
            }

            Map<Long, Long> documentIds = new HashMap<>();
            WorkflDocumentMapper documentDao = new WorkflDocumentMapper(requestContext, getRequestContext());
            for (WorkflDocument document : documentDao.findByPortfolio(portfolio.getId(), true, false, connection)) {
                WorkflDocument documentClone = BaseDao.copyAttributes(document, new WorkflDocument());
                documentClone.setId(null);
                documentClone.setPortfolioId(clone.getId());
                documentClone.setStepId(stepIds.get(document.getStepId()));
                // The content is copied, so the clone does not share the stored file.
                documentClone.setContent(WorkflDocumentMapper.readDocumentBytes(document, Integer.MAX_VALUE));
                documentClone.setDocumentPath(null);
                documentClone.setDocStoredFileName(null);
                if (!withSignatures) {
                    documentClone.setSignatureBytes(null);
                    documentClone.setSignaturePath(null);
                    documentClone.setSignatureFileName(null);
                    documentClone.setSignatureSize(null);
                    documentClone.setSigned(null);
                    documentClone.setSignDate(null);
                }
                documentDao.insert(documentClone, connection);
                documentIds.put(document.getId(), documentClone.getId());
            }

            DocAccessDao accessDao = new DocAccessDao(requestContext, getRequestContext());
            WorkflPfDocAccess accessPattern = new WorkflPfDocAccess();
            accessPattern.setPortfolioId(portfolio.getId());
            for (WorkflPfDocAccess access : accessDao.find(accessPattern, connection)) {
                WorkflPfDocAccess accessClone = BaseDao.copyAttributes(access, new WorkflPfDocAccess());
                accessClone.setId(null);
                accessClone.setPortfolioId(clone.getId());
                accessClone.setWorkflPfStepId(stepIds.get(access.getWorkflPfStepId()));
                accessClone.setWorkflDocumentId(documentIds.get(access.getWorkflDocumentId()));
                accessDao.saveDocAccess(accessClone, connection);
            }
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot copy workflow portfolio with ID '" + portfolio.getId() + "'", e);
        }
        return clone;
    }

    /**
     * The reason given with the refusal of the portfolio: the newest note in the portfolio's notes
     * history, or null without one.
     */
    private static String findRefusalReason(WorkflPortfolio portfolio, Connection connection) throws SQLException {
        WorkflNotesHistory pattern = new WorkflNotesHistory();
        pattern.setPortfolioId(portfolio.getId());
        WorkflNotesHistory newest = null;
        for (WorkflNotesHistory notes : DaoFactory.getDao(WorkflNotesHistoryMapper.class).findMatching(pattern, connection)) {
            if (newest == null || (notes.getCreatedDate() != null && (newest.getCreatedDate() == null
                    || notes.getCreatedDate().after(newest.getCreatedDate())))) {
                newest = notes;
            }
        }
        return newest == null ? null : newest.getNote();
    }


  /**
   * Creates the simple signatures.
   *
   * @param portfolio the portfolio
   * @param workflPfStep the workflow portfolio step
   * @param level the signature level
   * @param map the values
   * @param requestContext the request context
   * @param connection the database connection
   * @return the signature state and the workflow step ID
   * @throws ServiceException the service exception
   * @throws RestException the rest exception
   * @throws SQLException the SQL exception
   */
  protected Map<String, Object> createSimpleSignatures(@NotNull final WorkflPortfolio portfolio, final WorkflPfStep workflPfStep,
      final int level, final Map<String, Object> map, final RequestContext requestContext, final Connection connection)
      throws ServiceException, RestException, SQLException {

    Objects.requireNonNull(portfolio, "Cannot create simple signature on portfolio. Portfolio is null.");

    Logger.info("Create simple signatures on documents in portfolio with ID '" + portfolio.getId()
        + "' for user with userIdId '" + this.getSessionUserId() + "'");

    final Long userProfileId = this.getSessionUserId();
    final Long workflowConfigCommon = getOrgId();
    boolean isExtSignatureSession = false;
    IdProfile profile;

    if (this.serverSession instanceof ExternalSignatureSession) {
      profile = getIdProfileForEmail(((ExternalSignatureSession) this.serverSession).getSignerEmail(), false, requestContext, connection);
      isExtSignatureSession = true;
    } else {
      // get the user profile (to access the first name / last name of signer)
      profile = this.loadIdProfile(this.serverSession.getUserName(), true, requestContext, connection);
    }

    // get all documents contained in the portfolio.
    final WorkflDocumentMapper workflDocumentMapper = new WorkflDocumentMapper(requestContext, this.getRequestContext());
    final List<WorkflDocument> portfolioDocs = workflDocumentMapper.findByPortfolioId(portfolio.getId(), true, connection);
    if (portfolioDocs.isEmpty()) {
      throw new RestException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
          + "' does not contain any documents.", 500);
    }

    // Get the step
    final Long step;
    /* No workflow portfolio step in case of a single signature */
    if (workflPfStep == null) {
      step = null;
    } else {
      step = workflPfStep.getId();
    }

    final int usageType = WorkflActionTypeDao.getSignatureGroup(level);

    // determine the annotations
    final SigAnnotation secSignAnnotation = loadSigAnnotation(
        isExtSignatureSession ? 1000 + usageType : usageType, requestContext, connection);
    final SigAnnotation qrCodeTemplate = this.loadSigAnnotation(6, requestContext, connection);

    /*
     * Extract all documents to be signed for the current person
     */
    List<SignDocument> documentsToBeSigned = DocAccessUtil.filterDocuments(portfolioDocs, portfolio, step, true,
        true, requestContext, connection);
    if (documentsToBeSigned.isEmpty() && workflPfStep != null) {
      throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
          + workflPfStep.getId() + "' as no document shall be signed.", 500);
    }

    /* In case of a collective signature, only sign the selected (and permitted) documents. */
    if (portfolio.getWorkflowCollectionId() != null && workflPfStep != null) {
      List<Long> ids2BeSigned = findStepDocumentIds(workflPfStep.getId(), connection);
      documentsToBeSigned = documentsToBeSigned.stream()
          .filter(d -> ids2BeSigned.contains(d.getId())).collect(Collectors.toList());
    }

    Logger.info("Create simple signatures for " + documentsToBeSigned.size() + " documents and total size of "
        + formatDocumentsSize(documentsToBeSigned) + ".");

    // Documents already signed by this user with the same signature level are rejected.
    this.verifyNotAlreadySigned(portfolio, workflPfStep, documentsToBeSigned, level, requestContext, connection);

    /* Reserve the usages of this signature in the licence. */
    /* Determine the user whose balance is charged. */
    int usages = documentsToBeSigned.size();
    Long balanceUserId = userProfileId;
    boolean shouldUseUserId;
    try {
      shouldUseUserId = userProfileId != null
          && ServiceLocator.getInstance().getService(ContingentService.class).isUserContingentsEnabled(getOrgId());
      if (shouldUseUserId || isExtSignatureSession) {
        balanceUserId = portfolio.getCreatedBy();
      }

      LicenceUsageManager.getInstance().reserveUsage(level, usages, balanceUserId, getOrgId(), connection);

    } catch (LicenceException e) {
      throw new RestException(buildLicenceErrorMessage(e.getCode(), e.getDetail()), 400, e);
    } catch (LicenceExhaustedException e) {
      throw new RestException(
          "Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits",
          400, e);
    }

    this.bytesDone = 0L;
    this.bytesTotal = documentsToBeSigned.size();
    final Date timeNow = new Date();

    final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, connection);

    final boolean lessVisibleSignature = isExtSignatureSession && ObjectUtils.isTrue(conf.getLessVisibleSignature());

    String sigContactInfo = MapUtils.getValue(map, new String[]{"username"});

    FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

    for (final SignDocument doc : documentsToBeSigned) {

      Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
          + "' to be signed.");

      // get the document content
      final byte[] bytes = doc.getContent();
      if (!StringUtil.isPdf(bytes)) {
        throw new RestException("Cannot create simple signature for document with ID '" + doc.getDocumentId()
            + "' in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
      }
      this.label = doc.getFileName();
      ++this.bytesDone;
      if (this.stopRequested) {
        throw new RestException("The simple signature creation of " + this.bytesTotal + " document was canceled.",
            422);
      }

      /* Read the positions of signatures and annotations from portfolio */
      final List<PDFAnnotationDataItem> annotations = this.readAnnotationPositions(portfolio, workflPfStep,
          doc.getDocumentId(), true, map, requestContext, connection);

      // add the contact info when the profile has no name to display.
      if (profile.getCommonName() == null) {
        for (final PDFAnnotationDataItem annotation : annotations) {
          annotation.setPdfSigContactInfo(sigContactInfo);
        }
      }

      /* Iterate over extracted annotations and collect the verification codes */
      final List<PDFAnnotationDataItem> createdAnnotations = new ArrayList<>(annotations.size());
      for (final PDFAnnotationDataItem pdfAnnotationDataItem : annotations) {
        final PDFAnnotationDataItem annotation = createAnnotation(pdfAnnotationDataItem, secSignAnnotation,
            qrCodeTemplate, profile, lessVisibleSignature, map, portfolio.getId(),
            requestContext, connection);

        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(pdfAnnotationDataItem.getType()) && workflPfStep != null) {
          this.handleQrCodeAnnotation(annotation, createdAnnotations, portfolio,
              workflPfStep, requestContext, connection);
        }

        // store audit trail and notify
        this.addSignatureInfo(portfolio, workflPfStep, userProfileId, timeNow,
            annotation, true, requestContext, connection);

        createdAnnotations.add(annotation);
      }

      // create the digital signature.
      byte[] signatureBytes;
      boolean flattenFormFieldIfExistsAndNotSigned = false;
      PdfFormFieldItem[] formFieldData = null;
      final PdfDocument pdfDocument;
      try {
        pdfDocument = new PdfDocument(bytes);

        if (requestContext.getLicence().isFormEditorEnabled()) {
          if (doc instanceof WorkflDocument) {
            try {
              formFieldData = formWorkflowService.getPdfFormFieldItems((WorkflDocument) doc);
            } catch (ServiceException | SQLException | DaoException e) {
              throw new RestException("Error while getting document form field values. Reason: " + e.getLocalizedMessage(), e);
            }
          }

          // check whether form fields should be flattened for unsigned documents
          flattenFormFieldIfExistsAndNotSigned = ObjectUtils.isTrue(conf.getFlattenUnsignedFormFields()) &&
              workflPfStep != null && shouldFlattenFormFields(portfolio, workflPfStep, requestContext, connection);
        }
      } catch (final ParseException | PdfException e) {
        throw serverErrorWithCause("Cannot parse document with ID '" + doc.getDocumentId() + "' and name '" + doc.getFileName() + "'",
            e);
      }

      try {
        signatureBytes = pdfDocument.sign(timeNow,
            (createdAnnotations == null ? null : createdAnnotations.toArray(new PDFAnnotationDataItem[0])), formFieldData,
            flattenFormFieldIfExistsAndNotSigned);
      } catch (final ParseException | IOException | PdfException e) {
        throw serverErrorWithCause("Cannot simple sign document with ID '" + doc.getDocumentId() + "' and name '" + doc.getFileName() + "'",
            e);
      }

      if (signatureBytes.length < 1) {
        throw serverError("Cannot simple sign document with ID '"
            + doc.getDocumentId() + "' and name '"
            + doc.getFileName() + "'. Signed content is empty.");
      }

      /*
       * Update signed document and update the workflow document status from UNSIGNED to SIGNED
       */
      final WorkflDocument where = new WorkflDocument();
      where.setId(doc.getDocumentId());

      //Only have certain variables required for update
      final WorkflDocument set = new WorkflDocument();
      set.setSignatureFileName(SignatureProcessBase.buildSignedFileName(doc.getFileName(),
          3, SignatureFileType.PDF));
      if (portfolio.getWorkflowCollectionId() != null) {
        setDocumentFileName(doc, profile, set);
      }

      set.setSignatureSize((long) signatureBytes.length);
      final DirectoryContentStore contentStore = (DirectoryContentStore) MimePart2.getFactory();
      if (null != contentStore) {
        /*
         * Create a file name and store the new document there
         */
        File storeFile;
        try {
          storeFile = contentStore.createTempFile();
          Logger.debug("Writing the simple signature in workflow document " + doc.getDocumentId() + " to the storage file "
              + storeFile.getAbsolutePath() + ".");
          FileUtil.writeBytes(storeFile, signatureBytes);
        } catch (final Exception e) {
          throw new ServiceException(
              "Could not write the simple signature in workflow document " + doc.getDocumentId() + " to a storage file: "
                  + e.getMessage(), e);
        }

        set.setSignaturePath(storeFile.getAbsolutePath());
        set.setNullAttributes(new String[]{"signatureBytes"});
      } else {
        /*
         * Write the document directly to the database
         */
        Logger.debug("Writing the simple signature in workflow document " + doc.getDocumentId() + " to the database.");
        set.setSignatureBytes(signatureBytes);
        set.setNullAttributes(new String[]{"signaturePath"});
      }

      /*
       * In case a document is replaced by a new simple signature version, the current simple signature file is deleted
       */
      final String oldSimpleSigFilePath = doc.getSignaturePath();

      // commit pending changes before the update.
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).commit();
      }

      try {
        long updateCount = workflDocumentMapper.updateMatching(set, where, connection);
        if (updateCount != 1L) {
          throw serverError("Could not update workflow document with ID '" + where.getId() + "'. " + updateCount
              + " documents have been updated in database.");
        }
      } catch (DatabaseException ex) {
        throw serverErrorWithCause("Cannot update workflow document with ID '" + where.getId() + "'", ex);
      }

      if (null != oldSimpleSigFilePath) {
        Logger.debug("Deleting the old signature storage file after a new simple signature was created "
            + oldSimpleSigFilePath);
        new File(oldSimpleSigFilePath).delete();
      }

      // the new version of signed document should be added to the archive hashtree.
      final ArchiveHashStore archiveHashStore = new ArchiveHashStore(requestContext, this.getRequestContext());
      try {
        final HashUtils hashUtils = new HashUtils();
        hashUtils.update(signatureBytes);

        archiveHashStore.storeHash(hashUtils.digest(), (byte[][]) null, workflowConfigCommon, 1L, connection);
      } catch (final ServiceException ex) {
        throw new ServiceException(ex.getErrorCode(),
            "Could not store the hash of the PDF document containing the new simple signature in the hash tree.", ex);
      }
    }

    /* Record the usages of this signature in the licence. */
    try {

      String referenceId = null;
      if (shouldUseUserId) {
        referenceId = String.valueOf(this.serverSession.getUserId());
      } else if (isExtSignatureSession) {
        Long externalUserId = ((ExternalSignatureSession) serverSession).getExternalUserId();
        referenceId = externalUserId == null ? null : String.valueOf(externalUserId);
      }

      LicenceUsageManager.getInstance().recordUsage(level, usages, balanceUserId, getOrgId(), referenceId);

    } catch (LicenceException e) {
      throw new RestException(buildLicenceErrorMessage(e.getCode(), e.getDetail()), 400, e);
    } catch (LicenceExhaustedException e) {
      throw new RestException(
          "Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits",
          400, e);
    }

    // store the signer in the history
    final RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(requestContext, this.getRequestContext());
    final List<RemoteSigHstry> remoteSigHstries = new ArrayList<>();
    final boolean isExternalSignatureSession = this.serverSession instanceof ExternalSignatureSession;
    if (CollectionUtils.isNotEmpty(documentsToBeSigned)) {
      // prepare a common part and update it individually by document
      RemoteSigHstry remoteSigHstryTemplate = remoteSigHstryService.buildHistoryForUser(userProfileId, connection);
      if (isExternalSignatureSession && remoteSigHstryTemplate.getExternalLoginId() == null) {
        Long externalUserId = ((ExternalSignatureSession) this.serverSession).getExternalUserId();
        remoteSigHstryTemplate.setExternalLoginId(externalUserId == null ? null : String.valueOf(externalUserId));
      }
      remoteSigHstryTemplate.setOrgId(workflowConfigCommon);
      remoteSigHstryTemplate.setTransactId(String.valueOf(portfolio.getId()));
      remoteSigHstryTemplate.setRemoteSigType(6L);
      remoteSigHstryTemplate.setLogTime(new Date());
      remoteSigHstryTemplate.setPortfolioId(portfolio.getId());
      remoteSigHstryTemplate.setSignatureType(String.valueOf(level));
      if (workflPfStep != null) {
        remoteSigHstryTemplate.setStepId(workflPfStep.getId());
      }
      final InetAddress localhost = this.getClientAddress();
      final String requestIp = null == localhost ? null : localhost.getHostAddress();
      String iamIp;
      try {
        iamIp = InetAddress.getLocalHost().getHostAddress();
      } catch (java.net.UnknownHostException e) {
        iamIp = null;
      }
      remoteSigHstryTemplate.setIpAddress(requestIp);
      remoteSigHstryTemplate.setHost(iamIp);

      for (final SignDocument signDocument : documentsToBeSigned) {
        final RemoteSigHstry remoteSigHstry;
        try {
          remoteSigHstry = (RemoteSigHstry) remoteSigHstryTemplate.clone();
        } catch (CloneNotSupportedException e) {
          throw new RestException(e.getMessage(), 500, e);
        }
        remoteSigHstry.setDocumentName(signDocument.getFileName());
        remoteSigHstries.add(remoteSigHstry);
      }
    }

    try {
      remoteSigHstryService.storeHistory(remoteSigHstries, workflowConfigCommon, connection);
    } catch (final DatabaseException e) {
      throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(),
          500, e);
    }

    // Fill the non-signed documents
    final List<SignDocument> signedDocuments = documentsToBeSigned;
    fillFormsInPortfolio(portfolio, requestContext, connection,
        portfolioDocs.stream().filter(e -> !signedDocuments.contains(e)).collect(Collectors.toList()));

    final Map<String, Object> res = new HashMap<>();
    res.put("signaturestate", "SIGNED");
    res.put("workflowstepid", step);

    return res;
  }

  /**
   * Sets the signed file name.
   *
   * @param rc the request context
   * @param connection the database connection
   * @param doc the doc
   * @param toUpdate the signature document to update
   * @throws ServiceException the service exception
   * @throws RestException the rest exception
   */
  private final void setSignedFileName(RequestContext rc, Connection connection, SignDocument doc, SignatureDocument toUpdate) throws ServiceException, RestException {

    IdProfile idProfile;

    if (this.serverSession instanceof ExternalSignatureSession) {
      idProfile = getIdProfileForEmail(((ExternalSignatureSession) this.serverSession).getSignerEmail(), false, rc, connection);
    } else {
      idProfile = this.loadIdProfile(this.serverSession.getUserName(), true, rc, connection);
    }
    writeSignedFileName(doc, idProfile, toUpdate);
  }

  /**
   * Builds the signed filename.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @return the file name without extension
   */
  private static String buildSignedFileName(SignDocument doc, IdProfile upl) {
    String signerIdentifier = buildSignerIdentifier(doc, upl);
    String originalName = doc.getFileName();
    if (originalName.toLowerCase().endsWith(".pdf")) {
      originalName = originalName.substring(0, originalName.length() - 4);
    }
    return originalName + '-' + signerIdentifier;
  }

  /**
   * Builds the updated Document name.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @param update the update
   * @throws RestException the rest exception
   */
  private static void setDocumentFileName(SignDocument doc, IdProfile upl, WorkflDocument update) throws RestException {
    final String signedFileName = buildSignedFileName(doc, upl);
    final String docName = doc.getFileName();
    if (docName.toLowerCase().endsWith(SignatureFileType.PDF.name().toLowerCase())) {
      String originalName = docName.substring(0, docName.length() - 4);
      update
          .setSignatureFileName(SignatureProcessBase.buildSignedFileName(docName, 3,
              SignatureFileType.PDF)
              .replace(originalName, signedFileName));
    } else {
      throw new RestException("Error signing document: Document to be signed needs to be a valid .pdf document");
    }
  }

  /**
   * Writes the signed filename.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @param update the signature document to update
   */
  private static void writeSignedFileName(SignDocument doc, IdProfile upl, SignatureDocument update) {
    final String signedFileName = buildSignedFileName(doc, upl);
    update.setFileName(signedFileName + SignatureFileType.PDF.getFileSuffix());
  }

  /** The owner of the document, as far as the document kind keeps one. */
  private static Long ownerIdOf(SignDocument doc) {
    return doc instanceof WorkflDocument ? ((WorkflDocument) doc).getOwnerId() : null;
  }

  /**
   * Builds the signer identifier.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @return the string
   */
  private static String buildSignerIdentifier(SignDocument doc, IdProfile upl) {
    final String userOrDocId;

    if (upl == null) {
      userOrDocId = ownerIdOf(doc) + "-" + doc.getId();
    } else if (upl.getSecSignId() != null) {
      userOrDocId = upl.getSecSignId().toString();
    } else if (upl.getEmailAddress() != null) {
      userOrDocId = upl.getEmailAddress() + "-(ext)";
    } else if (upl.getFirstName() != null && upl.getLastName() != null) {
      userOrDocId = upl.getFirstName() + ' ' + upl.getLastName();
    } else {
      userOrDocId = ownerIdOf(doc) + "-" + doc.getId();
    }
    return userOrDocId;
  }

  /**
   * Fills the forms of the documents of the portfolio that are relevant in the given workflow step.
   *
   * @param portfolio      The WorkflPortfolio.
   * @param workflPfStep   The workflow step.
   * @param requestContext the request context
   * @param connection     the database connection
   * @throws RestException    the rest exception
   * @throws ServiceException the service exception
   * @throws SQLException     the sQL exception
   */
  protected void createFilledForms(final WorkflPortfolio portfolio, final WorkflowStep workflPfStep,
                                   final RequestContext requestContext, final Connection connection)
      throws RestException, ServiceException, SQLException {

    Logger.info("Create filled form on documents in portfolio with ID '" + portfolio.getId()
        + "' for user with userIdId '" + this.getSessionUserId() + "'");

    // form filling needs the form editor licence option
    if (!requestContext.getLicence().isFormEditorEnabled()) {
      throw new RestException("Cannot fill form in document because the licence option 'form-editor' is not enabled!", 403);
    }

    // get all documents contained in the portfolio.
    final List<WorkflDocument> portfolioDocs = new WorkflDocumentMapper(requestContext, this.getRequestContext()).findByPortfolioId(
        portfolio.getId(), true, connection);

    if (CollectionUtils.isEmpty(portfolioDocs)) {
      throw new RestException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
          + "' does not contain any documents.", 500);
    }

    /*
     * Extract all documents to be signed for the current person
     */
    final List<SignDocument> relevantDocs = DocAccessUtil.filterDocuments(portfolioDocs, portfolio,
        workflPfStep.getId(), true, true, requestContext, connection);
    if (relevantDocs.isEmpty()) {
      throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
          + workflPfStep.getId() + "' as no document shall be signed.", 500);
    }

    Logger.info("Create filled form for " + relevantDocs.size() + " documents and total size of "
        + formatDocumentsSize(relevantDocs) + ".");

    this.bytesDone = 0L;
    this.bytesTotal = relevantDocs.size();
    fillFormsInPortfolio(portfolio, requestContext, connection, relevantDocs);
  }

  private final void fillFormsInPortfolio(final WorkflPortfolio portfolio, final RequestContext requestContext, final Connection connection,
                                          List<? extends SignDocument> relevantDocs) throws ServiceException, RestException, SQLException {
    // form filling needs the form editor licence option
    if (!requestContext.getLicence().isFormEditorEnabled()) {
      return;
    }

    WorkflDocumentMapper workflDocumentMapper = new WorkflDocumentMapper(requestContext, this.getRequestContext());

    FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

    this.bytesDone = 0L;
    this.bytesTotal = relevantDocs.size();

    PdfFormFieldItem[] formFieldData;

    for (final SignDocument doc : relevantDocs) {

      Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
          + "' to be filled.");

      if ((doc instanceof WorkflDocument)) {
        if (doc.getFormId() == null) {
          Logger.debug("Skipping document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
              + "' to be filled, as no form was found.");
          continue;
        }
      } else {
        Logger.debug("Skipping document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
            + "' to be filled, as no form was found.");
        continue;
      }

      // get the document content
      final byte[] bytes = WorkflDocumentMapper.readContentBytes(doc);
      if (!StringUtil.isPdf(bytes)) {
        throw new RestException("Cannot create filled form for document with ID '" + doc.getDocumentId()
            + "' in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
      }

      this.label = doc.getFileName();
      ++this.bytesDone;
      if (this.stopRequested) {
        throw new RestException("The simple signature creation of " + this.bytesTotal + " document was canceled.",
            422);
      }

      byte[] filledContent;

      try {

        try {
          formFieldData = formWorkflowService.getPdfFormFieldItems((WorkflDocument) doc);
        } catch (ServiceException | SQLException | DaoException e) {
          throw new RestException("Error while getting document form field  values. Reason: " + e.getLocalizedMessage(), e);
        }

        if (ArrayUtils.isEmpty(formFieldData)) {
          continue;
        }

        PdfDocumentHolder pdfDocumentHolder = PdfDocument.fillFormFields(bytes, formFieldData);

        if (!pdfDocumentHolder.getIncremental()) {
          continue;
        }

        filledContent = pdfDocumentHolder.getDocument().toBytes();

      } catch (final ParseException | PdfException | IOException e) {
        throw serverErrorWithCause("Cannot parse or fill form for document with ID '" + doc.getDocumentId() + "' and name '"
            + doc.getFileName() + "'", e);
      }

      /*
       * Update the workflow document with the filled content
       */
      final WorkflDocument where = new WorkflDocument();
      where.setId(doc.getDocumentId());

      //Only have certain variables required for update
      final WorkflDocument set = new WorkflDocument();
      set.setSignatureFileName(SignatureProcessBase.buildFilledFileName(doc.getFileName()));
      set.setSignatureSize((long) filledContent.length);

      final DirectoryContentStore contentStore = (DirectoryContentStore) MimePart2.getFactory();
      if (null != contentStore) {
        /*
         * Create a file name and store the new document there
         */
        File storeFile;
        try {
          storeFile = contentStore.createTempFile();
          Logger.debug("Writing the filled form in workflow document " + doc.getDocumentId() + " to the storage file "
              + storeFile.getAbsolutePath() + ".");
          FileUtil.writeBytes(storeFile, filledContent);
        } catch (final Exception e) {
          throw new ServiceException(
              "Could not write the filled form in workflow document " + doc.getDocumentId() + " to a storage file: "
                  + e.getMessage(), e);
        }

        set.setSignaturePath(storeFile.getAbsolutePath());
        set.setNullAttributes(new String[]{"signature"});
      } else {
        /*
         * Write the document directly to the database
         */
        Logger.debug("Writing the filled form in workflow document " + doc.getDocumentId() + " to the database.");
        set.setSignatureBytes(filledContent);
        set.setNullAttributes(new String[]{"sigStoredFileName"});
      }

      // commit pending changes before the update.
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).commit();
      }

      try {
        long updateCount = workflDocumentMapper.updateMatching(set, where, connection);
        if (updateCount != 1L) {
          throw serverError("Could not update workflow document with ID '" + where.getId() + "'. " + updateCount
              + " documents have been updated in database.");
        }
      } catch (DatabaseException ex) {
        throw serverErrorWithCause("Cannot update workflow document with ID '" + where.getId() + "'", ex);
      }
    }
  }

  private final Map<String, Object> resortDocuments(final Long workflowPortfolioId, final Map<String, Object> parameters,
                                                    final RequestContext rc, final Connection connection)
      throws RestException {

    final WorkflDocumentMapper workflDocumentMapper = new WorkflDocumentMapper(rc, this.getRequestContext());

    final Map<String, Object> sorter = MapUtils.getValue(parameters, new String[]{"resortdocuments"});

    final List<WorkflDocument> wheres = new ArrayList<>();
    final List<WorkflDocument> set = new ArrayList<>();

    for (final String docId : sorter.keySet()) {
      final Map<String, Object> sort = MapUtils.getValue(sorter, new String[]{docId});
      final Integer sortVal = MapUtils.getInteger(sort, "workflowdocindex");

      final WorkflDocument where = new WorkflDocument();
      final WorkflDocument value = new WorkflDocument();
      value.setDocumentIndex(sortVal);
      where.setId(Long.valueOf(docId));

      wheres.add(where);
      set.add(value);
    }

    try {
      // only documents of the given portfolio may be resorted
      final Set<Long> portfolioDocIds = new HashSet<>();
      for (final WorkflDocument doc : workflDocumentMapper.findByPortfolioId(workflowPortfolioId, true, connection)) {
        portfolioDocIds.add(doc.getId());
      }
      for (final WorkflDocument where : wheres) {
        if (!portfolioDocIds.contains(where.getId())) {
          throw new RestException("Document with ID '" + where.getId()
              + "' does not belong to workflow portfolio with ID '" + workflowPortfolioId + "'", 400);
        }
      }

      workflDocumentMapper.syncAll(set.iterator(), wheres.iterator(), connection);
    } catch (DatabaseException | ServiceException | SQLException e) {
      throw new RestException("Error while updating workflow document indexes for workflowPortfolioId " + workflowPortfolioId
          + " Reason: " + e.getLocalizedMessage(), e);
    }

    return MapUtils.getValue(parameters, new String[]{"resortdocuments"});
  }

  private final void processPortfolioSteps(final Long workflowPortfolioId,
                                           final RequestContext rc,
                                           final Connection connection) throws ServiceException, SQLException, RestException {

    // the portfolio needs to be permitted for the requestor
    requireRightForPair(workflowPortfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    final WorkflPortfolio portfolio = getPortfolio(workflowPortfolioId);
    final WorkflowService workflowService = ServiceLocator.getInstance().getService(WorkflowService.class);
    for (final WorkflPfStep step : DaoFactory.getDao(WorkflPfStepMapper.class).findByPortfolioId(workflowPortfolioId, connection)) {
      // process portfolio step: a step none of whose signers has still to sign is closed and the
      // portfolio goes on.
      workflowService.processStep(portfolio, step, null);
    }

  }

  private final Map<String, Object> mergeDocuments(final Long workflowPortfolioId,
                                                   final Map<String, Object> parameters,
                                                   final RequestContext rc,
                                                   final Connection connection) throws RestException, ServiceException {

    // the portfolio needs to be permitted for the requestor
    requireRightForPair(workflowPortfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    try {

      WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), rc, connection);
      boolean isAllowPdfDocumentMerge = workflowConf.getBooleanValue("allow_pdf_document_merge");

      if (!isAllowPdfDocumentMerge) {
        String msg = "Document merge request received but PDF document merge was not allowed in workflow config.";
        Logger.error(msg);
        throw new RestException(msg, 500);
      }

      List<Long> documentIds = MapUtils.getList(parameters, "documentids");
      if (CollectionUtils.isEmpty(documentIds) || documentIds.size() < 2) {
        throw new RestException("At least two documents need to be selected for merging", 400);
      }

      WorkflDocument baseDocument = null;
      PdfDocument pdfDocument = null;
      // check the selected docIds: are they of the same document type?
      for (Long documentId : documentIds) {
        WorkflDocument doc = getWorkflowDocument(documentId, true, rc, connection);
        if (baseDocument == null) {
          baseDocument = doc;
          pdfDocument = new PdfDocument(baseDocument.getContent());
        } else {
          pdfDocument.append(doc.getContent());
          // check document type same or not
          if (!Objects.equals(baseDocument.getDocumentType(), doc.getDocumentType())) {
            throw new RestException("Cannot merge documents with different document types",
                400);
          }
        }
      }

      // Now the pdfDocument contains the merged pdf doc & baseDocument is the base document
      // (for getting fields like documentType etc. )
      List<HttpContent> newDocs = new ArrayList<>();


      // the file name of the base document is the default merged file name
      String fileNameAfterMerge = baseDocument.getFileName();

      // if reqParam containing filenameaftermerge is not empty -> set it as merged file name
      String fileNameParamValue = (String) parameters.get("filenameaftermerge");
      if (fileNameParamValue != null && !fileNameParamValue.isEmpty()) {
        fileNameAfterMerge = fileNameParamValue;
      }

      // set the merged doc as new doc to be uploaded
      newDocs.add(new HttpContent(pdfDocument.toBytes(), fileNameAfterMerge));

      // get the documentpatterns
      Map<String, Object> patternMap = MapUtils.getMap(parameters, "documentPatterns");
      if (patternMap == null) {
        patternMap = Collections.emptyMap();
      }
      // upload the file
      Map<String, Object> resultMap = this.uploadDocuments(null, workflowPortfolioId, null, null,
          baseDocument.getWorkflDocPatternId(), newDocs, patternMap, rc, connection);

      // delete the documents which are merged
      deleteWorkflowPortfolioDocuments(documentIds, rc, connection);

      return resultMap;

    } catch (SQLException | ParseException | PdfException | IOException e) {
      throw new RestException("Error while merging documents for workflowPortfolioId " + workflowPortfolioId + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }

    /**
     * Merges detached CMS signatures over the same content into one: its signers, in the given
     * order, and the certificates of all of them.
     */
    private static byte[] mergeDetachedSignatures(byte[] content, byte[]... signatures)
            throws org.bouncycastle.cms.CMSException, IOException {
        org.bouncycastle.cms.CMSProcessableByteArray signedContent = new org.bouncycastle.cms.CMSProcessableByteArray(content);
        List<org.bouncycastle.cms.SignerInformation> signers = new ArrayList<>();
        List<org.bouncycastle.cert.X509CertificateHolder> certificates = new ArrayList<>();
        org.bouncycastle.cms.CMSSignedData first = null;
        for (byte[] signature : signatures) {
            org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(signedContent, signature);
            if (first == null) {
                first = signed;
            }
            signers.addAll(signed.getSignerInfos().getSigners());
            for (org.bouncycastle.cert.X509CertificateHolder certificate : signed.getCertificates().getMatches(null)) {
                if (!certificates.contains(certificate)) {
                    certificates.add(certificate);
                }
            }
        }
        org.bouncycastle.cms.CMSSignedData merged = org.bouncycastle.cms.CMSSignedData.replaceSigners(first,
                new org.bouncycastle.cms.SignerInformationStore(signers));
        merged = org.bouncycastle.cms.CMSSignedData.replaceCertificatesAndCRLs(merged,
                new org.bouncycastle.util.CollectionStore<>(certificates), first.getAttributeCertificates(), first.getCRLs());
        return merged.getEncoded();
    }

    /**
     * Merges the signatures of the given signature process into the workflow documents.
     *
     * @param processId The signature process ID.
     */
    private final void mergeSignatureProcessDocuments(String processId, RequestContext context,
                                                Connection dbConn) throws RestException, ServiceException, SQLException {
        // Every document of the process must carry the ID of an existing workflow document,
        // otherwise the whole merge fails.
        BaseSignatureProcess signatureProcess = SignatureProcessBase.getSignatureProcess(serverSession, processId);
        List<SignatureDocument> signatureDocuments = signatureProcess.getDocuments();
        SecPkiSigningClient secPkiCon = new SecPkiSigningClient(context, getRequestContext());
        WorkflDocumentMapper docBl = new WorkflDocumentMapper(context, getRequestContext());
        Map<Long, SignatureDocument> optimizedForDb = new HashMap<>();
        for (SignatureDocument signDoc : signatureDocuments) {
            Long workflDocId = signDoc.getWorkflowDocId();
            if (workflDocId == null)
                throw serverError("Could not map SignatureProcessDocument to WorkflDocument as signature process" +
                        " document ID is null");
            // Exactly one workflow document must match the ID. Its current storage path is
            // captured before the update so the old file can be removed afterwards.
            optimizedForDb.put(workflDocId, signDoc);
            WorkflDocument qDoc = new WorkflDocument();
            qDoc.setId(workflDocId);
            List<WorkflDocument> results = docBl.findMatching(qDoc, dbConn);
            if (1 != results.size())
                throw serverError("Found " + results.size() + " workflow documents with ID '" + workflDocId + "' instead of 1.");
            String oldStoredFilePath = results.get(0).getSignaturePath();
            WorkflDocument queryDoc = new WorkflDocument();
            queryDoc.setId(workflDocId);
            WorkflDocument updateDoc = new WorkflDocument();
            byte[] signatureBytes = signDoc.getContent();
            // PDF and XML content carries its signatures inside the document and replaces the
            // stored signature as is. Any other content is treated as a separate signature and
            // merged with the one already stored.
            if (StringUtil.isPdf(signatureBytes) || StringUtil.isXml(signatureBytes, null)) {
                updateDoc.setSignatureFileName(signDoc.getFileName());
            } else {
                // Any failure in this block, including a read or merge failure, reaches the caller
                // as "Cannot get workflow document".
                try {
                    WorkflDocument workDoc = docBl.findById(workflDocId, true, dbConn);
                    // Without an earlier signature there is nothing to merge with,
                    // so the new signature is taken alone.
                    if (workDoc.getSignatureBytes() != null || workDoc.getSignaturePath() != null) {
                        byte[] contentBytes, oldSignature;
                        try {
                            // No size cap when reading the document and its old signature for the
                            // merge.
                            int limit = Integer.MAX_VALUE;
                            contentBytes = WorkflDocumentMapper.readDocumentBytes(workDoc, limit);
                            oldSignature = WorkflDocumentMapper.readSignatureBytes(workDoc, limit);
                        } catch (Exception ioe) {
                            throw new ServiceException("Could not read the workflow document or signature with ID " +
                                    workDoc.getId() + " from " + oldStoredFilePath + " to merge it with the new signature: " +
                                    ioe.getMessage(), ioe);
                        }
                        // The old signature comes before the new one, so the merge result keeps
                        // the existing signers ahead of the added ones.
                        signatureBytes = mergeDetachedSignatures(contentBytes, oldSignature, signDoc.getContent());
                    } else {
                        signatureBytes = signDoc.getContent();
                    }
                    updateDoc.setSignatureFileName(signDoc.getFileName());
                } catch (Exception ex) {
                    throw serverErrorWithCause("Cannot get workflow document with ID '" + workflDocId + "' from" +
                            " database", ex);
                }
            }
            // The size always reflects the bytes actually stored, whether merged or taken
            // directly.
            updateDoc.setSignatureSize(Long.valueOf(signatureBytes.length));
            DirectoryContentStore factory = (DirectoryContentStore) MimePart2.getFactory();
            // With a directory content store the signature goes to a new storage file and only its
            // path is written to the database. Otherwise the bytes go into the database.
            if (null != factory) {
                File storedFile;
                try {
                    storedFile = factory.createTempFile();
                    Logger.logSevere("Writing the (merged) signature to the storage file " + storedFile + ".");
                    FileUtil.writeBytes(storedFile, signatureBytes);
                } catch (Exception ex) {
                    throw new ServiceException("Could not write the signature from the signature process in" +
                            " workflow document " + workflDocId + " to a storage file: " + ex.getMessage(), ex);
                }
                updateDoc.setSignaturePath(storedFile.getAbsolutePath());
                updateDoc.setNullAttributes(new String[]{"signatureBytes"});
            } else {
                Logger.logSevere("Writing the (merged) signature to the database.");
                updateDoc.setSignatureBytes(signatureBytes);
                updateDoc.setNullAttributes(new String[]{"signaturePath"});
            }
            if (dbConn instanceof TransactionConnection)
                ((TransactionConnection) dbConn).commit();
            try {
                // The update must touch exactly one row. Zero or several rows abort the merge.
                long rowCount = docBl.updateMatching(updateDoc, queryDoc, dbConn);
                if (rowCount != 1)
                    throw serverError("Could not copy SignatureProcessDocument to WorkflDocument. " + rowCount + " documents have been updated in database.");
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Cannot update workflow document with ID '" + queryDoc.getId() + "'", ex);
            }
            // The old file is removed only after the update succeeded, so a failed update still
            // leaves the previous signature on disk. The result of the delete is not checked.
            if (null != oldStoredFilePath) {
                Logger.logSevere("Deleting the signature storage file after a new signature was created " + oldStoredFilePath);
                new File(oldStoredFilePath).delete();
            }
        }
    }


    private final void verifyExternalSignatures(Long portfolioId, RequestContext context, Connection dbConn)
            throws RestException, SQLException, ServiceException {
        // A plain text field named sig_file instead of a file upload is rejected with 400.
        IncomingHttpRequest req = getRequest();
        if (req.getParam("sig_file") instanceof String)
            throw new RestException("No documents are uploaded to verify the externally signed documents.", 400);
        List<HttpContent> uploads = req.getFiles("sig_file", false);
        int pos = 0;
        // SecSigner signatures arrive Base64-encoded as Signature.0, Signature.1 and so on, or as
        // a single plain Signature. The loop stops at the first missing index, so a gap hides all
        // later ones. pos ends as the number of SecSigner signatures received.
        while (true) {
            String sigxml = req.getStringParam("Signature." + pos);
            if (pos == 0 && null == sigxml)
                sigxml = req.getStringParam("Signature");
            if (null == sigxml)
                break;
            byte[] requestData = Base64Util.decode(sigxml);
            String sigFileName = null;
            Logger.logNotice("Received a signature having " + requestData.length + " bytes length from SecSigner.");
            if (null == uploads)
                uploads = new ArrayList<>();
            // These entries have no name. They get the matched workflow document's file name once
            // a match is found.
            uploads.add(new HttpContent(requestData, sigFileName));
            pos++;
        }
        if (CollectionUtils.isEmpty(uploads))
            throw new RestException("No documents are uploaded to verify the externally signed documents.", 400);
        Long sessionUserId = getSessionUserId();
        // A request without a session user is accepted only from an external signature session.
        if (sessionUserId == null && !(serverSession instanceof ExternalSignatureSession))
            throw serverError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        PortfolioStatusValidator checker = ServiceLocator.getInstance().getService(PortfolioStatusValidator.class);
        checker.checkAllowedStates(pf, DENIED_ACTION_IDS, new int[]{
                7
        });
        // Because this is fixed to true, documents are loaded together with their bytes and
        // doc.getBytes() is what gets compared.
        boolean fromStoredFile = true;
        WorkflDocumentMapper docBl = new WorkflDocumentMapper(context, getRequestContext());
        List<WorkflDocument> documents = docBl.findByPortfolioId(portfolioId, fromStoredFile, dbConn);
        if (CollectionUtils.isEmpty(documents)) {
            throw new RestException("Cannot verify externally signed documents. Portfolio with ID '" +
                    portfolioId + "' does not contain any documents to verify against.", 500);
        }
        WorkflowConf config = loadWorkflowConf(getOrgId(), context, dbConn);
        boolean hasSecsignerSignature = pos > 0;
        boolean verify = config.isNiveauCheckEnabled();
        // Signatures received from SecSigner are only put up for revision if the configuration allows it
        boolean revision = !hasSecsignerSignature || ObjectUtils.isTrue(config.getPostalEnabled());
        // When present, the createtsp request parameter overrides the configured setting. Any
        // value other than "true" (ignoring case) turns timestamping off.
        String timestamp = getRequestParam(new String[]{"createtsp"});
        boolean createTimestamp = ObjectUtils.isTrue(config.getCreateTimestamp());
        if (timestamp != null)
            createTimestamp = Boolean.parseBoolean(timestamp);
        WorkflPfStep currentStep = getPfStep(pf.getCurrentStepId());
        WorkflowActionDao actionDao = new WorkflowActionDao(context, null);
        int actionType = actionDao.getActionTypeId(currentStep.getWorkflowActionId(), dbConn).intValue();
        List<WorkflRevsnDoc> revDocs = new ArrayList<>(documents.size());
        SecPkiSigningClient secSigner = new SecPkiSigningClient(context, getRequestContext());
        Map<String, CertificateCheckResult> verifiedCertificates = new HashMap<>();
        for (HttpContent upload : uploads) {
            File sigFile = null;
            byte[] sig;
            if (upload instanceof FileDocumentItem) {
                sigFile = ((FileDocumentItem) upload).getFile();
                try {
                    sig = FileUtil.readBytes(sigFile);
                } catch (Exception ex) {
                    throw serverErrorWithCause("Could not read the externally signed document from " +
                            sigFile, ex);
                }
            } else {
                sig = upload.getBytes();
            }
            // Stays 0 for content that is neither PDF nor XML.
            int documentType = 0;
            if (StringUtil.isPdf(sig))
                documentType = 3;
            else if (StringUtil.isXml(sig, null))
                documentType = 4;
            Long foundDocumentId = null;
            String documentName = null;
            // Only PDF workflow documents are candidates, and the upload must start with the
            // stored bytes, as a signed PDF is an incremental update of them. The first match wins.
            for (WorkflDocument doc : documents) {
                byte[] signedBytes;
                if (fromStoredFile) {
                    signedBytes = doc.getDocumentBytes();
                } else {
                    signedBytes = readDocumentBytes(doc, context);
                }
                if (!StringUtil.isPdf(signedBytes))
                    continue;
                if (sig.length < signedBytes.length
                        || !Arrays.equals(sig, 0, signedBytes.length, signedBytes, 0, signedBytes.length))
                    continue;
                foundDocumentId = doc.getId();
                documentName = doc.getFileName();
                break;
            }
            if (foundDocumentId == null) {
                throw new RestException("The uploaded document does not match any document from the workflow.");
            }
            // Certificates are collected during the niveau check only for SecSigner signatures
            // with the niveau check enabled.
            boolean validNiveau = checkSignatureNiveau(foundDocumentId, documents, sig, actionType, verifiedCertificates, hasSecsignerSignature && verify, dbConn, context);
            if (!validNiveau) {
                String niveauText = "an advanced signature";
                if (WorkflActionTypeDao.isSealType(actionType))
                    niveauText = "a digital seal";
                else if (WorkflActionTypeDao.isQualifiedSignatureType(actionType))
                    niveauText = "a qualified signature";
                throw new RestException("The uploaded signature niveau does not match the" +
                        " requested signature niveau: " + niveauText + ".");
            }
            // The timestamped result replaces sig. An uploaded file is rewritten so the stored
            // path used below points to the timestamped content. A null result is treated as
            // success.
            if (createTimestamp) {
                SignatureRequest sigRequest = new SignatureRequest(upload.getBytes(), dbConn);
                sigRequest.setPdfSignature(documentType == 3);
                sigRequest.setSignature(sig);
                SecPkiSignResult result = secSigner.addTimestamp(new SignatureRequest[]{sigRequest});
                if (result != null && result.getStatusCode() != 0) {
                    throw serverError(result.getStatusMsg());
                }
                sig = sigRequest.getSignature();
                if (sigFile != null) {
                    try {
                        FileUtil.writeBytes(sigFile, sig);
                    } catch (Exception ex) {
                        throw serverErrorWithCause("Could not write the timestamp to the externally signed " +
                                "document from " + sigFile, ex);
                    }
                }
            }
            // In revision mode the signed document is held back as a revision document for
            // approval. Otherwise it is written straight into the workflow document.
            if (revision) {
                String documentDisplayName = upload.getName();
                // An empty upload name falls back to the matched workflow document's name.
                if (StringUtil.isNullOrEmpty(documentDisplayName)) {
                    documentDisplayName = documentName;
                }
                String signatureFileName = SignatureProcessBase.buildSignedFileName(documentDisplayName, documentType, SignatureFileType.AUTO);
                WorkflRevsnDoc revDoc = new WorkflRevsnDoc();
                revDoc.setPortfolioId(pf.getId());
                revDoc.setOwnerId(pf.getOwnerId());
                revDoc.setStepId(currentStep.getId());
                revDoc.setExternal(Boolean.TRUE);
                revDoc.setType(Integer.valueOf(10));
                revDoc.setDocumentName(documentDisplayName);
                revDoc.setFileName(documentDisplayName);
                revDoc.setDocumentSize(upload.getLength());
                // Exactly one of the inline content and the stored path is set, depending on
                // whether the upload came as a file.
                if (StringUtil.isPdf(sig) || FileNameUtils.isPdfFileName(upload.getName())) {
                    revDoc.setSignatureBytes(sigFile == null ? sig : null);
                    revDoc.setSignaturePath(sigFile == null ? null : sigFile.getAbsolutePath());
                    revDoc.setSignatureFileName(signatureFileName);
                    revDoc.setSignatureSize(upload.getLength());
                } else {
                    revDoc.setContent(sigFile == null ? sig : null);
                    revDoc.setDocumentPath(sigFile == null ? null : sigFile.getAbsolutePath());
                    revDoc.setDocumentSize(Long.valueOf(sig.length));
                }
                revDoc.setDocumentId(foundDocumentId);
                revDocs.add(revDoc);
            } else {
                String documentDisplayName = upload.getName();
                if (StringUtil.isNullOrEmpty(documentDisplayName)) {
                    documentDisplayName = documentName;
                }
                String signatureFileName = SignatureProcessBase.buildSignedFileName(documentDisplayName, documentType, SignatureFileType.AUTO);
                try {
                    writeExternalSignature(foundDocumentId, signatureFileName, sig, docBl, dbConn);
                } catch (Exception ex) {
                    throw serverErrorWithCause("Could not write the external signature in" +
                            " workflow document " + foundDocumentId + " to a storage file", ex);
                }
            }
            // The map can only still be empty here when the niveau check returned early because
            // the check happens at approval. The first upload then records its first signer, and
            // later uploads skip this block.
            if (verifiedCertificates.isEmpty() && hasSecsignerSignature && verify) {
                ResVerifySignature result = verifySignature(null, sig, true, context, dbConn);
                if (result.getStatusCode() != 0)
                    throw new RestException("Could not verify externally signed uploaded signature: " + result.getStatusMsg(), 400);
                Logger.logSevere("Verified externally signed document with status: " + result.getStatusCode() + " (" + result.getStatusMsg() + ")");
                Logger.logSevere("Document was signed by SecSigner. Extract the signing certificate and store in user profiles.");
                DocumentSigCheckResult[] docResults = result.getDocumentSigCheckResult();
                if (docResults != null && docResults.length > 0) {
                    CertificateCheckResult[] certResults = docResults[0].getSignerCertCheckResults();
                    if (certResults != null && certResults.length > 0) {
                        verifiedCertificates.put(serialNumberOf(certResults[0]), certResults[0]);
                    }
                }
            }
        }
        // Keyed by serial number, so a certificate seen in several uploads is stored only once.
        if (!verifiedCertificates.isEmpty()) {
            // An external session has no user to attach the certificate to.
            if (serverSession instanceof ExternalSignatureSession) {
                Logger.logSevere("Cannnot save signing certificate for external user.");
            } else {
                UserCertificateBL certBl = new UserCertificateBL(context, getRequestContext());
                UserCrtBelongsToDao belongsToBl = new UserCrtBelongsToDao(context, getRequestContext());
                for (CertificateCheckResult checkResult : verifiedCertificates.values()) {
                    if (checkResult.getCertificate() == null) {
                        Logger.logWarning("Signature verification did not return certificate. Cannot store" +
                                " certificate as user certificate.");
                        continue;
                    }
                    UserCertificate cert = new UserCertificate();
                    cert.setCertificate(checkResult.getCertificate());
                    cert.setCertificateTypeId(1L);
                    cert.setUserCertSourceId(2L);
                    // The hash is the identity used to find an existing user certificate.
                    Long certificateHash = CertificateUtil.hashCertificate(cert);
                    UserCertificate condCert = new UserCertificate();
                    condCert.setId(certificateHash);
                    long userCertCount = certBl.countMatching(condCert, dbConn);
                    if (userCertCount < 1) {
                        cert.setUserIdId(sessionUserId);
                        boolean allow = RequestContext.current().getServerConfig().isStoreCertificate();
                        try {
                            certBl.insertCertificate(cert, allow, dbConn);
                        } catch (DatabaseException ex) {
                            throw serverErrorWithCause("Cannot insert certificate for user", ex);
                        }
                    } else {
                        try {
                            certBl.updateMatching(cert, condCert, dbConn);
                        } catch (DatabaseException ex) {
                            throw serverErrorWithCause("Cannot update user certificate", ex);
                        }
                        // For a known certificate, a link to the current organisation is created
                        // only if none exists yet, starting with an inform count of 0.
                        UserCrtBelongsTo condBelongs = new UserCrtBelongsTo();
                        condBelongs.setHashCertificate(certificateHash);
                        condBelongs.setOrgId(getOrgId());
                        long cnt = belongsToBl.countMatching(condBelongs, dbConn);
                        if (cnt < 1) {
                            condBelongs.setUserIdId(sessionUserId);
                            condBelongs.setInformCount(0L);
                            try {
                                belongsToBl.insert(condBelongs, dbConn);
                            } catch (DatabaseException ex) {
                                throw serverErrorWithCause("Cannot assign certificate to user", ex);
                            }
                        }
                    }
                }
            }
        }
        // Without revision, or when no revision document was collected, the step advances at once.
        // Otherwise the revision documents wait for an approval that is created and notified here.
        if (!revision || !CollectionUtils.isNotEmpty(revDocs)) {
            updateSteps(ProcessedPortfolio.createList(pf, currentStep, result), (Integer) null, context, dbConn);
        } else {
            WorkflRevsnDocDao revBl = new WorkflRevsnDocDao(context, getRequestContext());
            try {
                revBl.saveAll(revDocs, dbConn);
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Cannot insert document for revision/verification of externally signed document", ex);
            }
            WorkflPfApproval approval = new WorkflPfApproval();
            approval.setWorkflPortfolioId(pf.getId());
            approval.setWorkflPfStepId(currentStep.getId());
            approval.setState(Long.valueOf(1L));
            ApprovalDao appBl = new ApprovalDao(context, getRequestContext());
            try {
                appBl.insert(approval, dbConn);
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Cannot insert workflow approval for revision/verification" +
                        " of externally signed document", ex);
            }
            WorkflowMailNotifier notifier = ServiceLocator.getInstance().getService(WorkflowMailNotifier.class);
            notifier.notifyApproval(pf, approval);
            WorkflowTask task = WorkflowTask.create(pf, 10);
            updatePortfolioStatus(pf, currentStep.getId(), task, context, dbConn);
            createHistory(pf, currentStep, task);
        }
    }


    /**
     * Returns whether the signatures added by the upload meet the niveau required by the step's
     * action type. When the configuration moves this check to approval time, it is skipped and no
     * certificates are recorded.
     */
    private final boolean checkSignatureNiveau(@NotNull Long documentId, @NotNull List<WorkflDocument> documents,
                                         byte[] sig, int actionType, Map<String, CertificateCheckResult> verifiedCertificates,
                                         boolean verify, Connection dbConn, RequestContext context) throws SQLException, RestException, ServiceException {
        // The annotations are not enforced at runtime, so nulls are rejected explicitly.
        Objects.requireNonNull(documentId, "Given document ID must not be null.");
        Objects.requireNonNull(documents, "Given document list must not be null.");
        WorkflowConf conf = loadWorkflowConf(getOrgId(), context, dbConn);
        if (conf.isCheckAtApproval()) {
            Logger.logInfo("Signature niveau check will be performed at approval.");
            return true;
        }
        WorkflDocument document = documents.stream()
                .filter(doc -> documentId.equals(doc.getId()))
                .findFirst()
                .orElseThrow(() -> new RestException("Given document list does not contain document with ID: " + documentId));
        // Only PDF uploads can be checked. An XML upload fails here unless the check happens at
        // approval.
        if (!StringUtil.isPdf(sig))
            throw new RestException("Uploaded document is not a PDF document.");
        // Signatures already on the stored document are counted from the signed bytes when
        // present, otherwise from the plain bytes.
        byte[] signedBytes = document.getSignatureBytes() == null ? document.getDocumentBytes() : document.getSignatureBytes();
        try {
            PdfDocument pdfDocument = new PdfDocument(signedBytes);
            int existingSignatures = pdfDocument.getSignatureCount();
            return checkSignatureNiveauOfSignatures(sig, actionType, existingSignatures, verifiedCertificates, verify, dbConn, context);
        } catch (PdfException | ParseException ex) {
            throw new RestException("Could not parse PDF document: " + ex.getMessage(), ex);
        }
    }

    /**
     * The signers are sorted by signing time, and the first existingSignatures of them are taken
     * as the ones already present. Example: a document with 2 signatures and an upload with 3
     * signers means only the third is checked.
     */
    private final boolean checkSignatureNiveauOfSignatures(byte[] sig, int actionType, int existingSignatures,
                                                     Map<String, CertificateCheckResult> verifiedCertificates,
                                                     boolean verify, Connection dbConn, RequestContext context)
            throws RestException {
        boolean hasSignature = false, qualified = false, seal = false;
        CertificateCheckResult[] sigCertificates = verifySignerCertificates(sig, verifiedCertificates, verify, dbConn, context);
        Arrays.sort(sigCertificates, Comparator.comparing(CertificateCheckResult::getSigningTime));
        // Only the signatures added after the already existing ones are checked
        for (int i = existingSignatures; i < sigCertificates.length; i++) {
            CertificateCheckResult signerCertificate = sigCertificates[i];
            if (signerCertificate == null) {
                throw new RestException("Could not retrieve certificate from uploaded signature.");
            }
            hasSignature = true;
            qualified = qualified || signerCertificate.isQualified();
            seal = seal || signerCertificate.isSeal();
        }
        // If the upload adds no signer, every required niveau fails. Action types that are neither
        // seal, qualified nor advanced always pass.
        if (WorkflActionTypeDao.isSealType(actionType) && !seal) {
            Logger.logInfo("Uploaded document does not contain a digital seal, but a digital seal was required.");
            return false;
        }
        if (WorkflActionTypeDao.isQualifiedSignatureType(actionType) && !qualified) {
            Logger.logInfo("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
            return false;
        }
        if (WorkflActionTypeDao.isAdvancedType(actionType) && !hasSignature) {
            Logger.logInfo("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
            return false;
        }
        return true;
    }

    /**
     * Returns the signer results of the first document result only, never empty. Any failed,
     * invalid or signer-less verification throws instead.
     */
    /** The serial number of the checked certificate, or null when the check returned none. */
    private static String serialNumberOf(CertificateCheckResult checkResult) throws RestException {
        if (checkResult.getCertificate() == null)
            return null;
        try {
            return new X509Cert(checkResult.getCertificate()).getSerialNumber().toString();
        } catch (ParseException e) {
            throw new RestException("Cannot read the certificate of a verified signature: " + e.getMessage(), 500, e);
        }
    }

    /**
     * Whether the signature is a valid signature of the document: SecPKI verifies it without error
     * and finds it valid.
     */
    private final boolean isSignatureValid(byte[] document, byte[] signature, RequestContext context, Connection dbConn)
            throws RestException {
        ResVerifySignature result = verifySignature(document, signature, false, context, dbConn);
        return result.getStatusCode() == 0 && ObjectUtils.isTrue(result.getValid());
    }

    /**
     * Verifies the signature (with the signed document, or enveloping it when the document is null)
     * at SecPKI for the org; the signers' certificates are returned with the check results.
     */
    private final ResVerifySignature verifySignature(byte[] document, byte[] signature, boolean useCache,
                                                     RequestContext context, Connection dbConn) throws RestException {
        DocumentSig docSig = new DocumentSig();
        docSig.setDocument(document);
        docSig.setSignature(signature);
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[]{docSig});
        request.setVerifyAll(Boolean.TRUE);
        request.setReturnSignersCert(Boolean.TRUE);
        try {
            return new SecPkiSigningClient(context, getRequestContext()).verifySignature(request, getOrgId(), useCache, dbConn);
        } catch (ServiceException | SQLException | DatabaseException e) {
            throw new RestException("Could not verify the signature: " + e.getMessage(), 500, e);
        }
    }

    @NotNull
    private final CertificateCheckResult[] verifySignerCertificates(byte[] document,
                                                              Map<String, CertificateCheckResult> certificateMap, boolean verifyCertificates,
                                                              Connection dbConn, RequestContext context) throws RestException {
        if (document.length == 0)
            throw new RestException("Given document must not be empty.", 400);
        ResVerifySignature result = verifySignature(null, document, true, context, dbConn);
        if (result.getStatusCode() != 0) {
            throw new RestException("Could not verify signature: " + result.getStatusMsg(), 400);
        }
        if (!result.getValid())
            throw new RestException("At least one signature in the given document is not valid.");
        DocumentSigCheckResult[] docResults = result.getDocumentSigCheckResult();
        if (docResults == null || docResults.length == 0)
            throw new RestException("Could not retrieve signer from given signature.");
        CertificateCheckResult[] signerResults = docResults[0].getSignerCertCheckResults();
        if (signerResults == null || signerResults.length == 0)
            throw new RestException("Could not retrieve certificate from given signature.");
        if (verifyCertificates) {
            Logger.logInfo("Document was signed by SecSigner. Assigning certificates to user.");
            // Only the first signer is recorded, under its serial number.
            certificateMap.put(serialNumberOf(signerResults[0]), signerResults[0]);
        }
        return signerResults;
    }

    /**
     * Approval order: write the revision signatures into the workflow documents, approve the step,
     * record status and history, advance the steps, and only then delete the step's workflow records.
     */
    private final void approveWorkflow(Long portfolioId, RequestContext context, Connection dbConn) throws ServiceException, SQLException, RestException {
        this.requireRightForPair(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        PortfolioStatusValidator checker = ServiceLocator.getInstance().getService(PortfolioStatusValidator.class);
        checker.checkAllowedStates(pf, DENIED_ACTION_IDS, null);
        WorkflPfStep step = getPfStep(pf.getCurrentStepId());
        verifyExternalSignatures(pf, (WorkflowStep) step, context, dbConn);
        approveStep(pf, (WorkflowStep) step, context, dbConn);
        WorkflowTask task = WorkflowTask.create(pf, 15);
        updatePortfolioStatus(pf, step.getId(), task, context, dbConn);
        createHistory(pf, step, task);
        updateSteps(ProcessedPortfolio.createList(pf, step, result), (Integer) null, context, dbConn);
        deleteWorkflowRecords(pf, (WorkflowStep) step, context, dbConn);
    }

    /**
     * Denial path: records the deny status and history, informs the step's signers, and deletes
     * the step's records without advancing the steps.
     */
    private final void deleteStepRecords(Long portfolioId, RequestContext context, Connection dbConn)
            throws SQLException, RestException, ServiceException {
        this.requireRightForPair(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
        WorkflPortfolio pf = getPortfolio(portfolioId);
        PortfolioStatusValidator checker = ServiceLocator.getInstance().getService(PortfolioStatusValidator.class);
        checker.checkAllowedStates(pf, DENIED_ACTION_IDS, null);
        WorkflPfStep step = getPfStep(pf.getCurrentStepId());
        WorkflowTask task = WorkflowTask.create(pf, 16, null);
        updatePortfolioStatus(pf, step.getId(), task, context, dbConn);
        createHistory(pf, step, task);
        informStepSigners(pf, step, false, context, dbConn);
        deleteWorkflowRecords(pf, (WorkflowStep) step, context, dbConn);
    }


  private final void verifyExternalSignatures(WorkflPortfolio p, WorkflowStep participation, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // Get all revision documents for this portfolio and step.
    WorkflRevsnDoc template = new WorkflRevsnDoc();
    template.setPortfolioId(p.getId());
    template.setRevision(p.getRevision());
    template.setStepId(participation.getId());
    template.setExternal(Boolean.TRUE);
    List<WorkflRevsnDoc> revDocs = new WorkflRevsnDocDao(rqc, getRequestContext()).findMatching(template, con);
    // Having no external revision documents for this portfolio revision and step is an error, not
    // a no-op.
    if(revDocs.isEmpty())
      throw serverError("Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '" + p.getId() + "' and workflow step ID '" + participation + "'.");
    /* Get the corresponding documents from WorkflDocument. We can match each revision document to its original
     * document by comparing the content with the external signature. */
    boolean bStoreInXml = true;
    WorkflDocumentMapper dao = new WorkflDocumentMapper(rqc, getRequestContext());
    List<WorkflDocument> wdList = dao.findByPortfolioId(p.getId(), bStoreInXml, con);
    if(CollectionUtils.isEmpty(wdList))
      throw new RestException("Cannot verify externally signed documents. Portfolio with ID '" + p.getId() + "' does not contain any documents to verify against.", 500);

    // commit before the signatures are verified
    if(con instanceof TransactionConnection)
      ((TransactionConnection)con).commit();

    // A revision document that matches no portfolio document is logged and skipped rather than
    // failing the request. A read or write error aborts the remaining revision documents.
    for(final WorkflRevsnDoc wrd : revDocs) {
      final String sig = wrd.getSignaturePath();
      byte[] signatureBytes = null;

      // get the external signature from the database or storage file:
      if(null != sig) {
        try {
          // A stored file name takes precedence over the signature column. The column is only read
          // when no file name is set.
          signatureBytes = FileUtil.readBytes(sig);
        } catch(IOException e) {
          throw new ServiceException("Could not read the externally signed document (workflow revision signature with ID " + wrd.getId() + ") from " + sig + ": " + e.getMessage(), e);
        }
      } else {
        signatureBytes = wrd.getSignature();
      }
      // A revision document without signature bytes is skipped without a warning.
      if(signatureBytes == null) // could not find the external signature in the database or in the storage file
        continue;

      Long documentID = null;
      // The first document whose content verifies against this signature wins, and the loop breaks
      // there. Each revision document may cost one verification per portfolio document.
      for(final WorkflDocument wd : wdList) {
        byte[] encSeal;
        if(bStoreInXml)
          encSeal = wd.getDocumentBytes();
        else
          encSeal = readDocumentBytes(wd, rqc);

        // check the signature against the document
        boolean bIsSignatureValid = false;
        // empty document:
        if(!StringUtil.isNotEmpty(encSeal)) {
          // empty signatures on both sides:
          if(ArrayUtils.equals(signatureBytes, encSeal))
            bIsSignatureValid = true;
          else
            continue; // try another document
        } else {
          // empty signature is always invalid with non-empty file:
          if(!StringUtil.isNotEmpty(signatureBytes))
            continue; // try another document
          // check signature:
          try {
            // Any exception from the check is logged and counted as no match, so one unverifiable
            // document does not stop the search through the others.
            bIsSignatureValid = isSignatureValid(encSeal, signatureBytes, rqc, con);
          } catch(Exception e) {
            Logger.logStackTrace(e);
          }
          if(!bIsSignatureValid)
            continue; // try another document
        }

        // match:
        documentID = wd.getId();
        break;
      }

      if(documentID == null) {
        // could not match the revision document to an original document
        Logger.logWarning("Did not find a corresponding workflow document for revision document '" + wrd.getDocumentName() + "'.");
        continue;
      }

      // write file to disk
      try {
        writeExternalSignature(documentID, wrd.getDocumentName(), signatureBytes, dao, con);
      } catch(Exception ex) {
        throw serverErrorWithCause("Could not write the external signature in workflow document " + documentID + " to a storage file", ex);
      }
    }
  }

  /**
   * Records a postal request of the external user for the portfolio.
   */
  private final void deleteStepSignatures(Long portfolioID, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // check if the portfolio exists and is not archived
    WorkflPortfolio portfolio = getPortfolio(portfolioID);
    // A missing portfolio is answered with 403, the same as a finished one.
    if(portfolio == null)
      throw new RestException("The portfolio doesn't exist.", 403);
    if(WorkflPfStatusDao.isFinished(portfolio.getStatus().intValue()))
      throw new RestException("The portfolio with ID '" + portfolioID + "' is already finished or canceled.", 403);

    // verify the session
    if(!(serverSession instanceof ExternalSignatureSession))
      throw new RestException("Session is not an external session.", 403);
    ExternalSignatureSession session = (ExternalSignatureSession)serverSession;
    // An external session may act only on the portfolio it is bound to.
    if(!session.getPortfolioId().equals(portfolioID))
      throw new RestException("External user is not allowed to access portfolio " + portfolioID, 403);
    WorkflPfStep step = session.getStep();
    Long stepID = step.getId();

    // write the postal request to DB:
    WorkflPfApproval approval = new WorkflPfApproval();
    approval.setWorkflPortfolioId(portfolioID);
    approval.setWorkflPfStepId(stepID);
    approval.setActionId(Long.valueOf(3L));
    ApprovalDao dao = new ApprovalDao(rqc, getRequestContext());
    try {
      dao.insert(approval, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval for postal request.", e);
    }

    // update status
    ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).notifyApproval(portfolio, approval);
    WorkflowTask params = WorkflowTask.create(portfolio, 43);
    updatePortfolioStatus(portfolio, stepID, params, rqc, con);

    // write to history
    createHistory(portfolio, step, params);
  }

  /**
   * Registers the delegation to another user.
   */
  private final void addDelegateApproval(Long participationID, Long userID, ContactRoleTO delegateData, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // check if the portfolio exists and is not archived
    WorkflPortfolio portfolio = getPortfolio(participationID);
    if(portfolio == null)
      throw new RestException("The portfolio doesn't exist.", 403);
    if(WorkflPfStatusDao.isFinished(portfolio.getStatus().intValue()))
      throw new RestException("The portfolio with ID '" + participationID + "' is already finished or canceled.", 403);

    // verify the session
    if(!(serverSession instanceof ExternalSignatureSession))
      throw new RestException("Session is not an external session.", 403);
    ExternalSignatureSession session = (ExternalSignatureSession)serverSession;
    if(!session.getPortfolioId().equals(participationID))
      throw new RestException("External user is not allowed to access portfolio " + participationID, 403);
    WorkflPfStep step = session.getStep();
    Long stepID = step.getId();

    // write new approval action to DB:
    WorkflPfApproval approval = new WorkflPfApproval();
    approval.setWorkflPortfolioId(participationID);
    approval.setWorkflPfStepId(stepID);
    approval.setActionId(Long.valueOf(2L));
    ApprovalDao dao = new ApprovalDao(rqc, getRequestContext());
    try {
      dao.insert(approval, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval for signer delegate request.", e);
    }

    // write the delegate's data to DB:
    WorkflApprovData approvalData = new WorkflApprovData();
    approvalData.setPortfolioId(participationID);
    approvalData.setWorkflPfStepId(stepID);
    // The approval is inserted first, so this data row refers to that approval.
    approvalData.setWorkflPfApprovalId(approval.getId());
    // The delegate's role is stored as the delegation type below. The mobile phone number is stored,
    // normalized, only when both its country code and its number have text and they can be parsed.
    // Otherwise it stays unset.
    if(StringUtil.hasText(delegateData.getPhoneCountryCode()) && StringUtil.hasText(delegateData.getPhoneTrailing())) {
      PhoneNumberInfo mobile = AddressParser.parse(delegateData.getPhoneCountryCode(), delegateData.getPhoneTrailing());
      if(mobile != null)
        approvalData.setMobilePhoneNr(mobile.getNormalizedNumber());
    }
    approvalData.setSignerFirstName(delegateData.getFirstName());
    approvalData.setSignerLastName(delegateData.getLastName());
    approvalData.setEmailAddress(delegateData.getEmail());
    approvalData.setDelegationTypeId(ApprovalDataDao.ApprovalDataType.typeOf(delegateData.getRole()).getId());

    ApprovalDataDao dao2 = new ApprovalDataDao(rqc, getRequestContext());
    try {
      dao2.insert(approvalData, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval data for signer delegate request.", e);
    }

    // update status
    ServiceLocator.getInstance().getService(WorkflowMailNotifier.class).notifyApproval(portfolio, approval);
    WorkflowTask params = WorkflowTask.create(portfolio, 44);
    updatePortfolioStatus(portfolio, stepID, params, rqc, con);

    // write to history
    createHistory(portfolio, step, params);
  }

  /**
   * Denies the approval of the portfolio and cancels its jobs.
   */
  private final void deleteStepRecipients(Long portfolioID, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // The rights check runs before the portfolio is loaded or changed.
    requireRightsFor(portfolioID, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
    WorkflPortfolio portfolio = getPortfolio(portfolioID);
    // As in approveWorkflow, a portfolio in one of the DENIED_ACTION_IDS states is rejected before
    // the status update. Closing the step comes last, after history is written.
    ServiceLocator.getInstance().getService(PortfolioStatusValidator.class).checkAllowedStates(portfolio, DENIED_ACTION_IDS, null);
    WorkflPfStep ps = getPfStep(portfolio.getCurrentStepId());
    WorkflowTask params = WorkflowTask.create(portfolio, 16, null);
    updatePortfolioStatus(portfolio, ps.getId(), params, rqc, con);
    createHistory(portfolio, ps, params);
    closeStep(portfolio, ps, false, rqc, con);
  }

  /**
   * Approves the step: it is closed as processed by the session's user.
   */
  private void approveStep(WorkflPortfolio portfolio, WorkflowStep step, RequestContext rqc, Connection con)
      throws ServiceException, SQLException, RestException {
    closeStep(portfolio, step, true, rqc, con);
  }

  /**
   * Closes the portfolio's step: it is finished, by the session's user. A processed step counts as
   * done by that user (e.g. approved); an unprocessed one was ended without its action (e.g. a
   * denied approval).
   */
  private void closeStep(WorkflPortfolio portfolio, WorkflowStep step, boolean processed, RequestContext rqc,
      Connection con) throws ServiceException, SQLException, RestException {
    WorkflPfStepMapper stepDao = new WorkflPfStepMapper(rqc, getRequestContext());
    try {
      if (processed) {
        stepDao.finishStep(step.getId(), getSessionUserId(), con);
      } else {
        WorkflPfStep values = new WorkflPfStep();
        values.setId(step.getId());
        values.setProcessed(Boolean.FALSE);
        values.setFinished(Boolean.TRUE);
        values.setProcessedDate(new Date());
        values.setProcessedBy(getSessionUserId());
        stepDao.update(values, con);
      }
    } catch (DatabaseException e) {
      throw serverErrorWithCause("Cannot close step with ID '" + step.getId() + "' of workflow portfolio with ID '"
          + portfolio.getId() + "'", e);
    }
  }

  private static void writeExternalSignature(Long wdID, String fileName, byte[] signature, WorkflDocumentMapper wdDao, Connection con) throws IOException, DatabaseException, ServiceException, SQLException, RestException {
    WorkflDocument wd = new WorkflDocument();
    wd.setId(wdID);

    WorkflDocument changes = new WorkflDocument();
    changes.setSignatureFileName(fileName);
    // The size is the byte count of the signature. For example, 2048 bytes give 2048.
    changes.setSignatureSize(Long.valueOf(signature.length));

    // A null factory selects the database path. A factory of any other type makes this cast throw
    // ClassCastException.
    DirectoryContentStore docStore = (DirectoryContentStore)MimePart2.getFactory();
    if(null != docStore) {
      File sigFile = docStore.createTempFile();
      Logger.logSevere("Writing the externally created signature to the storage file " + sigFile.getAbsolutePath() + ".");
      FileUtil.writeBytes(sigFile, signature);

      changes.setSignaturePath(sigFile.getAbsolutePath());
      // The other storage field is nulled so the signature lives in only one place, either the
      // file or the column.
      changes.setNullAttributes(new String[] { "signature" });
    } else {
      Logger.logSevere("Writing the externally created signature to the database.");
      changes.setSignatureBytes(signature);
      changes.setNullAttributes(new String[] { "sigStoredFileName" });
    }
    // The template carries only the ID, so exactly one row must change. Zero or several affected
    // rows is an error.
    long affected = wdDao.updateMatching(changes, wd, con);
    if(affected != 1)
      throw serverError("Could not copy revision document to WorkflDocument. " + affected + " documents have been updated in database.");
  }

  /**
   * Reads the document content from the document store.
   */
  private static byte[] readDocumentBytes(WorkflDocument wd, RequestContext rqc) throws ServiceException {
    try {
      // Any failure, checked or unchecked, is rethrown as a ServiceException that names the
      // document ID.
      return WorkflDocumentMapper.readDocumentBytes(wd, Integer.MAX_VALUE);
    } catch(Exception e) {
      throw new ServiceException("Could not read the document from document store. Workflow document ID " + wd.getId() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Deletes the revision documents and approvals of the portfolio step.
   */
  private final void deleteWorkflowRecords(WorkflPortfolio portfolio, WorkflowStep step, RequestContext rqc, Connection con) throws ServiceException, SQLException {

    // delete all WorkflRevsnDoc entries:
    WorkflRevsnDoc template = new WorkflRevsnDoc();
    template.setPortfolioId(portfolio.getId());
    template.setRevision(portfolio.getRevision());
    template.setStepId(step.getId());
    template.setExternal(Boolean.TRUE);
    // The template uses the same portfolio, revision, step and external flag as the lookup in
    // verifyExternalSignatures. This removes exactly the rows that method reads.
    long deleted = DaoFactory.getDao(WorkflRevsnDocDao.class).delete(template, con);
    Logger.logSevere("Deleted " + deleted + " entries from table WorkflRevsnDoc for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");

    // delete all WorkflApproval entries:
    WorkflPfApproval approvals = new WorkflPfApproval();
    approvals.setWorkflPortfolioId(portfolio.getId());
    approvals.setWorkflPfStepId(step.getId());
    // Only approvals with action ID 1 are deleted. Approvals with other action IDs, such as those
    // inserted with 2 and 3 in this class, are kept.
    approvals.setActionId(Long.valueOf(1L));
    deleted = DaoFactory.getDao(ApprovalDao.class).delete(approvals, con);
    Logger.logSevere("Deleted " + deleted + " entries from table WorkflApproval for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");
  }

  /**
   * Whether the form fields are flattened when the step signs: it is the last open step of the
   * portfolio, so no later signer fills them in.
   */
  private boolean shouldFlattenFormFields(WorkflPortfolio portfolio, WorkflPfStep workflPfStep, RequestContext requestContext,
      Connection connection) throws ServiceException, SQLException {
    for (WorkflPfStep other : new WorkflPfStepMapper(requestContext, getRequestContext())
        .findByPortfolioOrdered(portfolio.getId(), connection)) {
      if (!other.getId().equals(workflPfStep.getId()) && !other.isProcessed()) {
        return false;
      }
    }
    return true;
  }

  /**
   * The name a directly signed portfolio gets: the name of its first document, or the current
   * time's default Date text when it has none (as SignaturePortalPortfolioServiceImpl names a
   * portfolio created without a name).
   */
  private static String createDefaultWorkflowName(Long portfolioId, RequestContext rqc, Connection con)
      throws ServiceException, SQLException {
    List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolio(portfolioId, false, false, con);
    if (!documents.isEmpty() && StringUtil.hasText(documents.get(0).getDocumentName())) {
      return documents.get(0).getDocumentName();
    }
    return new Date().toString();
  }

  /**
   * Sets up the workflow of the portfolio according to the preset.
   */
  private final WorkflPortfolio createWorkflowPortfolio(WorkflPortfolio portfolio, WorkflowPreset preset, Long presetTypeID, WorkflowConf presetSettings, RequestContext rqc, Connection con) throws ServiceException, SQLException, RestException {
    WorkflPfStep ps = new WorkflPfStep();
    ps.setWorkflPortfolioId(portfolio.getId());
    ps.setFinished(Boolean.FALSE);
    ps.setSkipped(Boolean.FALSE);
    ps.setIndex(Long.valueOf(0L));
    Long actionID = 1L; // default action

    // check if the concurrent sign option is set
    if(WorkflActionTypeDao.isSignatureType(presetTypeID.intValue()) && presetSettings.isConcurrent()) {
      if(presetSettings.isConcurrentReview())
        actionID = 2L;
      else if(presetSettings.isConcurrentSign())
        actionID = 3L;
      else if(presetSettings.isReview())
        actionID = 5L;
    }

    Long workflowActionId;
    try {
      // The action row has to exist first, because the step stores the returned action ID.
      workflowActionId = DaoFactory.getDao(WorkflowActionMapper.class).getOrCreateAction(presetTypeID, actionID, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert WorkflowAction", e);
    }
    ps.setWorkflowActionId(workflowActionId);

    try {
      DaoFactory.getDao(WorkflPfStepMapper.class).insert(ps, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow portfolio step", e);
    }

    WflPfStepSigner sig = new WflPfStepSigner();
    // This reads the step ID after the step insert, so this insert must stay after it.
    sig.setWorkflPfStepId(ps.getId());
    sig.setPortfolioId(portfolio.getId());
    sig.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeCode()));
    sig.setSecSignIdName(serverSession.getUserName());
    sig.setUserId(getSessionUserId());
    sig.setSigned(Boolean.FALSE);
    try {
      DaoFactory.getDao(PortfolioStepSignerDao.class).insert(sig, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow portfolio step signer", e);
    }

    // update the portfolio and step
    String name = createDefaultWorkflowName(portfolio.getId(), rqc, con);
    portfolio.setCurrentStepId(ps.getId());
    portfolio.setPresetId(preset.getId());
    portfolio.setDescription(preset.getDescription());
    portfolio.setName(name);
    try {
      PortfolioMapper dao = DaoFactory.getDao(PortfolioMapper.class);
      dao.update(portfolio, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot update workflow portfolio ", e);
    }

    Map<String, Object> initialParticipationSettings = buildDefaultSettings();
    createPortfolioStep(ps, portfolio.getId(), initialParticipationSettings, null, null, false, rqc, con);

    // with a wait period the documents are scanned before the workflow goes on
    long waitPeriod = presetSettings.getWaitPeriod() == null ? WorkflowDefaults.DEFAULT_WAIT_PERIOD : presetSettings.getWaitPeriod();
    WorkflowTask params = WorkflowTask.create(portfolio, 0L < waitPeriod ? 24 : 2);
    updatePortfolioStatus(portfolio, ps.getId(), params, rqc, con);
    createHistory(portfolio, ps, params);

    if(waitPeriod > 0L) {
      List<WorkflDocument> portfolioOriginals = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolio(portfolio.getId(), false, false, con);
      // This check only runs when there is a wait period. By this point status 24 and its history
      // entry are already written.
      if(portfolioOriginals.isEmpty())
        throw serverError("Cannot direct sign a portfolio without any documents");

      try {
        waitForVirusScan(waitPeriod, portfolioOriginals);
      } catch(InterruptedException e) {
        throw new RestException("The request was interruped.", e);
      }

      // If the scanner removed any document, the portfolio is deleted and the request fails. It
      // never moves on to status 2.
      if(wasRemovedByVirusScanner(portfolio.getId(), rqc, con)) {
        Logger.logError("The workflow portfolio " + portfolio.getId() + " will be deleted since at least one of its documents has apparently been removed by the virus scanner.");
        WorkflowTask videPortfolio = new WorkflowTask(portfolio, 25, "The external virus scan has deleted documents of the portfolio.");
        deletePortfolio(portfolio, ps, videPortfolio, rqc, con);
        throw new RestException(translate("80000877"));
      }

      WorkflowTask nextState = WorkflowTask.create(portfolio, 2);
      updatePortfolioStatus(portfolio, ps.getId(), nextState, rqc, con);
      createHistory(portfolio, ps, nextState);
    }

    return portfolio;
  }

  /**
   * Waits the configured period for the external virus scanner, which removes infected document
   * files from the document store.
   */
  private static void waitForVirusScan(long waitPeriod, List<WorkflDocument> documents) throws InterruptedException {
    Logger.logInfo("Waiting " + waitPeriod + " ms for the virus scan of " + documents.size() + " workflow documents.");
    Thread.sleep(waitPeriod);
  }

  /**
   * Tells whether the virus scanner removed a document of the portfolio: a stored document file
   * that no longer exists.
   */
  private final boolean wasRemovedByVirusScanner(Long portfolioId, RequestContext rqc, Connection con) throws ServiceException, SQLException {
    List<WorkflDocument> documents = new WorkflDocumentMapper(rqc, getRequestContext()).findByPortfolio(portfolioId, false, false, con);
    for(WorkflDocument document : documents) {
      for(String path : new String[]{document.getOrigDocumentPath(), document.getDocumentPath()}) {
        if(path != null && !new File(path).exists()) {
          Logger.logInfo("Document file " + path + " of workflow document " + document.getId() + " no longer exists.");
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Marks the portfolio as deleted with the task's status (status, history entry and the
   * consequences of the status change); like any deleted portfolio it can be restored.
   */
  private final void deletePortfolio(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task, RequestContext rqc, Connection con) throws ServiceException, SQLException, RestException {
    updatePortfolioStatus(portfolio, step == null ? null : step.getId(), task, rqc, con);
    createHistory(portfolio, step, task);
    getPortfolioService().setStepStatus(portfolio, step, task);
  }

  /**
   * Tells whether the portfolio can be signed directly by the session user.
   */
  protected final boolean canSignDirectly(WorkflowConf presetData, WorkflPortfolio portfolio, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // This short-circuits, so the session user is only checked when direct signing is enabled.
    return ObjectUtils.isTrue(presetData.getDirectSigning()) && isSessionEligible(portfolio, rqc, con);
  }

  /**
   * Tells whether the session user may edit or view the portfolio.
   */
  private final boolean isSessionEligible(WorkflPortfolio portfolio, RequestContext rqc, Connection con) throws RestException, SQLException, ServiceException {
    Long sessionUserID = getSessionUserId();
    // A session without a user ID is a server error, not a plain false.
    if(sessionUserID == null)
      throw serverError("Session user ID is null.");
    // Either edit or view permission is enough.
    return canEditPortfolio(portfolio) || canViewPortfolio(portfolio);
  }
}

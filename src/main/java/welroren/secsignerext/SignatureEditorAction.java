/*
 * Serves the signature editor page for one portfolio step. handleRequest fills the result with the
 * step's action options, the rights for them, the signer, access and approval types, an LDAP name
 * and any contingent errors. It also sets the instance flags that getEmptyHtml later uses to
 * choose templates, so it must run first on the same instance. It may instead redirect to a
 * collection editor, or select an alternative action, and return early. handleUpdate saves or
 * restores UI state in the session's handler holder under a key of module, portfolio id and step
 * id; saving turns each sigpos entry into an annotation data item.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtLdapDir;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public class SignatureEditorAction extends SignaturePortalPage {

	/**
	 * Set in handleRequest from the step; true selects the OTP templates unless alternative
	 * actions take priority.
	 */
	private boolean otpRequired;
	/**
	 * The first three are set from the step's options in handleRequest: any EID type, type 1 and
	 * type 21 respectively.
	 */
	protected boolean hasEidAction, hasValidationAction, hasSpecialAction, isValidatorMode;
	/**
	 * The first option's approval id, set only when some option has an approval id other than 1;
	 * otherwise it stays null.
	 */
	private Long sigApprovalTypeId;
	/**
	 * True when the step offers more than one action option; it takes priority in getEmptyHtml.
	 */
	private boolean hasAlternativeActions;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return RestHandler.DEFAULT_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		super.handleRequest(requestContext, connection);

		// If no portfolio or step is loaded, none of the step data is produced and only
		// skiprestorestate is set.
		loadPortfolioContext(requestContext, connection);

		if (portfolioStep != null && portfolio != null) {

			WorkflowConf conf = loadCurrentWorkflowConf();

			// The redirect happens only for the value "true" (case-insensitive) and when
			// collections are enabled in the workflow config.
			if (Boolean.parseBoolean(getRequestParam(new String[]{"redirectToCollectionView"})) && conf.isCollectionEnabled()) {
				// directly forward to the associated collection-editor
				WorkflowCollection collection = ServiceLocator.getInstance().getService(OrgContextProvider.class).getOrgContext().findCollection(portfolio.getId(), portfolioStep.getId());

				if (collection == null) {
					// the collection may have been created just now
					getPortfolioService().refreshPortfolios();
					// retry collection fetch
					collection = ServiceLocator.getInstance().getService(OrgContextProvider.class).getOrgContext().findCollection(portfolio.getId(), portfolioStep.getId());
				}

				// If the collection is still missing after one refresh, the normal editor page is
				// built instead.
				if (collection != null) {
					redirect(
							SignatureUrls.buildCollectionEditorUrl(collection,
									portfolio, portfolioStep.getId()), 303,
							Arrays.asList(new SessionCookie[] { serverSession.getCookie() }));
					return;
				}
			}

			WorkflowActionDao signerQueryService = new WorkflowActionDao(requestContext, null);

			List<WflActionOption> options = signerQueryService.findByStep(portfolioStep.getWorkflowStepId(), connection);

			// if alternative action type is selected, add the action
			if (getRequestParam(new String[]{"selectalternativeactionsig"}) != null) {
				// The parameter has the form "actionId,signerId"; for example, "12,34" selects
				// action 12 for signer 34.
				String[] split = getRequestParam(new String[]{"selectalternativeactionsig"}).split(",");
				Long alternativeActionId = Long.valueOf(split[0]);
				Long alternativeActionSignerId = Long.valueOf(split[1]);
				if (options.size() > 1) {
					// this only works if there is more than one option
					signerQueryService.selectActionOption(portfolioStep.getWorkflowActionId(), alternativeActionId, alternativeActionSignerId, connection);
					// After selecting, the method returns without filling the page data or
					// skiprestorestate.
					return;
				} else {
					Logger.logWarning("Selected Alternative Action Type ID " + alternativeActionId + " but there is only one option");
				}
			}

			otpRequired = getCatService().isOtpRequired(portfolio, portfolioStep);

			hasEidAction = options.stream().map(WflActionOption::getWflActionTypeId).anyMatch(typeId -> WorkflActionTypeDao.isEidActionType(typeId.intValue()));
			hasValidationAction = options.stream().map(WflActionOption::getWflActionTypeId).anyMatch(typeId -> 1 == typeId.intValue());
			hasSpecialAction = options.stream().map(WflActionOption::getWflActionTypeId).anyMatch(typeId -> 21 == typeId.intValue());

			result.put("portfolioid", portfolio.getId());
			result.put("workflowstepid", portfolioStep.getId());
			// From here on, options must not be empty, because the first option is read directly.
			// Its type is the one reported.
			result.put("wrklfactiontype", options.get(0).getWflActionTypeId());
			// These placeholders stay null unless the checks below fill them.
			result.put("accesstype", null);
			result.put("sigappovaltype", null);
			result.put("signercanchangesigpos", portfolioStep.isSigPosBySigner());

			if (serverSession instanceof ExternalSignatureSession) {
				// External sessions need every action type enabled in the workflow config; a check
				// that throws counts as not allowed.
				boolean okAllowed =
						options.stream().map(WflActionOption::getWflActionTypeId).allMatch(typeId -> {
							try {
								return WorkflActionTypeDao.isEnabledFor(typeId.intValue(), conf);
							} catch (ServiceException e) {
								Logger.logStackTraceWithMessage(e, "Can't check if action is allowed for external");
								return false;
							}
						});
				result.put("explicitrightsforaction", okAllowed);
			} else {
				boolean okOnUser =
						options.stream().map(WflActionOption::getWflActionTypeId).allMatch(typeId -> {
							String signatureClass = WorkflActionTypeDao.getSignatureClass(typeId.intValue());
							if (signatureClass != null) {
								return hasDataRight(signatureClass);
							} else {
								return true;
							}
						});
				result.put("explicitrightsforaction", okOnUser);
			}

			Long userId = getSessionUserId();
			WorkflStepSigner signer;
			try {
				// Any failure to find the signer becomes a 403 that names the session user.
				signer = findStepSigner(portfolio, portfolioStep, false, requestContext, connection);
			} catch (Exception e) {
				throw new RestException(
									"User '" + loadSecSignIdName(userId, requestContext, connection) + "' is not allowed to sign this workflow. (" + e.getMessage()
											+ ")", 403, e);
			}
			putSignerInfo(signer, result);

			List<Long> accessTypes = signerQueryService.getAccessTypeIds(portfolioStep.getWorkflowActionId(), connection);
			// An access type is reported only when there is exactly one and it is not 1.
			if (accessTypes.size() == 1 && accessTypes.get(0).intValue() != 1) {
				result.put("accesstype", accessTypes.get(0));
			}

			String defaultLdapServiceName = getDefaultLdapServiceName(getOrgId(), connection);

			// When any option has an approval id other than 1, the first option's id is reported.
			// For example, with ids [1, 5] the value reported is 1, and the session's LDAP
			// directory replaces the default name.
			if (options.stream().map(WflActionOption::getSigApprovalId).anyMatch((o) -> 1 != o.intValue())) {
				result.put("sigappovaltype", options.get(0).getSigApprovalId());

				sigApprovalTypeId = options.get(0).getSigApprovalId();

				if (options.stream().map(WflActionOption::getSigApprovalId).anyMatch((o) -> 5 == o.intValue())) {
					if (serverSession.getExtLdapDir() != null) {
						defaultLdapServiceName = serverSession.getExtLdapDir().getName();
					}
				}
			}

			result.put("extldapdirorservicename", defaultLdapServiceName);

			boolean eidForSigApprovalDone = true;

			// Pending EID approval is checked only for a single option; with several options it is
			// reported as done.
			if (options.size() == 1) {
				eidForSigApprovalDone = !getCatService().isEidForSigApprovalPending(portfolio, portfolioStep);
			}

			result.put("eidforsigapprovaldone", eidForSigApprovalDone);

			result.put("alternativeactionstochoosefrom", buildActionOptions(options));
			if (options.size() > 1) {
				hasAlternativeActions = true;
			}

			UserConfig userConfig = loadUserConfig(getOrgId(), requestContext);

			List<String> errorMessages = new ArrayList<>();
			boolean contingentError = false;
			boolean contingentsToWorkflowStarter = false;

			// Contingent checks run only when the flag is exactly TRUE; null counts as off.
			if (Boolean.TRUE.equals(userConfig.getEnableUserContngnt())) {
				Long useridToGetTheContingent = userId;
				contingentsToWorkflowStarter = ServiceLocator.getInstance().getService(UserContingentManager.class).usesStarterContingent(useridToGetTheContingent, getOrgId());

				// When the starter's contingent applies, all three checks below use the starter's
				// id instead of the session user's.
				if (contingentsToWorkflowStarter) {
					useridToGetTheContingent = portfolio.getStartedBy();
					Logger.logInfo("Using the contingent of the workflow starter with useridid "
							+ useridToGetTheContingent);
				}

				Long stepId = portfolioStep.getWorkflowStepId();
				Long wrkTypeId = signerQueryService.findActionTypeId(stepId, connection);
				String id = WorkflActionTypeDao.getActionTypeCodeMap().get(wrkTypeId);
				// The signing contingent is checked only when the step's action types include 3.
				boolean signing = signerQueryService.getActionTypes(stepId, connection).contains(new Long(3));
				try {
					if (signing) {
						SignerActionService.checkSignContingent(useridToGetTheContingent, getOrgId(), connection);
					}
				} catch (SignerActionException e) {
					contingentError = true;
					errorMessages.add(translateWith("30000808"));
				}
				try {
					// The identification contingent is checked only for action types 8 and 9, and
					// only when the signer has no valid identity.
					if ((wrkTypeId.intValue() == 9 || wrkTypeId.intValue() == 8)
							&& ServiceLocator.getInstance().getService(RemoteSigProvSessionService.class).hasNoValidIdentity(signer.getUserIdId(), getOrgId())) {
						SignerActionService.checkIdentContingent(useridToGetTheContingent, getOrgId(), connection);
					}
				} catch (SignerActionException e) {
					contingentError = true;
					errorMessages.add(translateWith("30000807") + " " + translateWith(id));
				}
				try {
					// This check always runs. Each failing check adds its own message, so up to
					// three messages can be collected.
					SignerActionService.checkActionContingent(wrkTypeId
									.intValue(), 1, useridToGetTheContingent, getOrgId(), connection);
				} catch (SignerActionException e) {
					contingentError = true;
					errorMessages.add(translateWith("30000806") + " " + translateWith(id));
				}
			}
			if (contingentError) {
				// Messages are joined with "|". The error is flagged as internal, or as external
				// when the starter's contingent was used.
				result.put("contingenterrormsg", String.join("|", errorMessages));
				result.put("externalContingenterrors", "false");
				result.put("internalContingenterrors", "true");
				if (contingentsToWorkflowStarter) {
					result.put("externalContingenterrors", "true");
					result.put("internalContingenterrors", "false");
				}
			}
		}
		// Restoring is skipped unless the session already holds state under a "SignatureEditor"
		// key for this portfolio and step, which matches buildUiStateKey with that module.
		result.put("skiprestorestate", Boolean.TRUE);
		if (serverSession instanceof HandlerHolder) {
			HandlerHolder handlerHolder = (HandlerHolder) serverSession;
			if (this.portfolio != null &&
					handlerHolder.getHandler(
							new HandlerKey("SignatureEditor", portfolio.getId(), portfolioStep != null ?
									portfolioStep.getId() : null)) != null) {
				result.put("skiprestorestate", Boolean.FALSE);
			}
		}
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws RestException {
		// SaveState and RestoreState may both arrive in one request; saving happens first.
		// Sessions that are not a HandlerHolder ignore both.
		if (hasParams(new String[]{"SaveState"})) {
			if (serverSession instanceof HandlerHolder) {
				HandlerHolder handlerHolder = (HandlerHolder) serverSession;
				Map<String, Object> state = MapUtils.getValue(getParameters(), new String[]{"state"});
				Map<String, Object> key = MapUtils.getValue(getParameters(), new String[]{"key"});
				try {
					UserSettingsRequestTO userSettingsRequestTO = buildSignatureState(state, requestContext, connection);
					handlerHolder.putHandler(this.buildUiStateKey(key), userSettingsRequestTO);
				} catch (RestException | SQLException | ServiceException e) {
					// Every failure while building the state is reported with the key it was meant
					// for.
					throw new RestException("Error while saving ui state for key " + key, e);
				}
			}
		}

		if (hasParams(new String[]{"RestoreState"})) {
			if (serverSession instanceof HandlerHolder) {
				HandlerHolder handlerHolder = (HandlerHolder) serverSession;
				Map<String, Object> key = MapUtils.getValue(getParameters(), new String[]{"key"});
				AbstractTO obj = handlerHolder.getHandler(this.buildUiStateKey(key));
				// The restored object is serialized with the same key fields that were used for
				// saving.
				result.put("state", ObjectUtils.serialize(obj, true));
			}
		}
	}

	/**
	 * Puts the attributes of the step signer, with its profile data, under "signer".
	 */
	private final void putSignerInfo(WorkflStepSigner signer, Map<String, Object> resultMap) throws RestException {
		resultMap.put("signer", ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).toSignerMap(signer));
	}

	/**
	 * The name of the organisation's first active external LDAP directory, or null if it has none.
	 */
	private final String getDefaultLdapServiceName(Long orgId, Connection connection) throws SQLException {
		ExtLdapDir filter = new ExtLdapDir();
		filter.setOrgId(orgId);
		filter.setActive(Boolean.TRUE);
		List<ExtLdapDir> directories = DaoFactory.getDao(ExtLdapDirMetadata.class).findMatching(filter, connection);
		// The "first" directory is whichever one findMatching returns first.
		return directories.isEmpty() ? null : directories.get(0).getName();
	}

	private final HandlerKey buildUiStateKey(Map<String, Object> map) {
		// Missing entries give null parts of the key, and the key must match on all three parts
		// for a restore to find the saved state.
		String module = MapUtils.getValue(map, new String[]{"module"});

		Long portfolioId = MapUtils.getLong(map, new String[]{"workflportfolioid"});
		Long workflowPortfolioStepId = MapUtils.getLong(map, new String[]{"workflpfstepid"});

		return new HandlerKey(module, portfolioId, workflowPortfolioStepId);
	}

	private final UserSettingsRequestTO buildSignatureState(Map<String, Object> map, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
		List<Map<String, Object>> signatureEntries = MapUtils.getList(map, "sigpos");

		UserSettingsRequestTO userSettingRequest = new UserSettingsRequestTO();
		// The sigmethod map becomes the saved limit, and its id doubles as the action when no step
		// settings are sent.
		IdHolderTO signatureLimitTO = BaseTransferObject.fillFromMap(MapUtils.getValue(map, new String[]{"sigmethod"}), new IdHolderTO());
		List sigPositions = new ArrayList<>();

		Map<String, Object> stepSettings = MapUtils.getValue(map, new String[]{"step"});
		// If both the step and the sigmethod id are missing, buildSigAnnotation rejects the state
		// with a 400.
		if (stepSettings == null) {
			stepSettings = new HashMap<>();
			// prefill action
			stepSettings.put("action", signatureLimitTO.getId());
		}

		// A null context selects the annotation that applies to all workflow contexts.
		SigAnnotationTO signatureAnnotation = buildSigAnnotation(stepSettings, null, requestContext, connection);

		for (Map<String, Object> sigPos : signatureEntries) {
			// Every position shares this one annotation, with no initials annotation, no profile
			// and no LTA auto-signature.
			sigPositions.add(buildSigPos(signatureAnnotation, sigPos, null, null, false, requestContext, connection));
		}
		userSettingRequest.setSettings(sigPositions);
		userSettingRequest.setLimit(signatureLimitTO);

		return userSettingRequest;
	}

	/**
	 * The org's annotation for the signature group of the step's action type ("action") in the
	 * workflow context (null: the one for all contexts); a stored one or the default.
	 */
	protected SigAnnotationTO buildSigAnnotation(Map<String, Object> stepSettings, WorkflowContext context, RequestContext requestContext, Connection connection) throws RestException {
		Long actionTypeId = MapUtils.getLong(stepSettings, "action");
		if (actionTypeId == null) {
			throw new RestException("Cannot build signature annotation: the step has no action.", 400);
		}
		SigAnnotationTO annotationTO = new SigAnnotationTO();
		annotationTO.setAnnotation(ServiceLocator.getInstance().getService(SigAnnotationManager.class)
				.getAnnotationForContext(WorkflActionTypeDao.getSignatureGroup(actionTypeId.intValue()), context, getOrgId()));
		// The TO's id is taken from the annotation that was found.
		annotationTO.setId(annotationTO.getAnnotation().getId());
		return annotationTO;
	}

	/**
	 * The position of a sigpos entry (page, left, top, width, height, formfield, invisible) with
	 * the annotation's appearance, as buildAnnotation makes it for signing.
	 */
	// the caller's null arguments stand for the initials annotation and the signer's profile
	protected PDFAnnotationDataItem buildSigPos(SigAnnotationTO annotation, Map<String, Object> sigPos, SigAnnotation initialsAnnotation, IdProfile profile, boolean ltaAutoSig, RequestContext requestContext, Connection connection) throws RestException {
		return buildAnnotation(createAnnotationFromMap(sigPos), annotation.getAnnotation(), initialsAnnotation, profile, ltaAutoSig, sigPos, null, requestContext, connection);
	}

	@Override
	public StringBuilder getEmptyHtml() {
		List<String> templatePaths = new ArrayList<>(5);
		// Template priority: alternative actions, then OTP, then validator mode with a validation
		// action, then the standard page.
		if (hasAlternativeActions) {
			Logger.logSevere("Rendering Alternative Action Options HTML Template");
			templatePaths.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
			templatePaths.add("signatureportal/signatureportal_signature_alternative_action_options.html");
		} else if (otpRequired) {
			templatePaths.add("signatureportal/signatureportal_signature_otp.html");
			templatePaths.add("signatureportal/signatureportal_signature_otp_pattern.html");
		} else if (hasValidationAction && isValidatorMode) {
			templatePaths.add("signatureportal/signatureportal_signaturevalidator.html");
		} else {
			templatePaths.add("signatureportal/signatureportal_signature.html");

			// Approval 2 or 3 adds the OTP pattern and 6 or 7 adds the EID pattern. Any other
			// non-null id only logs an error; this includes 1 when it comes from the first of
			// several options.
			if (sigApprovalTypeId != null) {
				if (sigApprovalTypeId.intValue() == 2 || sigApprovalTypeId.intValue() == 3) {
					templatePaths.add("signatureportal/signatureportal_signature_otp_pattern.html");
				} else if (sigApprovalTypeId.intValue() == 6 || sigApprovalTypeId.intValue() == 7) {
					templatePaths.add("signatureportal/signatureportal_signature_eid_pattern.html");
				} else {
					Logger.logError("Can't add pattern for sig approval in SignatureEditor because the workflSigApprovalTypeId is " + sigApprovalTypeId);
				}
			}
		}

		// The templates are rendered in the order they were added.
		return renderPage(templatePaths.toArray(new String[0]));
	}

}

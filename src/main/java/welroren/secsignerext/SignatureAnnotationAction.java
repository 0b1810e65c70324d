/*
 * Answers read requests for signature annotations. It picks one of four lookups from the path
 * parameters present, checks rights, and delegates to SigAnnotationManager. A workflow context is
 * loaded first; the action-annotation and single-annotation lookups use it. The list and details
 * lookups take portfolio and step IDs from the path and pass two right names for that pair.
 * Updates only run a data-right check, and deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowContext;

public class SignatureAnnotationAction extends WorkflowPortfolioProcessor {

	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void handleRequest(RequestContext context, Connection con) throws SQLException, ServiceException, RestException {
		// Loaded before dispatch, so a failure here ends every read, including branches that never
		// use the context.
		final WorkflowContext workflowContext = loadContextFromParam(context, con);

		// singleparam
		// OR full parameters: workflowaction and initials
		// OR full parameters: workflowaction and not portfolio, workflowstep, user and sigannot
		if (getParamCount() == 1 && hasParams("WorkflowAction")
				|| (getParamCount() == 2 && hasParams("WorkflowAction") && hasParams("Initials"))
				|| (hasParams("WorkflowAction") && !(hasParams("Portfolio") || hasParams("WorkflowStep") || hasParams("User") || hasParams("SigAnnot")))) {
			result = getWorkflowActionAnnotations(workflowContext, context, con);
		} else if (hasParams("SigAnnot")) {
			// A non-numeric SigAnnot value makes Long.valueOf throw NumberFormatException.
			final Long annotationId = Long.valueOf(getStringParam("SigAnnot"));
			result = getAnnotationWithSettings(annotationId, workflowContext, context, con);
		} else {
			final Long stepId = getLongParamByName("WorkflowStep");
			final Long folderId = getLongParamByName("Portfolio");
			final String action = getStringParam("WorkflowAction");
			if (action != null) {
				// The action value goes through ObjectUtils.toIntOr with 0 as the fallback
				// argument and is then used as the annotation ID of the details lookup.
				final Integer actionId = ObjectUtils.toIntOr(ObjectUtils.asValue(action), 0);
				result = getSignatureAnnotationDetails(folderId, stepId, actionId, context, con);
			} else if (folderId != null) {
				result = getSignatureAnnotationList(folderId, stepId, context, con);
			} else {
				//the request does not fit any usable pattern -> bad request
				throw unknownParameter();
			}
		}
	}

	@Override
	protected void handleUpdate(RequestContext context, Connection con) throws RestException {
		assertDataRight("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation");
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowed();
	}

	private final Map<String, Object> getSignatureAnnotationList(Long portfolioId, Long workflowStepId, RequestContext context, Connection con) throws SQLException, RestException, ServiceException {
		// Both right names go to requireRightsForPair for this portfolio/step pair before the list
		// is fetched.
		requireRightsForPair(portfolioId, workflowStepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows");
		return ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationList(portfolioId, workflowStepId);
	}

	private final Map<String, Object> getSignatureAnnotationDetails(Long portfolioId, Long workflowStepId, int sigAnnotId, RequestContext context, Connection con) throws RestException {
		requireRightsForPair(portfolioId, workflowStepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows");

		// parseBoolean gives false for an absent or non-"true" value, so icons are included only
		// with includeicons=true; forInitials follows the Initials path parameter.
		final boolean includeIcons = Boolean.parseBoolean(getRequestParam("includeicons"));
		final boolean forInitials = hasParams("Initials");

		return ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationDetails(Long.valueOf(sigAnnotId), includeIcons, forInitials, getOrgId3());
	}

	private final Map<String, Object> getWorkflowActionAnnotations(WorkflowContext workflowContext, RequestContext context, Connection con) throws ServiceException, SQLException, RestException {
		// Unlike the list and details lookups, the portfolio and step IDs come from the query
		// parameters portfolioid and workflowstepid, not from the path.
		final Long folderId = getLongFirst("portfolioid");
		final Long stepId = getLongFirst("workflowstepid");
		requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");

		final boolean includeIcons = Boolean.parseBoolean(getRequestParam("includeicons"));
		final boolean forInitials = hasParams("Initials");

		return ServiceLocator.getInstance().getService(SigAnnotationManager.class).getActionAnnotations(workflowContext, includeIcons, forInitials, getOrgId3());
	}
        
    private final Map<String, Object> getAnnotationWithSettings(Long annotId, WorkflowContext workflowContext, RequestContext context, Connection con) throws RestException {
        //The rest services uses SP rights
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");
        
        // Icons are removed unless includeicons is "true" in any case.
        final boolean excludeIcons = !Boolean.parseBoolean(getRequestParam("includeicons"));
        
        final Map<String, Object> annotList = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationSettings(annotId.intValue(), workflowContext, getOrgId3());
        Map<String, Object> processedAnnotList = shouldProcess(annotList, excludeIcons);
        
        // The companion settings are read at the annotation ID plus 1000, so annotation 5 reads
        // settings 1005. They are nested under "externalannotsettings" with their icons always
        // kept.
        final int annotSettingsId = 1000 + annotId.intValue();
        final Map<String, Object> annotSettings = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationSettings(annotSettingsId, workflowContext, getOrgId3());
        processedAnnotList.put("externalannotsettings", shouldProcess(annotSettings, false));
        
        return processedAnnotList;
    }

    /**
     * Returns the annotation map, without the signer icon when {@code excludeIcons} is set.
     */
    private final Map<String, Object> shouldProcess(Map<String, Object> annotation, boolean excludeIcons) {
        return excludeIcons ? SigAnnotationManager.removeIcons(annotation) : annotation;
    }
}

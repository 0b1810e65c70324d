/*
 * Reads and updates the field values of form instances for external signature sessions. Both
 * handleRequest and handleUpdate need at least one URL parameter and then an external session,
 * checked in that order. A GET with includeformfieldvalues returns an instance's details with
 * field values, once its ID is found among the instances of the session's portfolio. A POST with
 * FormFieldValues forwards the first URL parameter, the session's step ID, all request parameters
 * and the language to FormWorkflowService. Deletes throw.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;

public class FormFieldValuesHandler extends WorkflowPortfolioProcessor {
	
	
	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	
	@Override
	/**
	 * Valid for an external session or a session with a user or SecSign ID.
	 */
	public boolean isSessionActive() {
		
		// Any external session counts as active; any other session needs a user or SecSign ID, but
		// both handlers then reject it in checkExternalSession.
		if(this.serverSession instanceof ExternalSignatureSession) {
			
			return true;
			
		} else {
			
			return this.serverSession != null && this.serverSession.hasUserOrSecSignId();
		}	
	}
	
	@Override
	protected void handleRequest(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException  {
		
		if(!hasUrlParams()) throw wrongParameterCount();
		
		checkExternalSession();

		if(hasRequestParam("includeformfieldvalues")) {
			
			this.result = getFormInstanceDetails(getLongParam(0), reqCtxt, conn);
			
		} else {
			
			// A GET without the includeformfieldvalues parameter ends with an
			// IllegalStateException rather than a RestException.
			throw new IllegalStateException();
		}
	}
	
	
	private final void checkExternalSession() throws ServiceException {
		if(! (this.serverSession instanceof ExternalSignatureSession) ) 
			throw new ServiceException("Error, expected a SignaturePortalExternSession, but got " + this.serverSession.getClass() );
	}
	
	
	private Map<String,Object> getFormInstanceDetails(final Long instanceId, final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {
		
		FormService formService = ServiceLocator.getInstance().getService(FormService.class);
		
		List<FormInstance> findByPortfolioId;
		FormInstanceService formInstanceService = new FormInstanceService(reqCtxt,getRequestContext());
		
		
		// The instance is loaded first, but its details are returned only if its id belongs to an
		// instance of the session's portfolio.
		FormInstance formInstance = formInstanceService.findById(instanceId, conn);

		final Long workflowPortfolioId = ((ExternalSignatureSession)this.serverSession).getPortfolioId();
		
		Map<String,Object> result;

		try {

			findByPortfolioId = formInstanceService.findByPortfolioId(workflowPortfolioId,conn);
			
			// Instance IDs are compared here, so instanceId must be one of the portfolio's
			// instances; for example, with instances 5 and 9, a request for 7 throws.
			List<Long> findFormByPortfolioId = findByPortfolioId.stream().map(v -> v.getId()).collect(Collectors.toList());
			
			if(!findFormByPortfolioId.contains(instanceId)) 
					throw new ServiceException("Access to form instance " + instanceId + " is not allowed, because it's not part of this external session");
			
			result = formService.getDetailsWithFieldValues(formInstance);
			
		} catch (SQLException | DatabaseException | DaoException e) {
			
			throw new ServiceException("Error while retrieving form instance details", e);
		}		
		
		return result;
	}
	

	@Override
	protected void handleUpdate(final RequestContext reqCtxt, final Connection conn) throws ServiceException, RestException {
		
		if(!hasUrlParams()) throw wrongParameterCount();

		checkExternalSession();
		
		if(hasParams("FormFieldValues")) {
			
			// The step ID, not the portfolio ID, is read from the session and passed as the second
			// argument.
			final Long workflowPortfolioId = ((ExternalSignatureSession)this.serverSession).getStepId();
			
			ServiceLocator.getInstance().getService(FormWorkflowService.class).updateFormInstanceForStep(getLongParam(0), workflowPortfolioId, getParameters(), getLanguageCode());
			
		} else {
			
			// A POST that has URL parameters but not FormFieldValues is answered as a server
			// error.
			throw serverError("Only POST with url parameter FormFieldValues is supported");
		}
	}
	
	@Override
	protected void handleDelete(final RequestContext reqCtxt, final Connection conn) throws RestException {

		throw methodNotAllowed();
	}
	
}

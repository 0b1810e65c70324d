/*
 * Serves form components and suggestions to signature portal sessions. isSessionActive admits any
 * external session, or another session that has a user or SecSign ID, but handleRequest then
 * rejects every non-external session. A GET without URL parameters returns suggestions from
 * SuggestionService. A GET with an ID and includeformcomponents returns that form's definition,
 * but only if it is a form of one of the session portfolio's instances. Updates go to
 * SuggestionService.handleSuggestionUpdate, and deletes throw.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;

public class FormComponentHandler extends WorkflowSignatureBase {

	
	@Override
	protected Set<Integer> getAllowedMethods( ){
		
		return READ_UPDATE_METHODS;
	}
	
	@Override
	/**
	 * Valid for an external session or a session with a user or SecSign ID.
	 */
	public boolean isSessionActive() {
		
		if(this.serverSession instanceof ExternalSignatureSession) {
			
			return true;
			
		} else {
			
			return this.serverSession != null && this.serverSession.hasUserOrSecSignId();
		}	
	}
	
	private SuggestionService suggestionService;

		
	@Override
	protected void handleRequest(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {

		if(! (this.serverSession instanceof ExternalSignatureSession) ) 
			throw new ServiceException("Error, expected a SignaturePortalExternSession, but got " + this.serverSession.getClass() );

		// Only the presence of includeformcomponents counts; its value is ignored.
		boolean includeformcomponents = hasRequestParam("includeformcomponents");
		
		if(!hasUrlParams()) {
			
			// showsuggestion stays null when the parameter is absent, so the service receives no
			// filter. Otherwise Boolean.valueOf turns "true" in any case into true and every other
			// value into false.
			Boolean showsuggestion = null;
			
			if(hasRequestParam("showsuggestion")) {
				
				showsuggestion = Boolean.valueOf(getRequestParam("showsuggestion"));
			}
		
			this.suggestionService = getService(SuggestionService.class, this);
			this.result = this.suggestionService.getSuggestions(showsuggestion, reqCtxt, conn);
		}
		
		// With URL parameters but no includeformcomponents, neither branch runs and the result is
		// left as it was.
		if(hasUrlParams() && includeformcomponents) {
			
			this.result = getFormComponentDetails(getLongParam(0), reqCtxt, conn);
		}
	}
	
	private final Map<String,Object> getFormComponentDetails(final Long componentId, final RequestContext reqCtxt, final Connection conn) throws RestException, SQLException, ServiceException {

		// The session's portfolio id is the key used to find the form instances.
		final Long workflowPortfolioId = ((ExternalSignatureSession)this.serverSession).getPortfolioId();
		
		final FormService formService;
		try {
			formService = ServiceLocator.getInstance().getService(FormService.class);
			FormInstanceService formInstanceService = new FormInstanceService(reqCtxt,getRequestContext());
			
			List<FormInstance> formInstance;
			try {
				
				formInstance = formInstanceService.findByPortfolioId(workflowPortfolioId,conn);
				
			} catch (SQLException | DatabaseException se) {
				
				// Lookup failures are rewrapped as ServiceException carrying the portfolio ID; a
				// DaoException, by contrast, falls to the outer catch and becomes a RestException.
				throw new ServiceException("Error while fetching form instance for workflowPortfolioId " + workflowPortfolioId + " Reason: " + se.getLocalizedMessage(), se);
			}

			// A portfolio with no form instances gets 404 before the membership check.
			if(formInstance.isEmpty()) throw new RestException("Form instance not found for workflowPortfolioId " + workflowPortfolioId, HttpURLConnection.HTTP_NOT_FOUND);
			
			// Form IDs are collected here, not instance IDs, so componentId must be a form used by
			// one of the portfolio's instances; a form used twice simply appears twice.
			List<Long> findFormByPortfolioId = formInstance.stream().map(v -> v.getFormId()).collect(Collectors.toList());
			
			if(!findFormByPortfolioId.contains(componentId)) 
				throw new ServiceException("Access to form " + componentId + " is not allowed, because it's not part of this external session");
			
			new FormMapper(reqCtxt,getRequestContext());
			
			// The form is returned in the request's language code.
			return formService.getForm(componentId, getLanguageCode());
			
		} catch (DaoException de) {
			
			throw new RestException("Error while getting form component details", de);
		}
	}
	
	
	@Override
	protected void handleUpdate(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {
		
		SuggestionService handler = getService(SuggestionService.class, this);
		this.result = handler.handleSuggestionUpdate(reqCtxt, conn);
	}

	@Override
	protected void handleDelete(final RequestContext reqCtxt, final Connection conn) throws RestException {

		throw methodNotAllowed();
	}
}

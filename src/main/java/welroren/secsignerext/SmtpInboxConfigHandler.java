/*
 * Exposes the organisation's SMTP inbox configuration as a REST resource that can be read and
 * updated but not deleted. GET and POST both reject URL parameters, check separate data rights and
 * delegate to SmtpInboxConfigService for the current organisation. GET turns the returned transfer
 * object into a map. POST fills a new transfer object from the request parameters, passes it to
 * the service and answers with an empty map. Data-access and configuration parse failures from the
 * service become server errors that keep the cause.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

public class SmtpInboxConfigHandler extends RestRequest{

	private static final Set<Integer> getPostMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getPostMethods;
	}

	@Override
	protected void handleRequest(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
	
		Logger.logTrace("Received GET for SmtpInboxConfiguration");
		
		if (hasUrlParams()) {
			throw wrongParameterCount();
		}
		
		if (!hasDataRight("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get smtp inbox configuration details.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		try {
			SmtpInboxTO inbox = ServiceLocator.getInstance().getService(SmtpInboxConfigService.class).getInboxConfig(getOrgId());
			result = BaseTransferObject.toMap(inbox);
		} catch (DaoException e) {
			throw serverErrorWithCause("Could not get smtp inbox config", e);
		}

	}

	@Override
	protected void handleUpdate(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
	  
	  Logger.logTrace("Received POST for SmtpInboxConfiguration");
	  
	  if (hasUrlParams()) { 
	    throw wrongParameterCount(); 
	  }
	
	  if (!hasDataRight("welroren.secsignid.rest.v1.SmtpInboxConfiguration.updateSmtpInboxConfiguration")) {
	    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the smtp inbox configuration.", HttpURLConnection.HTTP_FORBIDDEN);
	  }
	  
	  SmtpInboxTO inboxTO = BaseTransferObject.fillFromMap(getParameters(), new SmtpInboxTO());
	  
	  try {
  
	    ServiceLocator.getInstance().getService(SmtpInboxConfigService.class).updateInboxConfig(inboxTO, getOrgId());
    
	  } catch (ConfigParseException | DaoException e) {
	    throw serverErrorWithCause("Could not update smtp inbox config", e);
	  }
	  
    // The empty map is set only after the service call returns. A failed update never reaches this
    // line, so the client receives the error instead.
    result = Collections.emptyMap();
    
	}
	 
	@Override
	protected void handleDelete(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
	  throw methodNotAllowed();
	}

}

/*
 * Answers read requests for the "secsignid" parameter by passing it, the optional "email"
 * parameter and the org id to getAppCreationQrCode. It refuses updates and deletes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class SecSignIdLookupHandler extends RestRequest{

	@Override
	protected void handleRequest(RequestContext rc, Connection con) throws RestException {
		final String userSecSignIdParam = getRequestParam(new String[]{"secsignid"});
		
		// A missing or empty secsignid gives a wrong-parameter-count error. The email parameter is
		// passed through even when it is absent.
		if (!StringUtil.isNullOrEmpty(userSecSignIdParam)) {
			result = getAppCreationQrCode(userSecSignIdParam, getRequestParam(new String[] {"email"}), getOrgId(), rc, con);
		} else {
		    throw wrongParameterCount();
		}
	}

	@Override
	protected void handleUpdate(RequestContext rc, Connection con) throws RestException {
	    throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext rc, Connection con) throws RestException {
        throw methodNotAllowed();	
	}
	
	@Override
	protected Set<Integer> getAllowedMethods() {
		return READ_METHODS;
	}
}

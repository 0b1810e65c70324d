package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class SecSignIdLookupHandler extends RestRequest{

	@Override
	protected void handleGet(RequestContext rc, Connection con) throws RestException {
		final String userSecSignIdParam = getRequestParam(new String[]{"secsignid"});
		
		if (!StringUtil.isNullOrEmpty(userSecSignIdParam)) {
			result = buildCreationQrCode(userSecSignIdParam, getRequestParam(new String[] {"email"}), getOrgId(), rc, con);
		} else {
		    throw wrongParameterCount();
		}
	}

	@Override
	protected void handlePost(RequestContext rc, Connection con) throws RestException {
	    throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext rc, Connection con) throws RestException {
        throw methodNotAllowed();	
	}
	
	@Override
	protected Set<Integer> getAllowedIds() {
		return PUBLIC_IDS;
	}
}

/*
 * Serves a read-only REST resource that lists SAML attribute format types. A GET without URL
 * parameters checks the caller's data right, loads every format type record over the given
 * connection and returns them in a map keyed by record id as a string. A GET with URL parameters
 * leaves the result untouched. Update and delete always fail as not allowed, and getAllowedMethods
 * reports the read set.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;

public class SamlAttrTypeHandler extends RestRequest {

	@Override
	protected void handleRequest(RequestContext rctx, Connection con) throws SQLException, RestException {
		if (!hasUrlParams()) {
			result = listSamlAttributeTypes(rctx, con);
		}
	}

	@Override
	protected void handleUpdate(RequestContext rctx, Connection con) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext rctx, Connection con) throws RestException {
		throw methodNotAllowed();
	}

	private final Map<String, Object> listSamlAttributeTypes(RequestContext rctx, Connection con)
			throws SQLException, RestException {
		// The check reuses the right for creating a SAML service provider, so only callers who may
		// create providers can read the format types.
		if (!hasDataRight("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider")) {
			throw new RestException(
					"User '" + CurrentUser.getUserName() + "' is not allowed to get list of saml attribute types.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Map<String, Object> attrTypeMap = new HashMap<String, Object>();

		SamlAttrFrmtTypeDao attrFrmtTypeDao = new SamlAttrFrmtTypeDao(rctx, getRequestContext());

		List<SamlAttrFrmtType> attrTypes = attrFrmtTypeDao.findAll(con);
		// Records with the same id overwrite each other in the map, and an empty table yields an
		// empty map.
		for (SamlAttrFrmtType attrFrmtType : attrTypes) {
			Map<String, Object> attrTypeItem = toBaseMap(attrFrmtType);
			attrTypeMap.put(String.valueOf(attrFrmtType.getRecordId()), attrTypeItem);
		}

		return attrTypeMap;
	}

	private static final Set<Integer> getOnlyMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getOnlyMethods;
	}

}

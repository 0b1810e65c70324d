/*
 * Returns the stored SMS history of one SecSign ID, for reads only; updates and deletes are
 * refused. The history map from SmsHistoryDao gets the resolved user name added under
 * "smshistoryuser" and is rendered as an HTML table.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsHistoryHandler extends RestRequest {

	private static final Set<Integer> ALLOWED_READ_METHODS = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_READ_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext aReq, Connection aConn) throws SQLException, RestException {
		// Fails before any lookup, so the session's own ID that the first branch below falls back
		// to is never null.
		if (serverSession.getSecSignId() == null) { throw new IllegalArgumentException("LoggedIn SecSign ID null"); }

		final SecSignID ssId;

		// only users with the data right may request the history of another user
		if (!hasDataRight("welroren.secsignid.rest.v2.SmsHistory.getSmsHistory") || getParamCount() != 1) {
			ssId = serverSession.getSecSignId();
		}
		else {
			final String userToGetHistory = getParamAt(0);
			ssId = findSecSignIdInOrg(userToGetHistory, true, aReq, aConn);
		}

		result = new SmsHistoryDao(aReq, getRequestContext()).findHistoryByUser(ssId, aConn);
		result.put("smshistoryuser", ssId.getUserName());
	}

	@Override
	protected void handleUpdate(RequestContext aReq, Connection aConn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext aReq, Connection aConn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder getEmptyHtml() {
		return renderMap(result, "sms_history", true);
	}
}

/*
 * Returns the audit log entries for one SecSignID's user ID, optionally filtered by a profile
 * change type, together with that SecSignID's user name; only read methods are allowed. Callers
 * with the history right may name another SecSignID in the org as the single URL parameter, and
 * everyone else gets their own history.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class ProfileHistoryEndpoint extends RestRequest {

	private static final Set<Integer> readOnlyMethods = READ_METHODS;

    @Override
	protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }

    @Override
    protected void handleRequest(final RequestContext context, final Connection conn) throws ServiceException, RestException {
        final SecSignID secSignId;
        // Missing the right, or giving anything other than one parameter, silently falls back to
        // the caller's own SecSignID instead of failing.
        if (!hasDataRight("welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory") || getParamCount() != 1) {
            secSignId = serverSession.getSecSignId();
        } else {
            final String secSignIdValue = getParamAt(0);
            secSignId = findSecSignIdInOrg(secSignIdValue, true, context, conn);
        }
        final AuditLogger logger = new AuditLogger(context, getRequestContext());

        Long entryType = null;
        if (hasRequestParam("profileChangeType")) {
            // A non-numeric profileChangeType makes Long.valueOf throw NumberFormatException;
            // without the parameter, the type filter stays null.
            entryType = Long.valueOf(getStringFirst(new String[] {"profileChangeType"}));
        }
        result = AuditLogger.toResultMap(logger.findEntries(secSignId.getUserIdId(), entryType, conn));
        // The user name is added after the entries, under the key profilehistoryuser.
        result.put("profilehistoryuser", secSignId.getUserName());
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return renderMap(result, "profile_history", true);
    }
}

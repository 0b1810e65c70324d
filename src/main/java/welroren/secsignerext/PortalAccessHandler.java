/*
 * Serves read-only requests that list the shared portal accesses of one user. The user comes from
 * the URL parameters when there are any, otherwise from the session. Each access is put into the
 * inherited result map under its id as a string. Updates and deletes are refused, and the empty
 * HTML view is the portal template.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class PortalAccessHandler extends ExternalSessionBase {

    private static final Set<Integer> GET_METHODS = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return GET_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        final Long userId;

        if (hasUrlParams()) {
            userId = resolveUserId(true, requestContext, connection);
        } else {
            userId = getSessionUserId();
        }


        PortalService portalService = getPortalService();
        for (SharedAccess sharedAccess : portalService.listSharedAccessForUser(userId)) {
            // Keys are the id's toString, so numeric ids become string keys in the response; for
            // example, id 17 gives key "17".
            result.put(sharedAccess.getId().toString(), portalService.getSharedAccessMap(sharedAccess));
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return getTemplate("portal/portal.html");
    }

}

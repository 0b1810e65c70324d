package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Serves the static portal page for reads and updates alike. Delete is refused.
 */
public class StaticPageHandler extends PortalPageBase {

    private static final Set<Integer> staticPageMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return staticPageMethods;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        this.revokeRights(ApiMethodNames.portalConfigMethods);
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        this.revokeRights(ApiMethodNames.portalConfigMethods);
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }
}

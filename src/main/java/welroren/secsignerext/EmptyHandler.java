/*
 * Portal handler limited to READ_METHODS whose read hook does nothing, so the response carries
 * whatever result the base class prepares. The update and delete hooks always reject the call with
 * methodNotAllowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class EmptyHandler extends PortalPageBase {
    private static final Set<Integer> defaultMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultMethods;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }
}

/*
 * Read-only endpoint that returns the folder tree for the folder id in the first path segment, or
 * for getDefaultId() when no segment is given. The "idonly" flag asks the service for ids only.
 * Updates and deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class ItemByIdHandler extends PortalPageBase {

    private static final Set<Integer> defaultMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultMethods;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        Long folderId;
        if (this.hasUrlParams()) {
            folderId = this.getLongParam(0);
            // A null id from the first segment is refused with unknownParameter instead of being
            // passed to the service.
            if (folderId == null) {
                throw this.unknownParameter();
            }
        } else {
            folderId = this.getDefaultId();
        }
        Boolean returnIdOnly = this.hasRequestParam("idonly");
        this.result = this.getPortalService().getFolderTreeMap(folderId, returnIdOnly);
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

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
        this.serveStaticPage(ConfirmItemType.portalConfigMethods);
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        this.serveStaticPage(ConfirmItemType.portalConfigMethods);
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }

    /**
     * Serves the static portal page (the portal template of getEmptyHtml, the result stays empty) to a user
     * holding one of the given rights; others get a 403.
     */
    private void serveStaticPage(String[] rights) throws RestException {
        ServiceLocator.getInstance().getRightService().requireAnyRight(rights);
    }
}

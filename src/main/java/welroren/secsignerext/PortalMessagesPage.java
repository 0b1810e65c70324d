/*
 * A read-only portal page whose HTML is the portal-messages template. A read adds nothing to the
 * result, and update or delete are refused as not allowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PortalMessagesPage extends PortalPageBase
    {
    private static final Set<Integer> requestOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestOnlyMethods;
        }

    /**
     * Adds no entries to the result on a read.
     */
    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
        {

        }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
        {
        throw methodNotAllowed();
        }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
        {
        throw methodNotAllowed();
        }

    /**
     * The page's HTML comes from the portal-messages template via getTemplate.
     */
    @Override public StringBuilder getEmptyHtml()
        {
        return getTemplate("portal/portal-messages.html");
        }
    }

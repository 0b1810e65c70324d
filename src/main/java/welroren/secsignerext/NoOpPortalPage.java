/*
 * A portal page that allows only reads and adds nothing to the result for them. Update and delete
 * are refused as not allowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class NoOpPortalPage extends PortalPageBase
    {
    /**
     * The inherited read-only set; handleUpdate and handleDelete also throw if reached.
     */
    private static final Set<Integer> requestOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestOnlyMethods;
        }

    /**
     * Adds no entries to the result.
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
    }

/*
 * Accepts only the read methods and adds nothing to the result on a read. Update and delete are
 * refused as not allowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class EmptyLoginHandler extends RestRequest implements OtpCapable
    {
    public EmptyLoginHandler()
        {
        }

    private static final Set<Integer> requestOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestOnlyMethods;
        }

    /**
     * A read adds no entries to the result.
     */
    @Override
    protected void handleRequest(RequestContext context, Connection conn)
        {
        }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException
        {
        throw methodNotAllowed();
        }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException
        {
        throw methodNotAllowed();
        }
    }

/*
 * Restricted to the base class's read methods; a read adds no data, while updates and deletes both
 * throw methodNotAllowed.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.Set;
import welroren.secsignerext.OtpCapable;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestRequest;

public class ReadOnlyLoginHandler extends RestRequest implements OtpCapable
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return READ_METHODS;
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }

    /**
     * Nothing is written into the response here, so a read carries no data from this class.
     */
    @Override
    protected void handleRequest(RequestContext ctx, Connection conn)
    {
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }
}

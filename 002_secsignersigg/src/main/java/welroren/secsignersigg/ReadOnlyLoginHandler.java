package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.Set;
import welroren.secsignerext.RequestContext;

/**
 * Login step with no request handling of its own. GET adds nothing to the response, while POST and
 * cancel are rejected.
 */
public class ReadOnlyLoginHandler extends RestRequestHandler implements LoginStepHandler
{
    @Override
    protected Set<Integer> getValidStates()
    {
        return READ_METHODS;
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void handleGet(RequestContext ctx, Connection conn)
    {
    }

    @Override
    protected void doCancel(RequestContext ctx, Connection conn)
            throws RestException
    {
        throw methodNotAllowed();
    }
}

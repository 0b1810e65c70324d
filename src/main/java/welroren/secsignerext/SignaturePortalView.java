/*
 * Read-only signature portal view endpoint that only rejects guests and produces no result;
 * updates and deletes are refused. Sessions of type ExternalSignatureSession always count as
 * active.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class SignaturePortalView extends WorkflowSignatureBase {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    public boolean isSessionActive() {
        // Such a session counts as active without asking its own state; a missing session is
        // inactive.
        if (serverSession instanceof ExternalSignatureSession)
            return true;
        if (serverSession != null)
            return serverSession.isActive();
        return false;
    }

    @Override
    protected boolean usesDatabaseTransaction() {
        return super.usesDatabaseTransaction();
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws RestException {

        //check guest (do not handle guest)
        if (isGuest())
            throw guestNotAllowed();

    }


    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

}

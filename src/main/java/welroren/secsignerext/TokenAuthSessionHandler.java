/*
 * Checks the caller's data rights for token auth session calls and then hands the work to the base
 * handler. A request without URL parameters needs the start right, one with a single parameter
 * needs the state right, and a DELETE with one parameter needs the cancel right; other parameter
 * counts reach the base class unchecked.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Token auth session handling.
 */
public class TokenAuthSessionHandler extends AbstractAuthHandler {

    @Override
    protected void handleRequest(RequestContext request, Connection con) throws SQLException, ServiceException, RestException {
        if (getParamCount() < 1) {
            if (!hasDataRight("welroren.secsignid.rest.v2.TokenAuthSession.startTokenAuthSession")) {
                throw new RestException(
                    "User '" + serverSession.getUserName() + "' is not allowed to create token auth session.",
                    403
                );
            }
        } else if (getParamCount() == 1) {
            if (!hasDataRight("welroren.secsignid.rest.v2.TokenAuthSession.getTokenAuthSessionState")) {
                throw new RestException(
                    "User '" + serverSession.getUserName() + "' is not allowed to get token auth session state.",
                    403
                );
            }
        }
        // Runs only after the rights check. The redirect below reads state and result as this base
        // call leaves them, and fires only for a single-parameter request whose state is 3.
        super.handleRequest(request, con);

        if (getParamCount() == 1 && state == 3) {
            handleSessionRedirect(request, con, (String)result.get("secsignidusername"));
        }
    }

    @Override
    protected void handleDelete(RequestContext request, Connection con) throws SQLException, ServiceException, RestException {
        if (getParamCount() == 1) {
            if (!hasDataRight("welroren.secsignid.rest.v2.TokenAuthSession.cancelTokenAuthSession")) {
                throw new RestException(
                    "User '" + serverSession.getUserName() + "' is not allowed to cancel token auth session.",
                    403
                );
            }
        }
        super.handleDelete(request, con);
    }

}

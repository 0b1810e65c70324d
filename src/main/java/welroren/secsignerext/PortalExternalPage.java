/*
 * Serves a portal page reached through an external link whose secret is the last path parameter,
 * with no login required. Before each request it makes sure the server session is a portal session
 * of type 25 for that link. It opens one when there is none, ends and reopens it when the link
 * secret differs, and rejects any other session type with 401. Opening loads the link's
 * shared-access object and ends the new session if that load fails.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PortalExternalPage extends PortalPageBase
    {
    @NotNull
    private String externalLinkId;

    private static final Set<Integer> requestOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
        {
        return requestOnlyMethods;
        }

    @Override
    protected boolean requiresLogin(Connection conn)
        {
        return false;
        }

    @Override
    protected void beforeHandle(RequestContext context, Connection conn) throws RestException
        {
        // Must be set before loadExternalSession runs, since that method reads this field.
        externalLinkId = getParamAt(getParamCount() - 1);
        if (serverSession == null)
            {
            serverSession = loadExternalSession();
            }
        else if (serverSession.getSessionType() != 25)
                {
                throw new RestException("The url PortalExternal canot be called with the type of session: " + serverSession, 401);
                }
        else if (!((PortalSession)serverSession).matchesLinkSecret(externalLinkId))
            {
            // The old session is ended before a fresh one for the new link takes its place.
            serverSession.endSession();
            serverSession = loadExternalSession();
            }
        }

    private final ServerSession loadExternalSession() throws RestException
        {
        PortalSession ps = (PortalSession) openSession(null, externalLinkId, 25, true);
        try
            {
            ps.setSharedAccess(getPortalService().findSharedAccess(externalLinkId));
            return ps;
            }
        catch (ServiceException | SQLException | RestException exc)
            {
            // The session opened just above is ended, so a failed load does not leave it open.
            ps.endSession();
            throw new PortalAccessException("Could not load the shared access object for the external link.", exc);
            }
        }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
        {
        if (serverSession != null)
            {
            }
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

    @Override public StringBuilder getEmptyHtml()
        {
        // The page's HTML is the portal-external template.
        return getTemplate("portal/portal-external.html");
        }
    }

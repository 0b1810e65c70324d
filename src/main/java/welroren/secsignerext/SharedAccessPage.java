/*
 * Read-only REST page that lists the pending shared accesses of one user. With URL segments the
 * user is resolved from the request, otherwise the session user is taken. Update and delete always
 * fail as not allowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessPage extends ExternalSessionBase
{
	/**
	 * Only read methods are allowed, so the update and delete handlers below are not expected to
	 * be reached.
	 */
	private static final Set<Integer> sharedAccessMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return sharedAccessMethods;
	}


	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		final Long userId;

		if(this.hasUrlParams())
			userId = this.resolveUserId(true, requestContext, connection);
		else
			userId = this.getSessionUserId();

		final PortalService portalService = this.getPortalService();

		// Each pending shared access is put under its ID as text, so the result maps IDs to access
		// maps.
		for(SharedAccess sharedAccess : portalService.listPendingSharedAccess(userId))
			result.put(sharedAccess.getId().toString(), portalService.getSharedAccessMap(sharedAccess));
	}


	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		throw methodNotAllowed();
	}


	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		throw methodNotAllowed();
	}


	@Override
	public StringBuilder getEmptyHtml()
	{
		// Without data the page renders the same portal template as the portal pages.
		return getTemplate("portal/portal.html");
	}
}

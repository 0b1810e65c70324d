/*
 * Base for the portal REST pages: requests are refused with 404 when the licence lacks the portal
 * option, before the usual method check runs. Dispatch turns authentication failures into an
 * "exception" entry with status 401 in the result and access failures into a thrown 403. The
 * parameter map is built once per page and cached in a case-insensitive TreeMap, which every
 * parameter lookup below then uses.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all REST pages of the SecSign ID Portal. It checks the portal licence option, maps authentication and
 * access errors and makes the request parameters case-insensitive.
 */
public abstract class PortalPageBase extends RestRequest
{
	@Override
	protected void checkMethodAllowed() throws RestException
	{
		if(!RequestContext.current().getLicence().isPortalEnabled())
		{
			Logger.logError("No user is allowed to access the SecSign ID Portal. Licence option is missing. Inform the administrator.");
			// A missing licence option answers like a missing page (404) and only the log names
			// the reason.
			throw new RestException(notFoundMessage(),
									404);
		}

		super.checkMethodAllowed();
	}


	@Override
	protected void dispatch(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		try
		{
			super.dispatch(requestContext, connection);
		}
		catch(AuthenticationException ae)
		{
			// The authentication failure is not rethrown; it is stored in the result with status
			// 401 and its error code as the only detail.
			result.put("exception", new RestException(ae.getMessage(),
													  401,
													  new String[] { String.valueOf(ae.getErrorCode()) },
													  ae));
		}
		catch(AccessDeniedException ade)
		{
			throw new RestException(ade.getMessage(),
									403,
									ade);
		}
	}


	protected PortalService getPortalService() throws RestException
	{
		// Fails with a NullPointerException when the service locator has no portal service.
		return Objects.requireNonNull(ServiceLocator.getInstance().getService(PortalService.class), "Cannot process request. Portal Service is null.");
	}


	/**
	 * The folder used when the request names none: the session user's root folder.
	 */
	protected Long getDefaultId() throws ServiceException, RestException
	{
		return this.getPortalService().getRootFolder(this.getSessionUserId()).getId();
	}


	protected boolean isHomeView()
	{
		return this.params.isSegmentEqual(0, "Home");
	}


	@Override
	public boolean hasRequestParam(String paramName)
	{
		// Goes through the case-insensitive map, so "Pinned" and "pinned" both match.
		return this.getParameters().containsKey(paramName);
	}


	@Override
	public @NotNull Map<String, Object> getParameters()
	{
		// The map is built only once per page, on the first call.
		if(this.parameters != null)
			return this.parameters;

		final Map<String, Object> caseSensitiveParams = super.getParameters();
		this.parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Keys that differ only in case collapse into one entry, keeping the value put last.
		this.parameters.putAll(caseSensitiveParams);

		return this.parameters;
	}


	@Override
	public StringBuilder getEmptyHtml()
	{
		return getTemplate("portal/portal.html");
	}
}

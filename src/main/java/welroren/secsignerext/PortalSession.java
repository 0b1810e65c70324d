/*
 * Server session for portal access by a link secret rather than a named login. The secret is
 * required at construction and drives both matching and the session's hash ID, which also serves
 * as the log prefix. The session may carry a shared access set after creation.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;

public class PortalSession extends ServerSession
{
	@NotNull
	private final String linkSecret;
	private SharedAccess sharedAccess;


	public PortalSession(String id, String linkSecret, InetAddress clientIp, String clientHost, Long userId) throws RestException
	{
		// The second constructor argument is passed as null.
		super(id, null, clientIp, clientHost, userId);
		// The secret may not be null, which keeps the hash ID and matching below free of null
		// checks.
		this.linkSecret = Objects.requireNonNull(linkSecret, "Cannot create portal external session. Link secret is null.");
	}


	@Override
	public int getSessionType()
	{
		// The fixed session type number that identifies portal sessions.
		return 25;
	}


	@Override
	protected String getSessionCookieName()
	{
		return "secsign-server-portal-session-id";
	}


	@Override
	public Map<String, Object> getExtraAttributes(RequestContext requestContext, Connection connection)
	{
		return new HashMap<>();
	}


	@Override
	protected void initSession(Connection connection) {}


	public SharedAccess getSharedAccess()
	{
		return sharedAccess;
	}


	public void setSharedAccess(SharedAccess sharedAccess)
	{
		this.sharedAccess = sharedAccess;
	}


	@NotNull
	public String getLinkSecret()
	{
		return linkSecret;
	}

	
	public boolean matchesLinkSecret(@NotNull String secret)
	{
		// Matching ignores case, so the same secret in upper or lower case is accepted.
		return getLinkSecret().equalsIgnoreCase(secret);
	}
	

	@Override
	public @NotNull String getLogPrefix()
	{
		// Logs carry the hash of the link secret instead of the secret itself.
		return String.valueOf(getHashId());
	}


	@Override
	public final @NotNull Long getHashId()
	{
		return hashToLong(linkSecret);
	}


	@Override
	public String getDisplayName()
	{
		return null;
	}


	@Override
	public String getUserName()
	{
		return null;
	}


	@Override
	public boolean hasUserOrSecSignId()
	{
		// Reports true without any user name, which this session always leaves null.
		return true;
	}
}

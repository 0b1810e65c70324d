/*
 * Holds a session for a user who signs in through an external identity provider, keeping the
 * external user name, the login handler and the provider next to the base session data. When the
 * session is initialised, the external name, or the login identifier if no name is set, is stored
 * for the user's ID first. Only then does the base initialisation run, so a failure while storing
 * stops the session from being set up.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcIdentityProv;

public class ExternalUserContext extends ExternalUserSession {

	private String externUserName;	
	private GraphApiClient loginHandler;
	private OidcIdentityProv identityProvider;
	
	public ExternalUserContext (String sessionId, String externUserName, InetAddress clientAddress, String userAgent, Long secSignIdUserId) {
		super (sessionId, externUserName, clientAddress, userAgent, secSignIdUserId);
	}
	
	@Override
	public int getSessionType () {
		return 7;
	}

	@Override
	protected void initSession (Connection con) throws RestException {
		String secSignId = getLoginIdentifier();

		String extUserName = getExternUserName();
		// An unset or empty external name falls back to the login identifier, so a value is always
		// written.
		if (StringUtil.isNullOrEmpty(extUserName)) {
			extUserName = secSignId;
		}
		
		RequestContext requestContext = RequestContext.current ();
		PasswordService secSignIdBl = new PasswordService (requestContext, null);
		try {
			// 11 is the key of the extern user name in the extended person data
			secSignIdBl.setExtPersonDataValues (secSignId, getUserId (), 11, new String [] {extUserName}, con);
		}
		catch (Exception e) {
			throw new RestException ("Could not link the extern user '" + externUserName + "' to the SecSignId '" + secSignId + "'.", e);			
		}
		// Runs only after the link is stored; any exception from the store is wrapped in a
		// RestException and skips the base initialisation.
		super.initSession (con);
	}

	public String getIdentityProviderName () {
		if (identityProvider == null) {
			return null;
		}
		return identityProvider.getName();
	}

	public String getExternUserName () {
		return externUserName;
	}

	public void setExternUserName (String externUserName) {
		this.externUserName = externUserName;
	}

	public void setLoginHandler (GraphApiClient loginHandler) {
		this.loginHandler = loginHandler;
	}

	public GraphApiClient getLoginHandler () {
		return loginHandler;
	}

	public OidcIdentityProv getIdentityProvider () {
		return identityProvider;
	}

	public void setIdentityProvider (OidcIdentityProv identityProvider) {
		this.identityProvider = identityProvider;
	}

	/**
	 * Decides by whether the provider's single sign-on location contains a fixed host name, so a
	 * provider with a sign-on location must be set before this is called.
	 */
	public boolean isMicrosoftOnlineLogin () {
		OidcIdentityProv identityProvider = getIdentityProvider();
		String singleSignOnLocation = identityProvider.getSingleSignOnLocation();
		return singleSignOnLocation.contains("login.microsoftonline.com");
	}

}

/*
 * Drives a two-step login over REST. An update with name and password checks the password and
 * loads auth details into the result. If the user has no mobile device, or the check is switched
 * off in the server config, it also starts and authenticates the auth session at once. A GET with
 * one id loads that auth session, and for state 3 adds the external person id and a redirect URL.
 * A DELETE with one id cancels the session. Each path checks its own data right first, and the
 * inherited authState is tested after loadAuthSession returns.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class TwoStepAuthRestHandler
		extends AbstractAuthHandler{

	private static final Set<Integer> FULL_METHODS = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods(){
		return FULL_METHODS;
	}

	@Override
	protected void handleRequest( final RequestContext requestContext,
	                                    final Connection connection ) throws RestException{
		// Exactly one URL parameter, the auth session id, is accepted; a non-numeric id throws
		// NumberFormatException from Long.parseLong.
		if(getParamCount() == 1){
			//check state and supplementary auth session data for a two step authentication
			final String rightId = "welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState";
			if( hasDataRight(rightId)){
				result = loadAuthSession(Long.parseLong(getParamAt(0)), serverSession, requestContext, connection);
				// Only state 3 adds extpersonid and sendredirect; in any other state the loaded
				// map is returned as it is.
				if(3 == authState){
					//include authentication details if the auth session has state 3
					final String secSignIdName = (String)result.get("secsignidusername");
					final String extPersonId = resolveExtPersonId(secSignIdName, requestContext, connection);
					result.put("extpersonid", extPersonId);

					// Runs before the redirect lookup and uses the name read from the loaded
					// result.
					prepareAuthSession(requestContext, connection, secSignIdName);

					try{
						final SecSignID userForRedirect
								= loadSecSignId(secSignIdName, requestContext, connection);
						final String url
								= buildRedirectUrl(userForRedirect, true, requestContext, connection);
						result.put("sendredirect", url);
					}catch(SQLException | ServiceException e){
						throw new RestException("Cannot get redirect url "
								+ "as the authentication session has state " + authState, 500, e);
					}
				}
			}else{
				throw new RestException("User '" + serverSession.getUserName()
						+ "' is not allowed to check state of a two step authentication for a SecSign ID.", 403);
			}
		}else{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void handleUpdate( final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		// Credentials come from request parameters, so URL parameters are rejected.
		if(hasUrlParams()){
			throw wrongParameterCount();
		}

		final String rightId = "welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth";
		if( ! hasDataRight(rightId)){
			throw new RestException("User '" + serverSession.getUserName()
					+ "' is not allowed to start two step authentication for a SecSign ID.", 403);
		}

		final String secSignIdName = getRequestParam("secsignid");
		logger.logInfo("Start two step authentication for SecSign ID '" + secSignIdName + "'.");

		// Set to false before any check, so the result holds false until the password check below
		// replaces it.
		result.put("pwdcorrect", Boolean.FALSE);//add pwd correct flag in case processing fails later

		final String password = getRequestParam("password");
		// A missing name, an unknown ID, a throwing check and a wrong password all answer with the
		// same 401 message.
		if(secSignIdName == null || password == null){
			logger.logWarning("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
			throw new RestException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
		}else{
			logger.logInfo("Verify posted data 'password' for SecSign ID '" + secSignIdName + "'.");
			final SecSignID userToVerify = findSecSignId(secSignIdName, false, requestContext, connection);

			if(userToVerify == null){
				logger.logWarning("No SecSignID with username '" + secSignIdName
						+ "' to verify password for request " + getPackagePath());
				throw new RestException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
			}

			final AuthService authService = getAuthService();

			final boolean pwdCorrect;
			try{
				// same check as the twin TwoStepAuthHandler (PasswordCheckAction.verifyPassword)
				pwdCorrect = getSecSignIdBl().checkPassword(userToVerify, password, false, connection);

			}catch( final Exception e ){
				throw new RestException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401, e);
			}

			result.put("pwdcorrect", pwdCorrect);
			// Details are merged into the result here; the step below reads authsessionid from
			// this merged map and only logs an error if it is absent.
			if(pwdCorrect){//prepare authentication details for the RestHandler
				final Map<String, Object> details = loadAuthDetails(userToVerify.getUserName(), requestContext, connection);
				result.putAll(details);
			}else{
				throw new RestException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
			}

			//immediately authenticate the session for the given SecSignID
			//  if the user has no mobile device or the authentication is switched off in the properties
			boolean authDisabled = false;
			try{
				// authDisabled means the user has no mobile device; a failing device lookup stops
				// the request with 500.
				authDisabled = ! authService.hasMobileDevices(userToVerify, connection);
			}catch( final EmailPatternException | DatabaseException e1 ){
				throw new RestException("Can't get devices for '" + secSignIdName + "'.", 500, e1);
			}
			if(authDisabled){
				logger.logWarning("Will skip the SecSign ID authentication because the user has no mobile device yet!");
			}else if(requestContext.getServerConfig().isDisabledInProperties()){
				logger.logWarning("Will skip the SecSign ID authentication because it is switched off in the properties file! Never do this on a production machine!");
			}
			// Either condition, no device or the config switch, starts the session and
			// authenticates it immediately for the verified user, passing no device.
			if(authDisabled || requestContext.getServerConfig().isDisabledInProperties()){
				final Long authSessionId = (Long)result.get("authsessionid");

				if(authSessionId == null){
					logger.logError("Auth session ID to authenticate immediately not found.");
				}else{
					try{
						authService.startSession(authSessionId.longValue(), getOrgId3());
						authService.authenticateSession(authSessionId.longValue(), null, userToVerify, null, connection);
					}catch( final Exception e ){
						logger.logStackTrace(e);
						logger.logError("Could not authenticate automatically the authentication session '" + authSessionId + "' of SecSign ID '" + secSignIdName + "': " + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	protected void handleDelete( final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		// Cancelling also takes exactly one session id, parsed with Long.parseLong.
		if(getParamCount() == 1){
			final String rightId = "welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth";
			if(hasDataRight(rightId)){
				result = cancelAuthSession(Long.parseLong(getParamAt(0)), serverSession, requestContext, connection);
			}else{
				throw new RestException("User '" + serverSession.getUserName()
						+ "' is not allowed to cancel two step authentication for a SecSign ID.", 403);
			}
		}else{
			throw wrongParameterCount();
		}
	}
}

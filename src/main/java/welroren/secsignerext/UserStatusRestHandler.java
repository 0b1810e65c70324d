/*
 * Returns a signed JWT describing one user's status, for a GET whose only URL parameter is the
 * user's email. After the data right check (401) and the parameter count check (400), it finds the
 * user in the organisation by lower-cased email (404 if absent). It then loads the mobile devices
 * and the IdProfile and passes them to buildJwt. buildJwt fills time claims and a user claim, then
 * signs them under an RS256 header with the key and key id from RandomBytes. getStatusLabel
 * supplies the status text.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class UserStatusRestHandler
		extends RestRequest{


	@Override
	protected Set<Integer> getAllowedMethods(){
		return READ_METHODS;
	}

	@Override
	protected void handleRequest(final RequestContext requestContext,
	                                   final Connection connection)
			throws RestException{
		final String rightId = "welroren.secsignid.rest.boss.v1.UserStatus";
		if(! hasDataRight(rightId)){
			throw new RestException("User '" + serverSession.getUserName()
					+ "' is not allowed to call REST request /rest/boss/v1/" + this.getSimpleClassName(), 401);
		}

		// Exactly one parameter, the email, is accepted; anything else is a 400.
		if(getParamCount() != 1){
			throw new RestException("Parameters unknown", 400);
		}

		final String email = getParamAt(0);

		final SecSignID userInfo =
				findSecSignIdInOrg(email.toLowerCase(), false, requestContext, connection);
		if(userInfo == null){
			throw new RestException("Email " + email + " is not registered", 404);
		}
		try{
			Logger.logSevere("Getting user status for " + email);
			final MobileDevice[] mobileDevices = this.getAuthService().getMobileDevices(userInfo, (Long) null, connection);
			IdProfileDao idProfileDao = new IdProfileDao(requestContext, getRequestContext());
			IdProfile idProfile = idProfileDao.loadProfile(userInfo, connection);

			result.put("JWT", buildJwt(userInfo, mobileDevices, idProfile));
		}catch( final Exception e ){
			throw new RestException("Can't get userstatus", 500, e);
		}
	}

	@Override
	protected void handleUpdate(final RequestContext requestContext,
	                                  final Connection connection)
			throws RestException{
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(final RequestContext requestContext,
	                                  final Connection connection)
			throws RestException{
		throw methodNotAllowed();
	}

	public static String buildJwt(final SecSignID userInfo, final MobileDevice[] mobileDevices, final IdProfile idProfile)
			throws RestException{
		final JwtClaims claims = new JwtClaims();

		claims.setIssuer("welroren.com");
		claims.setSubject("BOSS user authentication");

		// Time claims are whole seconds from integer division, e.g. 12,345 ms gives 12; notBefore
		// and issuedAt use that value, and expiry adds getExpirySeconds to it.
		final long currentTimeSeconds = System.currentTimeMillis()/1000;

		claims.setExpiration(Long.valueOf(currentTimeSeconds + RandomBytes.getInstance().getExpirySeconds()));
		claims.setNotBefore(Long.valueOf(currentTimeSeconds));
		claims.setIssuedAt(Long.valueOf(currentTimeSeconds));

		final Map<String, Object> user = new HashMap<String, Object>();
		user.put("email", userInfo.getUserName());
		user.put("userId", userInfo.getId());
		// idProfile is dereferenced here, so buildJwt needs a non-null profile, while
		// getStatusLabel accepts null.
		user.put("firstName", idProfile.getFirstName());
		user.put("LastName", idProfile.getLastName());
		user.put("status", getStatusLabel(mobileDevices, idProfile));

		claims.setClaim("user", user);

		final EncryptedRsaKey key = RandomBytes.getInstance().getSigningKey();

		final Map<String,Object> headers = new HashMap<String, Object>();
		headers.put("alg", "RS256");
		headers.put("kid", RandomBytes.getInstance().getKeyId());
		try{
			// Only ParseException from serialisation is mapped to 500 here.
			return JwsUtils.compactSerialization(headers, claims.toMap(), false, key, null, false);
		}catch(final ParseException e){
			throw new RestException("Could not sign the JWT: " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Later checks override earlier ones: the status starts as registered, any device gives
	 * 2fa-onboarded, and a verified profile gives identified even without devices. For example,
	 * two devices plus identityVerified TRUE yields identified.
	 */
	public static String getStatusLabel(final MobileDevice[] mobileDevices, final IdProfile idProfile){
		String status = "registered";
		if(mobileDevices != null && mobileDevices.length > 0){
			status = "2fa-onboarded";
		}
		if(idProfile != null && Boolean.TRUE.equals(idProfile.getIdentityVerified())){
			status = "identified";
		}
		return status;
	}
}

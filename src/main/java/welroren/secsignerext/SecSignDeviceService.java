/*
 * Serves device requests for a SecSign ID: reading its device list, changing its password and
 * deleting devices by hash. Reads on path DeviceList and updates on GetDeviceList both go through
 * fetchDeviceList. That method first checks a password token via verifyPasswordToken, then keeps
 * one device per hash and adds last-login dates. A password change, unless it is a server-required
 * reset, and a device deletion are not applied here: each is wrapped as the single action of a
 * second-factor auth session. The session data goes into the inherited result map. Deletion
 * answers an unknown ID, hash or hash format with a random fake session, and the HTTP delete
 * method is refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * REST resource for the device list, the password change and the device deletion of a SecSign ID.
 **/
public class SecSignDeviceService extends RestRequest
{
	/**
	 * Returned by getAllowedMethods; handleDelete below throws regardless of what this set holds.
	 */
	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}
	
	@Override
	protected void handleRequest(RequestContext requestContext, Connection utilCon) throws SQLException, RestException
	{
	
		// A read with no URL parameter, or with a first parameter other than DeviceList
		// (case-insensitive), is a 400. Updates reach the same list through GetDeviceList instead.
		if (!hasUrlParams() || !getParamAt(0).equalsIgnoreCase("DeviceList"))
		{
			throw new RestException("Unknown Parameters", 400);
		}
		
		fetchDeviceList(requestContext, utilCon);
	}

	private final void fetchDeviceList(RequestContext requestContext, Connection utilCon) throws RestException, SQLException
	{
		String token = getRequestParam("passwordtoken");
		// The token is demanded before any lookup, so a request without it fails with a 400 even
		// for an unknown ID.
		if (token == null)
		{
			throw new RestException("Passwordtoken is not set", 400);
		}
		// find the SecSign ID and verify the password token
		SecSignID secsignID = findSecSignId(getRequestParam("secsignid"), false, requestContext, utilCon);
		
		// When no ID matches, the token is parsed only to name its user in the 400 message. An
		// unparsable token gets its own 400 instead, so both paths end in an exception.
		if (secsignID == null)
		{
			Logger.logWarning("SecSign ID is not found: " + getRequestParam("secsignid"));						
			IdToken idToken = null;
			try {
				idToken = new IdToken(token);
			} catch (ParseException e) {
				Logger.logError("Cannot parse the token");
				throw new RestException("The token is not parsable: " + e.getMessage(), 400, e);
			}
			
			throw new RestException("The token is for another user (Token-User: " + idToken.getClaim("secsignid") + ", Request-User: " + getRequestParam("secsignid") + ").",400);
		}

		// Throws a 400 unless the token is a valid password token for this user and not older than
		// the last password change. The data right is checked only after this passes.
		verifyPasswordToken(token, secsignID);
		Logger.logSevere("PasswordToken for SecSignID " + secsignID.getUserName() + " is valid.");
		
		if (!hasDataRight("welroren.secsignid.rest.v2.SDK.getDeviceList"))
		{
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get the mobile device list of a secsign id.", 403);
		}				
		try {
			MobileDevice[] devices = getAuthService().getMobileDevices(secsignID, null, utilCon);
			Logger.logSevere("Got " + devices.length + " MobileDevices for SecSignID " + secsignID.getUserName());
			// filter the out of date devices
			Map<Object, MobileDevice> deviceMap = new HashMap<Object, MobileDevice>();
			for(MobileDevice device : devices)
			{
				// For equal hashes the device with the larger index wins. For example, hash/index
				// pairs A/1, A/3, B/2 leave A/3 and B/2. With equal indices the first one seen
				// stays.
				if(deviceMap.containsKey(device.getHash()))
				{
					MobileDevice curDevice = deviceMap.get(device.getHash());
					if(curDevice.getIndex() < device.getIndex())
						deviceMap.put(device.getHash(), device);
				}
				else
				{
					deviceMap.put(device.getHash(), device);
				}
			}

			// sort by index
			List<MobileDevice> mobileDevices = new ArrayList(deviceMap.values());			
			// Ascending index order, so the example above is returned as B/2 then A/3.
			mobileDevices.sort(Comparator.comparing(MobileDevice::getIndex));

			SecSignIdUseDao useDao = new SecSignIdUseDao(requestContext, getRequestContext());
			
			// build the final device list
			List<Map<String, Object>> deviceList = new ArrayList();		
			for(MobileDevice device : mobileDevices)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("Name", device.getName());
				map.put("Index", device.getIndex());
				map.put("Created", device.getCreatedDate());
				map.put("Type", device.getDeviceType());
				// The hash is encoded with DeviceHashCodec; DeleteDevice later decodes a
				// client-sent hash with the same codec.
				map.put("Hash", DeviceHashCodec.encode(device.getHash().getBytes()));

				// get the last login date
				Date dt = useDao.getLastLoginDate(secsignID.getId(), device.getIndex(), utilCon);
				// LastLogin holds a Date when a login is recorded and the number 0 when none is
				// found, so clients must accept both types.
				map.put("LastLogin", dt != null ? dt : 0);
				deviceList.add(map);
			}
			
			Logger.logSevere("Returning filtered list with " + mobileDevices.size() + " MobileDevices for SecSignID " + secsignID.getUserName());
			// result is the inherited response map; the list is added under devicelist.
			result.put("devicelist", deviceList);			
			
		} catch (SQLException au) {
			// Any database failure while listing devices or reading login dates becomes a 500
			// naming the ID.
			throw new RestException("Can't get mobile devices for SecSign ID " + secsignID.getUserName() + ": " + au.getMessage(), 500, au);						
		}				
	}
	
	@Override
	protected void handleUpdate(RequestContext requestContext, Connection utilCon) throws SQLException, ServiceException, RestException
	{
		// The first URL parameter, compared case-insensitively, chooses among GetDeviceList,
		// ChangePassword and DeleteDevice; anything else falls through to a 400.
		if (hasUrlParams() && getParamAt(0).equalsIgnoreCase("GetDeviceList"))
		{
			fetchDeviceList(requestContext, utilCon);
		}
		else if (hasUrlParams() && getParamAt(0).equalsIgnoreCase("ChangePassword"))
		{
			// The data right is checked before the ID lookup, so an unauthorised caller learns
			// nothing about whether the ID exists.
			if (!hasDataRight("welroren.secsignid.rest.v2.SDK.changePassword"))
			{
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to change the password of a secsign id.", 403);
			}
			
			SecSignID secsignID = findSecSignId(getRequestParam("secsignid"), false, requestContext, utilCon);

			if (secsignID == null)
			{
				Logger.logWarning("SecSign ID is not found: " + getRequestParam("secsignid"));
				// An unknown ID gets the same 401 wording as a wrong password, so the two cases
				// look alike to the client.
				throw new RestException("Password is not correct for SecSign ID '" + getRequestParam("secsignid") + "'.", 401);
			}

			String oldPassword = getRequestParam("oldpassword");
			String newPassword = getRequestParam("newpassword");
			// isreset defaults to false when the parameter is absent, which selects the
			// second-factor path below.
			boolean isReset = false;
			if (hasRequestParam("isreset"))
			{
				isReset = getBooleanFirst("isreset");
			}

			String language = getRequestParam("language");
			// A missing language falls back to en; any value other than en or de later leaves the
			// auth request texts null.
			if (language == null)
			{
				language = "en";
			}

			boolean passwordOK = false;
			// Every failure of the check becomes the generic 401.
			try {
				passwordOK = getSecSignIdBl().checkPassword(secsignID, oldPassword, false, utilCon);
			} catch (Exception e1) {
				throw new RestException("Password is not correct for SecSign ID '" + secsignID.getUserName() + "'.", 401, e1);
			}
			
			if (!passwordOK)
			{
				throw new RestException("Password is not correct for SecSign ID '" + secsignID.getUserName() + "'.", 401);
			}

			if (isReset)
			{
				// isreset=true is honoured only when the ID's reset flag is true; a null or false
				// flag gives a 403. This keeps a client from skipping the second factor on its
				// own.
				if (secsignID.getResetPassword() == null || !secsignID.getResetPassword())
				{
					Logger.logWarning("Client sents isreset=true but the resetpassword flag on the SecSign ID " + secsignID.getUserName() + " is not actually set. This is not allowed.");
					throw new RestException("Client wants to change the password without 2FA but this is only allowed if the password reset was required by the server", 403);					
				}
			}

			// When the policy check fails, the request is rejected with a 400.
			if (getSecSignIdService().isPasswordAllowed(newPassword, oldPassword, secsignID.getUserName(), null, 2, getOrgId(), utilCon))
			{
				// Reaching here means the old password is correct and the new one passed the
				// policy check.
				if (isReset)
				{
					Logger.logSevere("Old password is correct and new password matches the password policy. Will set the new password for SecSign ID " + secsignID.getUserName() + " because this a required password change by the server.");
					try {
						// The reset path writes the new password at once, without a second factor;
						// service or SQL failures become a 500 and result is left untouched.
						new PasswordService(requestContext, null).updatePassword(secsignID, newPassword, false, utilCon);
					} catch (ServiceException | SQLException e) {
						throw new RestException("Could not update the user password: " + e.getMessage(), 500, e);
					}
				}
				else
				{
					Logger.logSevere("Old password is correct and new password matches the password policy. Will start a 2FA auth session for SecSign ID " + secsignID.getUserName() + " to confirm the password change.");
					String serviceName = "SecSign ID Server";
					String serviceAddress = AppUrls.getBaseUrlByOrgId(getOrgId());

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("secsignid", secsignID.getUserName());
					map.put("servicename", serviceName);
					map.put("serviceaddress", serviceAddress);

					AuthSessionRequest webAuthReq;

					// The message language is matched exactly and case-sensitively, so EN or de-DE
					// gives a null request that is passed on as-is.
					if (language.equals("en"))
					{
						webAuthReq = new AuthSessionRequest("Please confirm password change.", 
								"Please confirm the password change for \"" + secsignID.getUserName() + "\".", null);
					}
					else if (language.equals("de"))
					{
						webAuthReq = new AuthSessionRequest("Bitte best\u00e4tigen Sie die Passwort\u00e4nderung.", 
								"Bitte best\u00e4tigen Sie die \u00c4nderung vom Passwort f\u00fcr \"" + secsignID.getUserName() + "\".", null);
					}
					else
					{
						webAuthReq = null;
					}

					// The new password travels as the only action of the auth session instead of
					// being written in this method.
					List actions = new ArrayList(1);
					actions.add(new ChangePasswordAction(newPassword));

					try
					{
						AuthSession authSession = createAuthSession(secsignID.getUserName(), serviceName, serviceAddress, "SecSign ID REST", serviceName, false, true, 
								false, webAuthReq , 0, null, actions, utilCon);					
						fillAuthSessionMap(map, authSession);
						
					} catch (RestException re) {
						// Error code 2000006 is not thrown but returned in the map under
						// exception, beside the secsignid and service fields. Any other
						// RestException propagates.
						if (re.getErrorCode() == 2000006)
						{
							map.put("exception", re);
						}
						else
						{
							throw re;
						}
					}

					// The whole result is replaced by this map rather than added to.
					result = map;										
				}
			}
			else
			{
				throw new RestException("The new password does not match the password policy for SecSign ID '" + secsignID.getUserName() + "'.", 400);
			}
		}
		else if (hasUrlParams() && getParamAt(0).equalsIgnoreCase("DeleteDevice"))
		{
			// As with the password change, the data right is checked before anything about the ID
			// is looked up.
			if (!hasDataRight("welroren.secsignid.rest.v2.SDK.deleteDevice"))
			{
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete the mobile device of a secsign id.", 403);
			}
			
			String serviceName = "SecSign ID Server";
			String serviceAddress = AppUrls.getBaseUrlByOrgId(getOrgId());

			// get the secsignid
			SecSignID secsignID = findSecSignId(getRequestParam("secsignid"), false, requestContext, utilCon);
			// An unknown ID, a missing hash, a hash the lookup rejects and a hash with no devices
			// all end in createFakeAuthSession. The client gets a session-shaped answer in each
			// case instead of an error.
			if (secsignID == null)
			{
				Logger.logWarning("SecSign ID is not found -> returning fake data");
				result = createFakeAuthSession(getRequestParam("secsignid"), serviceName, serviceAddress);
				return;
			}

			// get the device hash
			String deviceHash = getRequestParam("devicehash");
			if (deviceHash == null)
			{
				Logger.logWarning("DeviceHash is null -> returning fake data");
				result = createFakeAuthSession(getRequestParam("secsignid"), serviceName, serviceAddress);
				return;
			}
			
			String language = getRequestParam("language");
			if (language == null)
			{
				language = "en";
			}
			
			// check if there is a device with the given hash
			MobileDeviceDao mobileDao = new MobileDeviceDao(requestContext, null);
			List<MobileDevice> devices = null;
			
			try
			{
				// The client-sent hash is decoded before lookup; an EmailPatternException from
				// this step gives a fake answer instead of an error.
				devices = mobileDao.findByDeviceHash(secsignID.getId(), DeviceHashCodec.decode(deviceHash), utilCon);
			} catch (EmailPatternException au) {
				Logger.logWarning("Can't check device hash -> returning fake data: " + au);
				result = createFakeAuthSession(getRequestParam("secsignid"), serviceName, serviceAddress);				
				return;				
			}
			
			if (devices.isEmpty())
			{
				Logger.logWarning("There are no devices with the DeviceHash " + deviceHash + "-> returning fake data");
				result = createFakeAuthSession(getRequestParam("secsignid"), serviceName, serviceAddress);
				return;
			}
			
			Logger.logSevere("Received request to delete "+devices.size()+" MobileDevices with deviceHash " + deviceHash + ". Will start a 2FA auth session for SecSign ID " + secsignID.getUserName() + " to confirm the device deletion."); 

			Map<String, Object> authSessionMap = new HashMap<String, Object>();
			authSessionMap.put("secsignid", secsignID.getUserName());
			authSessionMap.put("servicename", serviceName);
			authSessionMap.put("serviceaddress", serviceAddress);
			
			AuthSessionRequest webAuthReq;

			if (language.equals("en"))
			{
				webAuthReq = new AuthSessionRequest("Please confirm device deletion.", 
						"Please confirm the deletion of devices for \"" + secsignID.getUserName() + "\".", null);
			}
			else if (language.equals("de"))
			{
				webAuthReq = new AuthSessionRequest("Bitte best\u00e4tigen Sie die Ger\u00e4tel\u00f6schung.", 
						"Bitte best\u00e4tigen Sie die L\u00f6schung von Ger\u00e4ten f\u00fcr \"" + secsignID.getUserName() + "\".", null);
			}
			else
			{
				webAuthReq = null;
			}

			List actions = new ArrayList(1);
			// The action gets the hash exactly as the client sent it, not the decoded form used
			// for the lookup above.
			actions.add(new DeleteMobileDeviceByHashAction(deviceHash));

			try
			{
				AuthSession authSession = createAuthSession(secsignID.getUserName(), serviceName, serviceAddress,
						"SecSign ID REST", serviceName, false, true,
						false, webAuthReq, 0, null, actions, utilCon);
				
				fillAuthSessionMap(authSessionMap, authSession);				
			} catch (RestException re) {
				// Same handling as in the password change: code 2000006 is reported in the map,
				// and every other RestException is rethrown.
				if (re.getErrorCode() == 2000006)
				{
					authSessionMap.put("exception", re);
				}
				else
				{
					throw re;
				}
			}

			result = authSessionMap;			
		}
		else
		{
			throw new RestException("Unknown Parameters", 400);
		}
	}

	/**
	 * Creates a map with fake auth session data to return to the client, so that
	 * unknown users cannot be told apart from known ones.
	 * 
	 * @param secsignid The SecSign ID that is used in the URL parameter.
	 * @param serviceName The servicename.
	 * @param serviceaddress The serviceaddress.
	 * @return A map with fake data that looks like real data.
	 */
	private final Map<String, Object> createFakeAuthSession(String secsignid, String serviceName, String serviceaddress)
	{		
		
		Logger.logWarning("Returning fake auth session to user to prevent user enumeration");
		
		Map<String, Object> authSessionMap = new HashMap<String, Object>();
		authSessionMap.put("secsignid", secsignid);
		authSessionMap.put("servicename", serviceName);
		authSessionMap.put("serviceaddress", serviceaddress);
		
	    // Only authsessionid is random here, drawn from the shared secure generator; the three
	    // identity keys repeat what the real path puts before fillAuthSessionMap.
	    long randomAuthSessionId = RequestContext.getSecureRandom().nextLong();
	    authSessionMap.put("authsessionid", randomAuthSessionId);
		return authSessionMap;
	}
	
	@Override
	protected void handleDelete(RequestContext requestContext, Connection utilCon) throws RestException
	{
		// Device deletion is reached through the update method's DeleteDevice path; the HTTP
		// delete method always ends in methodNotAllowed.
		throw methodNotAllowed();
	}

	/**
	 * Verifies the password token. The given SecSign ID must match the SecSign ID in the token.
	 * 
	 * @param token The password token.
	 * @param secsignID The SecSign ID to verify against the password token.
	 * @throws RestException Thrown if the token belongs to another SecSign ID, if the token is not a password token or if the token is not valid.
	 */
	public static void verifyPasswordToken(String token, SecSignID secsignID) throws RestException
	{
		IdToken idToken = null;
		try
		{
			idToken = new IdToken(token);
		}
		catch (ParseException e)
		{
			Logger.logError("Cannot parse the token");
			throw new RestException("The token is not parsable: " + e.getMessage(), 400, e);
		}

		try
		{
			// A token that parses but fails validation, and a ParseException during validation,
			// both become a 400 with different messages.
			if (!TokenValidator.validate(idToken))
			{
				Logger.logError("The token is not valid");
				throw new RestException("The token is not valid", 400);
			}
		}
		catch (ParseException e)
		{
			Logger.logError("Cannot verify the token");
			throw new RestException("The token is not valid: " + e.getMessage(), 400, e);
		}

		// verify the request
		if (!Boolean.parseBoolean(idToken.getClaim("password-token")))
		{
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
			// claim or any other value fails here.
			throw new RestException("The token is not a password token", 400);
		}

		// Names are compared ignoring case, so a token for ABC matches the ID abc.
		if (!secsignID.getUserName().equalsIgnoreCase(idToken.getClaim("secsignid")))
		{
			throw new RestException("The token is for another user (Token-User: " + idToken.getClaim("secsignid") + ", Request-User: " + secsignID.getUserName() + ").",
					400);
		}

		// With no recorded change date, token age is not checked at all.
		if (secsignID.getPwdDateChanged() != null)
		{
			Date passwordDate = secsignID.getPwdDateChanged();
			// iat is read as epoch seconds. For example, iat 1000 against a change at second 1500
			// gives tokenCreate before passwordDate, so the token is rejected. A token issued at
			// the change second itself passes.
			Date tokenCreate = Date.from(Instant.ofEpochSecond(Long.parseLong(idToken.getClaim("iat"))));
			// if tokenCreate is before passwordDate, the token is not valid
			if (tokenCreate.before(passwordDate))
			{
				// The formatter is used only to make both dates readable in the message.
				SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
				throw new RestException("The token is not valid because pwd tokens older than " + format.format(passwordDate) + " are invalid and this token was issued at "
						+ format.format(tokenCreate), 400);
			}
		}
	}
}

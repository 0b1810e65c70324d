package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Checks the password of a SecSign ID for an integrating service (POST "secsignid", "password"),
 * first step of a two-step authentication, and tells whether the user is ready for the second
 * step: a mobile device to confirm it on, and no pending password reset.
 */
public class PasswordCheckAction extends RestRequest {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return UPDATE_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext ctx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleUpdate(RequestContext ctx, Connection conn) throws RestException {
		if (hasUrlParams()) {
			throw wrongParameterCount();
		}
		result.putAll(verifyPassword(true, ctx, conn));
	}

	@Override
	protected void handleDelete(RequestContext ctx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}

	/**
	 * Verifies the password of the request parameters "secsignid" and "password".
	 *
	 * @param alertWrongPassword whether a wrong password is logged as a warning
	 * @return "pwdcorrect" (always); for a correct password also "secsignid", "hasdevice",
	 *         "resetpwd" and "status": ONBOARDING_FINISHED when the user has a mobile device and
	 *         needs no new password, else ONBOARDING_PENDING
	 */
	public Map<String, Object> verifyPassword(boolean alertWrongPassword, RequestContext ctx, Connection conn) throws RestException {
		final Map<String, Object> response = new HashMap<>();
		response.put("pwdcorrect", Boolean.FALSE);
		final String secSignIdName = getRequestParam("secsignid");
		final String password = getRequestParam("password");
		if (secSignIdName == null || password == null) {
			Logger.logWarning("No SecSign ID or no password given to verify (" + getPackagePath() + ").");
			return response;
		}
		final SecSignID secSignId = findSecSignId(secSignIdName, getOrgId(), false, ctx, conn);
		boolean correct = false;
		if (secSignId != null) {
			try {
				correct = getSecSignIdBl().checkPassword(secSignId, password, false, conn);
			} catch (SecSignIdException e) {
				throw new RestException("Cannot verify the password of SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
			}
		}
		response.put("pwdcorrect", Boolean.valueOf(correct));
		if (!correct) {
			if (alertWrongPassword) {
				Logger.logWarning("Wrong password given for SecSign ID '" + secSignIdName + "' (" + getPackagePath() + ").");
			}
			return response;
		}

		final boolean hasDevice;
		try {
			hasDevice = getAuthService().hasMobileDevices(secSignId, conn);
		} catch (DatabaseException | EmailPatternException e) {
			throw new RestException("Cannot read the mobile devices of SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
		}
		final boolean resetPassword = Boolean.TRUE.equals(secSignId.getResetPassword());
		response.put("secsignid", secSignId.getUserName());
		response.put("hasdevice", Boolean.valueOf(hasDevice));
		response.put("resetpwd", Boolean.valueOf(resetPassword));
		response.put("status", hasDevice && !resetPassword ? "ONBOARDING_FINISHED" : "ONBOARDING_PENDING");
		return response;
	}
}

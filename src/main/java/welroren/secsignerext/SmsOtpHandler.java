/*
 * Sends and checks one-time passwords by SMS as a login step, so no prior session is required. A
 * read with no URL parameters sends an OTP to the user named by the "secsignid" field. A read with
 * the parameters "Verify" and a code only reports whether the code is valid. An update checks the
 * "otp" field and, on success, opens a session and returns the user's ID profile; on failure it
 * adds an error message and calls cleanup. Reads and updates first require SMS in the licence and
 * answer 503 otherwise, and both verification paths share verifyOtp.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsOtpHandler extends RestRequest implements OtpCapable {

	private static final Set<Integer> ALLOWED_SMS_METHODS = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_SMS_METHODS;
	}

	/** A step of the login: it runs before any login. */
	@Override
	protected boolean requiresLogin(Connection aConn) {
		return false;
	}

	@Override
	protected void handleRequest(RequestContext aReq, Connection aConn) throws RestException {
		if (!aReq.getLicence().isSmsEnabled()) {
			Logger.logError("SMS is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new RestException("SMS OTP not enabled on the server.", 503);
		}

		// Exactly two parameters select verification, e.g. ("Verify", "123456") checks the code
		// 123456; any other first word is rejected as an unknown parameter.
		if (getParamCount() == 2) {
			if (!"Verify".equalsIgnoreCase(getParamAt(0))) {
				throw unknownParameter();
			}

			final String smsOtp = getParamAt(1);
			if (smsOtp == null || smsOtp.isEmpty()) {
				throw new RestException("Empty SMS OTP received to validate.", 400);
			}

			final String userName = getStringFirst("secsignid");
			if (userName == null || userName.isEmpty()) {
				throw new RestException("Empty SecSign ID user name for SMS OTP to validate.", 400);
			}
			final SecSignID ssId = loadSecSignId(userName, aReq, aConn);

			boolean valid = verifyOtp(ssId, smsOtp, aReq, aConn);
			result.put("valid", valid);

			// Returns early so the send path below is not also run for a verify call.
			return;
		}

		if (getParamCount() != 0) { throw wrongParameterCount(); }

		final String userName = getStringFirst("secsignid");
		if (userName == null || userName.isEmpty()) {
			throw new RestException("Empty SecSign ID user name for SMS OTP to send.", 400);
		}

		sendOtp(userName, aReq, aConn);
	}

	@Override
	protected void handleUpdate(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		if (!aReq.getLicence().isSmsEnabled()) {
			Logger.logError("SMS is not enabled in your licence file. Please call ExampleSoft for a licence upgrade.");
			throw new RestException("SMS OTP not enabled on the server.", 503);
		}

		// Preset to false so every early return below still reports an invalid OTP next to its
		// error message.
		result.put("otpvalid", Boolean.FALSE);

		if (getParamCount() != 1) {
			result.put("error", ErrorCatalog.format(getLanguageCode(), 50004030));
			return;
		}

		// The user name comes from the "secsignid" field and falls back to the single URL
		// parameter only when that field is absent; an empty field is not replaced and fails the
		// next check.
		String userName = getStringFirst("secsignid");
		if (userName == null) {
			userName = getParamAt(0);
		}

		if (userName == null || userName.isEmpty()) {
			result.put("error", ErrorCatalog.format(getLanguageCode(), 50000002));
			return;
		}

		String smsOtp = getStringFirst("otp");
		if (smsOtp == null || smsOtp.isEmpty()) {
			result.put("error", ErrorCatalog.format(getLanguageCode(), 50004031));
			return;
		}

		final SecSignID ssId = loadSecSignId(userName, aReq, aConn);

		boolean valid = verifyOtp(ssId, smsOtp, aReq, aConn);
		result.put("otpvalid", valid);

		if (valid) {
			// a valid OTP logs the user in
			serverSession = openSession(serverSession, ssId.getUserName(), 1, true);
			final Map<String, Object> map = IdProfileDao.toMap(loadIdProfile(ssId.getUserName(), true, aReq, aConn));
			result.putAll(map);
		}
		else {
			result.put("error", ErrorCatalog.format(getLanguageCode(), 50004032));
			cleanup(aReq, aConn);
		}
	}

	@Override
	protected void handleDelete(RequestContext aReq, Connection aConn) throws RestException {
		throw methodNotAllowed();
	}

	/**
	 * Returns the auth service's verdict for this client address, language and organisation; an
	 * EmailPatternException from it is logged and counted as an invalid code rather than failing
	 * the request, while other exceptions are not caught here.
	 */
	private final boolean verifyOtp(final SecSignID ssId, String otp, RequestContext aReq, Connection aConn) throws RestException {
		final InetAddress client = this.getClientAddress();
		final String clientAddress = client != null ? client.getHostAddress() : null;
		final String langCode = this.getLanguageCode();
		final Long orgId = getOrgId();

		try {
			return getAuthService().verifyOtp(ssId, otp, clientAddress, langCode, orgId, aConn);
		}
		catch (EmailPatternException e) {
			Logger.logStackTrace(e);
			return false;
		}
	}

	/**
	 * The ID is loaded before sending, any exception from the send call is wrapped as a 400, and
	 * "success" is set only after that call returns.
	 */
	private final void sendOtp(String userName, RequestContext aReq, Connection aConn) throws RestException {
		final SecSignID ssId = loadSecSignId(userName, aReq, aConn);

		final InetAddress client = this.getClientAddress();
		final String clientAddress = client != null ? client.getHostAddress() : null;
		final String langCode = this.getLanguageCode();
		try {
			getAuthService().sendOtpSms(ssId, false, null, clientAddress, langCode, getOrgId(), Integer.valueOf(56), aConn);
		}
		catch (Exception e) {
			throw new RestException("Can't send SMS with OTP.", 400, e);
		}
		result.put("success", Boolean.TRUE);
	}
}

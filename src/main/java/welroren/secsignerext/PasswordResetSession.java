/*
 * A session for resetting a password. It has a timeout read in minutes from the session timeout
 * config, its own cookie name and session type, a generated password and an attempt counter.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;

public class PasswordResetSession extends ExternalUserSession {

	private String password;
	private int attemptCount;

	public PasswordResetSession(String hostname, String loginName, InetAddress clientAddress, String locale, Long orgId) {
		super(hostname, loginName, clientAddress, locale, orgId);
		// Minutes times 60 as a long, so 15 minutes give 900 seconds.
		timeoutSeconds = getSessionTimeoutConfig().getPasswordResetSessionTimeoutMinutes()*60L;
	}

	@Override
	public int getSessionType() {
		return 15;
	}

	@Override
	protected String getSessionCookieName() {
		return "secsign-server-pw-reset";
	}

	@Override
	protected void initSession(Connection con) {
	}

	public void initPasswordReset(AuthService auth, Connection con) {
		// Nine random bytes, Base64-encoded. Each call replaces the password and resets the
		// counter to zero.
		password = Base64Util.encode(RandomBytes.generate(9));
		attemptCount = 0;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the attemptCount
	 */
	public int getAttemptCount() {
		return attemptCount;
	}

	/**
	 * @param attemptCount the attemptCount to set
	 */
	public void setAttemptCount(int attemptCount) {
		this.attemptCount = attemptCount;
	}

}

package welroren.mail;

/**
 * Address and transport settings of an outgoing SMTP relay.
 */
public class SmtpHostPort {
	private final String hostName;
	private final int port;
	private final String authUserName;
	private final String authPassword;
	private final Long oAuthId;
	private final boolean tls;
	private final boolean startTlsToBeUsed;
	private final boolean sendPlainTextOnly;

	/**
	 * oAuthId names the OAuth client whose bearer token logs in (XOAUTH2) when no user name and
	 * password are given. Null flags count as false.
	 */
	public SmtpHostPort(String hostName, Integer port, String authUserName, String authPassword, Long oAuthId,
			Boolean tls, Boolean startTlsToBeUsed, Boolean sendPlainTextOnly) {
		this.hostName = hostName;
		this.port = port == null ? 25 : port;
		this.authUserName = authUserName;
		this.authPassword = authPassword;
		this.oAuthId = oAuthId;
		this.tls = Boolean.TRUE.equals(tls);
		this.startTlsToBeUsed = Boolean.TRUE.equals(startTlsToBeUsed);
		this.sendPlainTextOnly = Boolean.TRUE.equals(sendPlainTextOnly);
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getAuthUserName() {
		return authUserName;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public Long getOAuthId() {
		return oAuthId;
	}

	public boolean isTls() {
		return tls;
	}

	public boolean isStartTlsToBeUsed() {
		return startTlsToBeUsed;
	}

	public boolean isSendPlainTextOnly() {
		return sendPlainTextOnly;
	}

	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}

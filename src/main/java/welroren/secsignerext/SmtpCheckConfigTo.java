/*
 * Holds the SMTP signature-check settings as a mutable bean whose fields start from defaults in
 * their initializers. toSmtpCheckConfig copies thirteen of the fields into a new business object,
 * resolveAuthType derives an authentication code from username, password and token expiry, and
 * toEncodedMap gives a map of the getter values without the password. Every String getter passes
 * its field through StringUtil.trimToNull, while toSmtpCheckConfig reads the fields directly.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpCheckConfig;

/**
 * Transfer object for the signature-check SMTP settings. Unset fields start from ServerConfig or
 * SmtpCheckConfig defaults; the loaded settings come in through the setters (copyFromBusinessObject),
 * the relay and sender under the names of SmtpCheckConfig (sendToHost, sendToPort, senderAddress).
 */
public class SmtpCheckConfigTo extends BaseTransferObject
{
	private static final long serialVersionUID = 20250428001L;

	private Long    sessionTimeout;
	private Integer port                    = ServerConfig.CHECK_PORT;          // default
	private String  signatureSuffix         = ".pkcs7, -signed.pdf";
	private String  sender;
	private Integer securityMode            = ServerConfig.CHECK_SECURITY_MODE; // default
	/**
	 * Starts as an empty string; getRecipientPrefix passes it through trimToNull, while
	 * toSmtpCheckConfig copies the field as it is.
	 */
	private String  recipientPrefix         = "";
	private Integer retryCount              = ServerConfig.CHECK_RETRY_COUNT;   // default
	private String  host;
	private String  username;
	private String  password;
	private Long    tokenExpiry;
	private Boolean startTls                = ServerConfig.CHECK_START_TLS;     // default
	/**
	 * Unlike most flags these two have no default, so their getters can return null.
	 */
	@Nullable
	private Boolean trustAllCerts;
	@Nullable
	private Boolean debugMode;
	private String  validSignatureLabel     = "[Sig OK]";
	private String  signatureFilter;
	private Boolean verifyAll               = ServerConfig.CHECK_VERIFY_ALL;    // default
	private String  invalidSignatureLabel   = "[Sig INVALID]";
	private String  signerFilter;
	private Boolean showUnsigned            = ServerConfig.CHECK_SHOW_UNSIGNED; // default
	private String  noSignatureLabel        = "[NO Sig]";
	private String  footer;
	private Boolean checkEnabled            = SmtpCheckConfig.DEFAULT_CHECK_ENABLED;
	private Boolean checkSigned             = SmtpCheckConfig.DEFAULT_CHECK_SIGNED;
	/**
	 * Starts as an immutable empty list, so callers must replace it through setIgnoredHeaders
	 * rather than add to it, which would throw UnsupportedOperationException.
	 */
	private List<String> ignoredHeaders     = Collections.emptyList();
	private Integer authType;

	public SmtpCheckConfigTo() { }

	/**
	 * Copies thirteen fields into a new SmtpCheckConfig, strings untrimmed; the remaining fields,
	 * such as host, sender, credentials, filters, footer, ignored headers and auth type, are not
	 * passed on.
	 */
	public SmtpCheckConfig toSmtpCheckConfig()
	{
		SmtpCheckConfig sch = new SmtpCheckConfig();
		sch.setPort(port);
		sch.setSignatureSuffix(signatureSuffix);
		sch.setSecurityMode(securityMode);
		sch.setRecipientPrefix(recipientPrefix);
		sch.setRetryCount(retryCount);
		sch.setStartTls(startTls);
		sch.setValidSignatureLabel(validSignatureLabel);
		sch.setVerifyAll(verifyAll);
		sch.setInvalidSignatureLabel(invalidSignatureLabel);
		sch.setShowUnsigned(showUnsigned);
		sch.setNoSignatureLabel(noSignatureLabel);
		sch.setCheckEnabled(checkEnabled);
		sch.setCheckSigned(checkSigned);

		return sch;
	}

	public Long getSessionTimeout() {
		return sessionTimeout;
	}

	public Integer getPort() {
		return port;
	}

	/**
	 * Returns the suffix passed through StringUtil.trimToNull, not the raw field that
	 * toSmtpCheckConfig copies.
	 */
	public String getSignatureSuffix() {
		return StringUtil.trimToNull(signatureSuffix);
	}

	public String getSender() {
		return StringUtil.trimToNull(sender);
	}

	public Integer getSecurityMode() {
		return securityMode;
	}

	public String getRecipientPrefix() {
		return StringUtil.trimToNull(recipientPrefix);
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public String getHost() {
		return StringUtil.trimToNull(host);
	}

	public String getUsername() {
		return StringUtil.trimToNull(username);
	}

	public String getPassword() {
		return StringUtil.trimToNull(password);
	}

	public Long getTokenExpiry() {
		return tokenExpiry;
	}

	public Boolean getStartTls() {
		return startTls;
	}

	@Nullable
	public Boolean getTrustAllCerts() {
		return trustAllCerts;
	}

	@Nullable
	public Boolean getDebugMode() {
		return debugMode;
	}

	public String getValidSignatureLabel() {
		return StringUtil.trimToNull(validSignatureLabel);
	}

	public String getSignatureFilter() {
		return StringUtil.trimToNull(signatureFilter);
	}

	public Boolean getVerifyAll() {
		return verifyAll;
	}

	public String getInvalidSignatureLabel() {
		return StringUtil.trimToNull(invalidSignatureLabel);
	}

	public String getSignerFilter() {
		return StringUtil.trimToNull(signerFilter);
	}

	public Boolean getShowUnsigned() {
		return showUnsigned;
	}

	public String getNoSignatureLabel() {
		return StringUtil.trimToNull(noSignatureLabel);
	}

	public String getFooter() {
		return StringUtil.trimToNull(footer);
	}

	public Boolean getCheckEnabled() {
		return checkEnabled;
	}

	public Boolean getCheckSigned() {
		return checkSigned;
	}

	// The settings read by the SMTP gateway (SecureMailProcessor, SmtpCheckConfigNotification).
	public void setPort(Integer port) { this.port = port; }
	/** The relay's own port, where one is stored, replaces the port. */
	public void setSendToPort(Integer port) {
		// A null port is ignored, so the default or an earlier value survives; e.g. with port 2525
		// set, setSendToPort(null) keeps 2525 while setSendToPort(465) replaces it.
		if (port != null) {
			setPort(port);
		}
	}
	public void setSignatureSuffix(String signatureSuffix) { this.signatureSuffix = signatureSuffix; }
	/**
	 * Writes the field that getSender reads; the setter and getter names differ, so a name-based
	 * copy sets it under senderAddress and reads it back under sender.
	 */
	public void setSenderAddress(String sender) { this.sender = sender; }
	public void setSecurityMode(Integer securityMode) { this.securityMode = securityMode; }
	public void setRecipientPrefix(String recipientPrefix) { this.recipientPrefix = recipientPrefix; }
	public void setRetryCount(Integer retryCount) { this.retryCount = retryCount; }
	/**
	 * Likewise writes the field read by getHost.
	 */
	public void setSendToHost(String host) { this.host = host; }
	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	public void setStartTls(Boolean startTls) { this.startTls = startTls; }
	public void setValidSignatureLabel(String validSignatureLabel) { this.validSignatureLabel = validSignatureLabel; }
	public void setVerifyAll(Boolean verifyAll) { this.verifyAll = verifyAll; }
	public void setInvalidSignatureLabel(String invalidSignatureLabel) { this.invalidSignatureLabel = invalidSignatureLabel; }
	public void setShowUnsigned(Boolean showUnsigned) { this.showUnsigned = showUnsigned; }
	public void setNoSignatureLabel(String noSignatureLabel) { this.noSignatureLabel = noSignatureLabel; }
	public void setCheckEnabled(Boolean checkEnabled) { this.checkEnabled = checkEnabled; }
	public void setCheckSigned(Boolean checkSigned) { this.checkSigned = checkSigned; }

	public List<String> getIgnoredHeaders() {
		return ignoredHeaders;
	}

	public void setIgnoredHeaders(List<String> ignoredHeaders) {
		this.ignoredHeaders = ignoredHeaders;
	}

	public Integer getAuthType() {
		return authType;
	}

	public void setAuthType(Integer authType) {
		this.authType = authType;
	}

	/**
	 * Takes the first matching case: username and password both with text give USERNAME_PASSWORD,
	 * otherwise a non-null token expiry gives OAUTH, otherwise NO_AUTH; e.g. a username without
	 * password and an expiry of 3600 yields OAUTH.
	 */
	public void resolveAuthType()
	{
		if(StringUtil.hasText(getUsername()) && StringUtil.hasText(getPassword()))
			setAuthType(AuthType.USERNAME_PASSWORD.getCode());
		else if (getTokenExpiry() != null)
			setAuthType(AuthType.OAUTH.getCode());
		else
			setAuthType(AuthType.NO_AUTH.getCode());
	}

	/**
	 * Passes only "password" as ignored getter, compared case-insensitively with the getter-map
	 * keys; this array replaces ChatbotPropertyNames.IGNORED_METHODS that the static toMap
	 * overloads would add, and null values stay in the map as entries.
	 */
	public Map<String, Object> toEncodedMap()
	{
		return super.toMap(false, new String[] { "password" }, null);
	}
}

/*
 * Holds the settings for signing outgoing mail over SMTP, from relay and credentials through
 * signature options, visible stamp placement and archiving to lists and maps of further inputs.
 * Setters overwrite the defaults one by one, toSmtpSignConfig copies twenty fields into a new
 * business object, resolveAuthType derives an authentication code from username, password and
 * token expiry, and toEncodedMap returns the getter values without the password. Every String
 * getter but getContactInfo trims through StringUtil.trimToNull.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Transfer object for the signing SMTP settings. Defaults come from ServerConfig and
 * SmtpSignConfig; the loaded settings come in through the setters (copyFromBusinessObject, fillFromMap).
 */
public class SmtpSignConfigTo extends BaseTransferObject
{
	private static final long   serialVersionUID = 20260122002L;

	private Long                 sessionTimeout;
	private Integer              port                   = ServerConfig.SIGN_PORT;
	private String               host;
	private Integer              securityMode           = ServerConfig.SIGN_SECURITY_MODE;
	private String               sender;
	private Integer              retryCount             = ServerConfig.SIGN_RETRY_COUNT;
	private String               keyAlias;
	private String               username;
	private String               password;
	private Long                 tokenExpiry;

	// Signing options
	private Boolean              signAttachments        = ServerConfig.SIGN_ATTACHMENTS;
	/**
	 * encryptContent and timestampRequired have no default and are not copied by toSmtpSignConfig,
	 * so they reach callers only through their getters, possibly as null.
	 */
	@Nullable
	private Boolean              encryptContent;
	@Nullable
	private Boolean              timestampRequired;
	private Boolean              addTimestamp           = ServerConfig.SIGN_ADD_TIMESTAMP;
	private Boolean              embedCertificate       = ServerConfig.SIGN_EMBED_CERTIFICATE;
	private Boolean              appendSignature        = ServerConfig.SIGN_APPEND_SIGNATURE;
	private String               certificatePath;
	/**
	 * Given its default in the constructor rather than in an initializer.
	 */
	private Boolean              detached;

	// Visual settings (for visible signatures)
	private Boolean              visibleSignature       = ServerConfig.SIGN_VISIBLE_SIGNATURE;
	private Boolean              showTimestamp          = ServerConfig.SIGN_SHOW_TIMESTAMP;
	private String               signatureText;
	private Boolean              visibleStamp           = ServerConfig.SIGN_VISIBLE_STAMP;
	private String               stampText;

	// Positioning for visible signatures
	private Integer              pageNumber             = ServerConfig.SIGN_PAGE_NUMBER;
	private Integer              positionX              = ServerConfig.SIGN_POSITION_X;
	private Integer              positionY              = ServerConfig.SIGN_POSITION_Y;
	private Integer              stampWidth             = ServerConfig.SIGN_STAMP_WIDTH;

	// Advanced options
	private Boolean              pdfAConformant         = SmtpSignConfig.DEFAULT_PDF_A_CONFORMANT;
	/**
	 * visibleSignature and archiveOriginal have neither getter nor setter here, so
	 * toSmtpSignConfig passes on the values they start with.
	 */
	private Boolean              archiveOriginal        = ServerConfig.SIGN_ARCHIVE_ORIGINAL;
	private String               contactInfo;
	private Boolean              longTermValidation     = SmtpSignConfig.DEFAULT_LONG_TERM_VALIDATION;
	private Boolean              requireCertificate     = SmtpSignConfig.DEFAULT_REQUIRE_CERTIFICATE;

	private Integer              authType;

	// Lists and maps
	private List<String>         recipients             = Collections.emptyList();
	/**
	 * The list and map fields start as immutable empty collections; callers replace them through
	 * the setters, since adding to the defaults throws UnsupportedOperationException.
	 */
	private Map<String, String>  metadata               = Collections.emptyMap();
	private Map<String, String>  customFields           = Collections.emptyMap();
	/**
	 * fillFromMap builds list elements from maps only when the element type is a
	 * BaseTransferObject subclass and the incoming list is non-empty; otherwise the list value is
	 * converted as given.
	 */
	private List<ConditionInput>  attachments            = Collections.emptyList();
	private List<EncrConditionInput> labels                 = Collections.emptyList();

	/**
	 * Field initializers run before this body, so detached is set after all other defaults; even
	 * if SIGN_DETACHED is null, getDetached still returns false.
	 */
	public SmtpSignConfigTo() {
		this.detached = ServerConfig.SIGN_DETACHED;
	}

	/**
	 * Copies twenty fields into a new SmtpSignConfig; host, sender, key alias, credentials,
	 * certificate path, signature and stamp texts, the nullable flags, lists, maps and auth type
	 * are not passed on.
	 */
	public SmtpSignConfig toSmtpSignConfig()
	{
		SmtpSignConfig ssc = new SmtpSignConfig();

		ssc.setPort(port);
		ssc.setSecurityMode(securityMode);
		ssc.setRetryCount(retryCount);
		ssc.setSignAttachments(signAttachments);
		ssc.setAddTimestamp(addTimestamp);
		ssc.setEmbedCertificate(embedCertificate);
		ssc.setAppendSignature(appendSignature);
		ssc.setVisibleSignature(visibleSignature);
		ssc.setShowTimestamp(showTimestamp);
		ssc.setVisibleStamp(visibleStamp);
		ssc.setPageNumber(pageNumber);
		ssc.setPositionX(positionX);
		ssc.setPositionY(positionY);
		ssc.setStampWidth(stampWidth);
		ssc.setPdfAConformant(pdfAConformant);
		ssc.setArchiveOriginal(archiveOriginal);
		// Uses the raw field, not getDetached, so a null here stays null in the business object.
		ssc.setDetached(detached);
		ssc.setContactInfo(contactInfo);
		ssc.setLongTermValidation(longTermValidation);
		ssc.setRequireCertificate(requireCertificate);

		return ssc;
	}

	public Long getSessionTimeout() {
		return sessionTimeout;
	}

	public Integer getPort() {
		return port;
	}

	public String getHost() {
		return StringUtil.trimToNull(host);
	}

	public Integer getSecurityMode() {
		return securityMode;
	}

	public String getSender() {
		return StringUtil.trimToNull(sender);
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public String getKeyAlias() {
		return StringUtil.trimToNull(keyAlias);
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

	public Boolean getSignAttachments() {
		return signAttachments;
	}

	@Nullable
	public Boolean getEncryptContent() {
		return encryptContent;
	}

	@Nullable
	public Boolean getTimestampRequired() {
		return timestampRequired;
	}

	public Boolean getAddTimestamp() {
		return addTimestamp;
	}

	public Boolean getEmbedCertificate() {
		return embedCertificate;
	}

	public Boolean getAppendSignature() {
		return appendSignature;
	}

	public String getCertificatePath() {
		return StringUtil.trimToNull(certificatePath);
	}

	/**
	 * Never null: a null field reads as false, and the result is true only when the field holds
	 * true.
	 */
	public Boolean getDetached() {
		return detached != null && detached;
	}

	public Boolean getShowTimestamp() {
		return showTimestamp;
	}

	public String getSignatureText() {
		return StringUtil.trimToNull(signatureText);
	}

	public Boolean getVisibleStamp() {
		return visibleStamp;
	}

	public String getStampText() {
		return StringUtil.trimToNull(stampText);
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public Integer getPositionX() {
		return positionX;
	}

	public Integer getPositionY() {
		return positionY;
	}

	public Integer getStampWidth() {
		return stampWidth;
	}

	public Boolean getPdfAConformant() {
		return pdfAConformant;
	}

	/**
	 * Returned as stored, without the trimming the other string getters apply.
	 */
	public String getContactInfo() {
		return contactInfo;
	}

	public Boolean getLongTermValidation() {
		return longTermValidation;
	}

	public Boolean getRequireCertificate() {
		return requireCertificate;
	}

	// The settings read by the SMTP gateway (SecureMailProcessor, SmtpSignConfigNotification).
	public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
	public void setRetryCount(Integer retryCount) { this.retryCount = retryCount; }
	/**
	 * Writes the field that getHost reads; in fillFromMap a map key that differs from this
	 * setter's key only in case still matches, after the exact lookup misses.
	 */
	public void setSendtoHost(String host) { this.host = host; }
	/** The relay's own port, where one is stored, replaces the default port. */
	public void setSendtoPort(Integer port) {
		// A null port leaves the current value, such as the ServerConfig.SIGN_PORT default, in
		// place, while 587 would replace it.
		if (port != null) {
			this.port = port;
		}
	}
	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	/**
	 * Writes the value that resolveAuthType checks when username or password lacks text.
	 */
	public void setTokenExpiry(Long tokenExpiry) { this.tokenExpiry = tokenExpiry; }
	public void setSignAttachments(Boolean signAttachments) { this.signAttachments = signAttachments; }
	public void setEncryptContent(Boolean encryptContent) { this.encryptContent = encryptContent; }
	public void setTimestampRequired(Boolean timestampRequired) { this.timestampRequired = timestampRequired; }
	public void setAddTimestamp(Boolean addTimestamp) { this.addTimestamp = addTimestamp; }
	public void setEmbedCertificate(Boolean embedCertificate) { this.embedCertificate = embedCertificate; }
	public void setAppendSignature(Boolean appendSignature) { this.appendSignature = appendSignature; }
	public void setCertificatePath(String certificatePath) { this.certificatePath = certificatePath; }
	/**
	 * Unlike SmtpCheckConfigTo, the sender setter here uses the getter's name.
	 */
	public void setSender(String sender) { this.sender = sender; }
	public void setStampText(String stampText) { this.stampText = stampText; }
	public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }
	public void setLongTermValidation(Boolean longTermValidation) { this.longTermValidation = longTermValidation; }
	public void setPdfAConformant(Boolean pdfAConformant) { this.pdfAConformant = pdfAConformant; }
	public void setSignatureText(String signatureText) { this.signatureText = signatureText; }
	public void setVisibleStamp(Boolean visibleStamp) { this.visibleStamp = visibleStamp; }
	public void setPageNumber(Integer pageNumber) { this.pageNumber = pageNumber; }
	public void setPositionX(Integer positionX) { this.positionX = positionX; }
	public void setPositionY(Integer positionY) { this.positionY = positionY; }
	public void setStampWidth(Integer stampWidth) { this.stampWidth = stampWidth; }
	public void setRequireCertificate(Boolean requireCertificate) { this.requireCertificate = requireCertificate; }

	public List<String> getRecipients() {
		return recipients;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show through getRecipients.
	 */
	public void setRecipients(List<String> recipients) {
		this.recipients = recipients;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public Map<String, String> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Map<String, String> customFields) {
		this.customFields = customFields;
	}

	public List<ConditionInput> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<ConditionInput> attachments) {
		this.attachments = attachments;
	}

	public List<EncrConditionInput> getLabels() {
		return labels;
	}

	public void setLabels(List<EncrConditionInput> labels) {
		this.labels = labels;
	}

	public Integer getAuthType() {
		return authType;
	}

	public void setAuthType(Integer authType) {
		this.authType = authType;
	}

	/**
	 * Checks in order: username and password both with text give USERNAME_PASSWORD, otherwise a
	 * non-null token expiry gives OAUTH, otherwise NO_AUTH. E.g. username admin, no password and
	 * expiry 3600 give OAUTH, and nothing set gives NO_AUTH. The result lands in authType, which
	 * toSmtpSignConfig does not copy.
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
	 * Leaves out the password getter by a case-insensitive key match; passing this array replaces
	 * IGNORED_METHODS of the static overloads, and null values stay in the map as entries.
	 * Recipients and the two maps pass through unchanged unless their first element is a transfer
	 * object.
	 */
	public Map<String, Object> toEncodedMap()
	{
		return super.toMap(false, new String[] { "password" }, null);
	}
}

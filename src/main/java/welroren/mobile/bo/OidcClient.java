/*
 * Holds the registration of one OIDC client of an organisation: ten stored attributes plus a
 * transient list of attributes that an update writes as NULL. validate enforces the required
 * fields and length limits after the base checks. Everything else is plain access to the fields.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An application that logs users in through this server as OIDC provider: client id and secret,
 * redirect URI, login logo.
 */
public class OidcClient extends Entity {
	private static final long serialVersionUID = 20261217065L;

	/**
	 * clientSecret and loginLogo are stored attributes too; updateNullAttributes is not among
	 * these names.
	 */
	private static final String[] attributeNames = {
		"name",
		"orgId",
		"clientId",
		"clientSecret",
		"redirectUri",
		"mustUsePkce",
		"loginDescription",
		"loginLogo",
		"active",
		"urlAfterLogin",
	};

	private Long orgId;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	/**
	 * mustUsePkce and active may be null; validate does not look at them.
	 */
	private Boolean mustUsePkce;
	private String loginDescription;
	/**
	 * The getter and setter hand the array over as is, without a copy, so a caller's later changes
	 * to it show through.
	 */
	private byte[] loginLogo;
	private Boolean active;
	private String urlAfterLogin;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// name, clientId and redirectUri go through checkRequiredLength with limits 255, 255 and
		// 2048. clientSecret (512), loginDescription (1024) and urlAfterLogin (2048) are checked
		// only against a maximum.
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("clientId", getClientId(), 255);
		checkMaxLength("clientSecret", getClientSecret(), 512);
		checkRequiredLength("redirectUri", getRedirectUri(), 2048);
		checkMaxLength("loginDescription", getLoginDescription(), 1024);
		checkMaxLength("urlAfterLogin", getUrlAfterLogin(), 2048);
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	public void setUpdateNullAttributes(String[] attributeNames) {
		// The field is transient, so Java serialization drops this list; it has to be set on the
		// very instance that is updated.
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		// Returns null when the list was never set.
		return updateNullAttributes;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public Boolean getMustUsePkce() {
		return mustUsePkce;
	}

	public void setMustUsePkce(Boolean mustUsePkce) {
		this.mustUsePkce = mustUsePkce;
	}

	public String getLoginDescription() {
		return loginDescription;
	}

	public void setLoginDescription(String loginDescription) {
		this.loginDescription = loginDescription;
	}

	public byte[] getLoginLogo() {
		return loginLogo;
	}

	public void setLoginLogo(byte[] loginLogo) {
		this.loginLogo = loginLogo;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}
}

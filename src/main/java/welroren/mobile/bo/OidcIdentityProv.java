/*
 * Holds the configuration of one OIDC login provider for an organisation as a persistable entity.
 * defAttributes names the stored attributes, validate enforces presence and length limits, and
 * plain getters and setters carry the values. A few accessors read the same fields in another
 * form: isAzure and isGraphApiEnabled turn the tenant id and the graph flag into plain booleans,
 * while getGroupsClaim and getAutoOnboarding return extUserGroup and onBoarding under other names.
 * No setter checks its input, so validate must run before storing.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An external OIDC identity provider users of an organisation may log in with.
 */
public class OidcIdentityProv extends Entity {
	private static final long serialVersionUID = 20261217070L;

	/**
	 * Returned as is by defAttributes, so every instance and caller shares this one array and
	 * nobody may write into it. name and description have no field in this class; getName, used in
	 * validate, comes from the Entity base class. Every other entry spells the name of a field
	 * below.
	 */
	private static final String[] attributeNames = {
		"name",
		"description",
		"orgId",
		"providerName",
		"clientId",
		"clientSecret",
		"authorizationUrl",
		"tokenUrl",
		"logoutUrl",
		"redirectUri",
		"serviceAddress",
		"authScope",
		"authPrompt",
		"claimIdentity",
		"tenantId",
		"extUserGroup",
		"urlAfterLogin",
		"singleSignOnLocation",
		"active",
		"onBoarding",
		"graphApi",
	};

	/**
	 * Required: validate passes it to the not-null check, while most other fields here only get an
	 * upper length bound.
	 */
	private Long orgId;
	private String providerName;
	private String clientId;
	/**
	 * Kept as a plain string of at most 512 characters and listed in attributeNames like every
	 * other value.
	 */
	private String clientSecret;
	private String authorizationUrl;
	private String tokenUrl;
	private String logoutUrl;
	private String redirectUri;
	private String serviceAddress;
	private String authScope;
	private String authPrompt;
	private String claimIdentity;
	/**
	 * Also decides isAzure: any value containing a character above the space character makes that
	 * method return true.
	 */
	private String tenantId;
	/**
	 * getExtUserGroup and getGroupsClaim both return this same field.
	 */
	private String extUserGroup;
	private String urlAfterLogin;
	private String singleSignOnLocation;
	/**
	 * The three flags are boxed, so each can be null besides true and false; validate checks none
	 * of them.
	 */
	private Boolean active;
	/**
	 * getAutoOnboarding returns this same field, null included.
	 */
	private Boolean onBoarding;
	/**
	 * Read as a plain boolean through isGraphApiEnabled, which treats null as false.
	 */
	private Boolean graphApi;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The base-class checks run first, then the field checks below in list order. name and
		// clientId go to the required-length check with 255 and orgId to the not-null check. Every
		// other string gets only a max-length check with the limit shown, for example 2048 for
		// each URL. The Boolean flags are not checked.
		super.validate();
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkMaxLength("providerName", getProviderName(), 255);
		checkRequiredLength("clientId", getClientId(), 255);
		checkMaxLength("clientSecret", getClientSecret(), 512);
		checkMaxLength("authorizationUrl", getAuthorizationUrl(), 2048);
		checkMaxLength("tokenUrl", getTokenUrl(), 2048);
		checkMaxLength("logoutUrl", getLogoutUrl(), 2048);
		checkMaxLength("redirectUri", getRedirectUri(), 2048);
		checkMaxLength("serviceAddress", getServiceAddress(), 2048);
		checkMaxLength("authScope", getAuthScope(), 512);
		checkMaxLength("authPrompt", getAuthPrompt(), 100);
		checkMaxLength("claimIdentity", getClaimIdentity(), 255);
		checkMaxLength("tenantId", getTenantId(), 255);
		checkMaxLength("extUserGroup", getExtUserGroup(), 255);
		checkMaxLength("urlAfterLogin", getUrlAfterLogin(), 2048);
		checkMaxLength("singleSignOnLocation", getSingleSignOnLocation(), 2048);
	}

	public boolean isGraphApiEnabled() {
		// Boolean.TRUE.equals never unboxes, so null gives false instead of a
		// NullPointerException: null gives false, FALSE gives false, TRUE gives true.
		return Boolean.TRUE.equals(graphApi);
	}

	public void setEnabled(Boolean enabled) {
		// The argument is a primitive boolean, so Java picks the inherited setEnabled(boolean)
		// overload without boxing, and this method does not call itself. null and FALSE both end
		// up as false.
		setEnabled(Boolean.TRUE.equals(enabled));
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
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

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public String getAuthScope() {
		return authScope;
	}

	public void setAuthScope(String authScope) {
		this.authScope = authScope;
	}

	public String getAuthPrompt() {
		return authPrompt;
	}

	public void setAuthPrompt(String authPrompt) {
		this.authPrompt = authPrompt;
	}

	public String getClaimIdentity() {
		return claimIdentity;
	}

	public void setClaimIdentity(String claimIdentity) {
		this.claimIdentity = claimIdentity;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	/**
	 * The group a user must belong to for a login through this provider (the external user
	 * group), null if every user may log in.
	 */
	public String getGroupsClaim() {
		// Same field as getExtUserGroup, so setExtUserGroup changes both results.
		return extUserGroup;
	}

	/**
	 * Whether the provider is a Microsoft Entra ID (Azure AD) tenant, that is, a tenant id is
	 * configured; its users and groups can then be read through the Microsoft Graph API.
	 */
	public boolean isAzure() {
		// trim drops leading and trailing characters up to the space character, so an id of only
		// blanks counts as none: null gives false, "   " gives false, " abc " gives true.
		return tenantId != null && !tenantId.trim().isEmpty();
	}

	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}

	public String getSingleSignOnLocation() {
		return singleSignOnLocation;
	}

	public void setSingleSignOnLocation(String singleSignOnLocation) {
		this.singleSignOnLocation = singleSignOnLocation;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getOnBoarding() {
		return onBoarding;
	}

	public void setOnBoarding(Boolean onBoarding) {
		this.onBoarding = onBoarding;
	}

	/** Whether an unknown user is created (onboarded) automatically at the first login. */
	public Boolean getAutoOnboarding() {
		// Returns onBoarding unchanged, the same value as getOnBoarding. While it is null, a
		// caller that unboxes it in a condition gets a NullPointerException.
		return onBoarding;
	}

	public Boolean getGraphApi() {
		return graphApi;
	}

	public void setGraphApi(Boolean graphApi) {
		this.graphApi = graphApi;
	}
}

/*
 * Describes one SAML login provider of an organisation as a persistable entity. It holds an
 * issuer, two URLs, an active flag and twelve strings whose names end in Claim, each listed in
 * attributeNames and carried by a getter and setter. validate checks presence and length before
 * storing, and no setter checks anything. Unlike OidcIdentityProv it has no derived accessors, so
 * active can only be read as a boxed Boolean.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An external SAML identity provider users of an organisation may log in with, and the claims it
 * sends.
 */
public class SamlIdentityProv extends Entity {
	private static final long serialVersionUID = 20261217073L;

	/**
	 * Returned as is by defAttributes and shared by all instances. name has no field here and
	 * comes from the Entity base class; unlike OidcIdentityProv, the list has no description
	 * entry.
	 */
	private static final String[] attributeNames = {
		"name",
		"orgId",
		"issuer",
		"ssoUrl",
		"serviceUrl",
		"emailClaim",
		"givenNameClaim",
		"surnameClaim",
		"upnClaim",
		"objectIdClaim",
		"primarySidClaim",
		"roleClaim",
		"companyClaim",
		"departmentClaim",
		"locationClaim",
		"stateClaim",
		"countryClaim",
		"active",
	};

	private Long orgId;
	/**
	 * Required: validate sends it to the required-length check with 1024, the widest limit here
	 * apart from the two URLs.
	 */
	private String issuer;
	/**
	 * ssoUrl and serviceUrl each get only a max-length check with 2048.
	 */
	private String ssoUrl;
	private String serviceUrl;
	/**
	 * Each of the twelve claim fields is capped at 255 characters and gets no other check.
	 */
	private String emailClaim;
	private String givenNameClaim;
	private String surnameClaim;
	private String upnClaim;
	private String objectIdClaim;
	private String primarySidClaim;
	private String roleClaim;
	private String companyClaim;
	private String departmentClaim;
	private String locationClaim;
	private String stateClaim;
	private String countryClaim;
	/**
	 * Boxed and not checked by validate, so null is possible and must be handled before unboxing.
	 */
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// The base-class checks have already run at this point. name and issuer go to
		// required-length checks with 255 and 1024, orgId goes to the not-null check, and every
		// other string only has an upper bound.
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("issuer", getIssuer(), 1024);
		checkMaxLength("ssoUrl", getSsoUrl(), 2048);
		checkMaxLength("serviceUrl", getServiceUrl(), 2048);
		checkMaxLength("emailClaim", getEmailClaim(), 255);
		checkMaxLength("givenNameClaim", getGivenNameClaim(), 255);
		checkMaxLength("surnameClaim", getSurnameClaim(), 255);
		checkMaxLength("upnClaim", getUpnClaim(), 255);
		checkMaxLength("objectIdClaim", getObjectIdClaim(), 255);
		checkMaxLength("primarySidClaim", getPrimarySidClaim(), 255);
		checkMaxLength("roleClaim", getRoleClaim(), 255);
		checkMaxLength("companyClaim", getCompanyClaim(), 255);
		checkMaxLength("departmentClaim", getDepartmentClaim(), 255);
		checkMaxLength("locationClaim", getLocationClaim(), 255);
		checkMaxLength("stateClaim", getStateClaim(), 255);
		checkMaxLength("countryClaim", getCountryClaim(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getEmailClaim() {
		return emailClaim;
	}

	public void setEmailClaim(String emailClaim) {
		this.emailClaim = emailClaim;
	}

	public String getGivenNameClaim() {
		return givenNameClaim;
	}

	public void setGivenNameClaim(String givenNameClaim) {
		this.givenNameClaim = givenNameClaim;
	}

	public String getSurnameClaim() {
		return surnameClaim;
	}

	public void setSurnameClaim(String surnameClaim) {
		this.surnameClaim = surnameClaim;
	}

	public String getUpnClaim() {
		return upnClaim;
	}

	public void setUpnClaim(String upnClaim) {
		this.upnClaim = upnClaim;
	}

	public String getObjectIdClaim() {
		return objectIdClaim;
	}

	public void setObjectIdClaim(String objectIdClaim) {
		this.objectIdClaim = objectIdClaim;
	}

	public String getPrimarySidClaim() {
		return primarySidClaim;
	}

	public void setPrimarySidClaim(String primarySidClaim) {
		this.primarySidClaim = primarySidClaim;
	}

	public String getRoleClaim() {
		return roleClaim;
	}

	public void setRoleClaim(String roleClaim) {
		this.roleClaim = roleClaim;
	}

	public String getCompanyClaim() {
		return companyClaim;
	}

	public void setCompanyClaim(String companyClaim) {
		this.companyClaim = companyClaim;
	}

	public String getDepartmentClaim() {
		return departmentClaim;
	}

	public void setDepartmentClaim(String departmentClaim) {
		this.departmentClaim = departmentClaim;
	}

	public String getLocationClaim() {
		return locationClaim;
	}

	public void setLocationClaim(String locationClaim) {
		this.locationClaim = locationClaim;
	}

	public String getStateClaim() {
		return stateClaim;
	}

	public void setStateClaim(String stateClaim) {
		this.stateClaim = stateClaim;
	}

	public String getCountryClaim() {
		return countryClaim;
	}

	public void setCountryClaim(String countryClaim) {
		this.countryClaim = countryClaim;
	}

	/**
	 * Returns the stored Boolean unchanged; unlike OidcIdentityProv.isGraphApiEnabled, this class
	 * has no helper that turns null into false.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}

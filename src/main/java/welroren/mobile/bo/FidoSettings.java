/*
 * Holds one organisation's FIDO settings as an Entity row. The thirteen names in attributeNames
 * match the thirteen fields one to one, and defAttributes hands that list to the Entity base.
 * validate runs the base checks and then requires only orgId, so every other setting may stay
 * null.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The FIDO settings of an organisation.
 */
public class FidoSettings extends Entity {
	private static final long serialVersionUID = 20261217090L;

	/**
	 * defAttributes returns this very array, which all instances share. Its names must stay
	 * spelled like the fields and their getters and setters.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"allowPlatform",
		"allowCrossPlatform",
		"residentKey",
		"userVerification",
		"attestationRequired",
		"enableMetadata",
		"aaguidRestricted",
		"allowAaguidsOnly",
		"maxDevices",
		"regTimeout",
		"authTimeout",
		"attestationPreference",
	};

	private Long orgId;
	/**
	 * The flags are boxed Booleans, so each can be null as well as true or false; validate does
	 * not look at any of them.
	 */
	private Boolean allowPlatform;
	private Boolean allowCrossPlatform;
	private Boolean residentKey;
	private Boolean userVerification;
	private Boolean attestationRequired;
	private Boolean enableMetadata;
	private Boolean aaguidRestricted;
	private Boolean allowAaguidsOnly;
	/**
	 * maxDevices, regTimeout and authTimeout are Longs with no range check here, so null, zero or
	 * negative values all pass validate.
	 */
	private Long maxDevices;
	private Long regTimeout;
	private Long authTimeout;
	/**
	 * Free text with no length limit in validate.
	 */
	private String attestationPreference;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// The only rule added to the base checks is that orgId must be set.
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getAllowPlatform() {
		return allowPlatform;
	}

	public void setAllowPlatform(Boolean allowPlatform) {
		this.allowPlatform = allowPlatform;
	}

	public Boolean getAllowCrossPlatform() {
		return allowCrossPlatform;
	}

	public void setAllowCrossPlatform(Boolean allowCrossPlatform) {
		this.allowCrossPlatform = allowCrossPlatform;
	}

	public Boolean getResidentKey() {
		return residentKey;
	}

	public void setResidentKey(Boolean residentKey) {
		this.residentKey = residentKey;
	}

	public Boolean getUserVerification() {
		return userVerification;
	}

	public void setUserVerification(Boolean userVerification) {
		this.userVerification = userVerification;
	}

	public Boolean getAttestationRequired() {
		return attestationRequired;
	}

	public void setAttestationRequired(Boolean attestationRequired) {
		this.attestationRequired = attestationRequired;
	}

	public Boolean getEnableMetadata() {
		return enableMetadata;
	}

	public void setEnableMetadata(Boolean enableMetadata) {
		this.enableMetadata = enableMetadata;
	}

	public Boolean getAaguidRestricted() {
		return aaguidRestricted;
	}

	public void setAaguidRestricted(Boolean aaguidRestricted) {
		this.aaguidRestricted = aaguidRestricted;
	}

	public Boolean getAllowAaguidsOnly() {
		return allowAaguidsOnly;
	}

	public void setAllowAaguidsOnly(Boolean allowAaguidsOnly) {
		this.allowAaguidsOnly = allowAaguidsOnly;
	}

	public Long getMaxDevices() {
		return maxDevices;
	}

	public void setMaxDevices(Long maxDevices) {
		this.maxDevices = maxDevices;
	}

	public Long getRegTimeout() {
		return regTimeout;
	}

	public void setRegTimeout(Long regTimeout) {
		this.regTimeout = regTimeout;
	}

	public Long getAuthTimeout() {
		return authTimeout;
	}

	public void setAuthTimeout(Long authTimeout) {
		this.authTimeout = authTimeout;
	}

	public String getAttestationPreference() {
		return attestationPreference;
	}

	public void setAttestationPreference(String attestationPreference) {
		this.attestationPreference = attestationPreference;
	}
}

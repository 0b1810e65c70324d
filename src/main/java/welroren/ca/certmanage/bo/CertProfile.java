/*
 * Holds one certificate profile row as plain fields whose names, listed in attributeNames, are
 * handed to the Entity superclass through defAttributes. validate runs the superclass checks
 * first. It then requires an organisation id, a profile name of at most 255 characters and an ECC
 * curve name of at most 100. The other settings, such as certificate type, CSR option and RSA key
 * length, are not checked here. The default flag can be read two ways: as the raw Boolean, or as a
 * plain boolean that treats null as false.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A certificate profile of the organisation's CA: key type and length, certificate type, CSR handling
 * and the SecSign ID type it is for.
 */
public class CertProfile extends Entity {
	private static final long serialVersionUID = 20261217107L;

	/**
	 * Every instance returns this same array from defAttributes, so a caller that writes into it
	 * changes the attribute list for all profiles.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"profileName",
		"certType",
		"csrOption",
		"providerType",
		"rsaKeyLength",
		"eccCurve",
		"secSignIdType",
		"active",
		"defaultProfile",
	};

	private Long orgId;
	private String profileName;
	private Integer certType;
	private Long csrOption;
	private Long providerType;
	private Long rsaKeyLength;
	private String eccCurve;
	private Long secSignIdType;
	private Boolean active;
	private Boolean defaultProfile;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("profileName", getProfileName(), 255);
		checkMaxLength("eccCurve", getEccCurve(), 100);
	}

	/**
	 * Maps the three states of the stored flag to two: TRUE gives true, while FALSE and null (for
	 * example a new profile used as a filter) both give false.
	 */
	public boolean isDefaultProfile() {
		return Boolean.TRUE.equals(defaultProfile);
	}

	/** The stored flag, null when not set (so that a filter made of a new profile leaves it out). */
	public Boolean getDefaultProfile() {
		return defaultProfile;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Integer getCertType() {
		return certType;
	}

	public void setCertType(Integer certType) {
		this.certType = certType;
	}

	public Long getCsrOption() {
		return csrOption;
	}

	public void setCsrOption(Long csrOption) {
		this.csrOption = csrOption;
	}

	public Long getProviderType() {
		return providerType;
	}

	public void setProviderType(Long providerType) {
		this.providerType = providerType;
	}

	public Long getRsaKeyLength() {
		return rsaKeyLength;
	}

	public void setRsaKeyLength(Long rsaKeyLength) {
		this.rsaKeyLength = rsaKeyLength;
	}

	public String getEccCurve() {
		return eccCurve;
	}

	public void setEccCurve(String eccCurve) {
		this.eccCurve = eccCurve;
	}

	public Long getSecSignIdType() {
		return secSignIdType;
	}

	public void setSecSignIdType(Long secSignIdType) {
		this.secSignIdType = secSignIdType;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setDefaultProfile(Boolean defaultProfile) {
		this.defaultProfile = defaultProfile;
	}
}

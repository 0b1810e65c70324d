/*
 * Describes one attribute of the SAML responses for a service provider as a persistable entity. It
 * holds a record id, a source attribute name, a fixed value, a multi-value flag and three group
 * flags. validate requires serviceProvId and recordId and bounds the two strings; the flags are
 * not checked.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An attribute put into SAML responses to a service provider.
 */
public class SamlRespAttrib extends Entity {
	private static final long serialVersionUID = 20261217076L;

	/**
	 * Returned as is by defAttributes and shared by all instances; each entry names a field below.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"serviceProvId",
		"recordId",
		"srcAttrName",
		"fixedAttrValue",
		"multiValue",
		"useExternalGroups",
		"useInternalGroups",
		"useMappedGroups",
	};

	/**
	 * Stored and listed as an attribute, but orgId is not among the fields validate checks.
	 */
	private Long orgId;
	private Long serviceProvId;
	private Long recordId;
	private String srcAttrName;
	private String fixedAttrValue;
	/**
	 * multiValue and the three group flags are boxed and unchecked, so each may be null.
	 */
	private Boolean multiValue;
	private Boolean useExternalGroups;
	private Boolean useInternalGroups;
	private Boolean useMappedGroups;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// serviceProvId and recordId must be non-null. srcAttrName is capped at 255 and
		// fixedAttrValue at 1024, the same limits OidcTokenAttrib uses.
		super.validate();
		checkNotNull("serviceProvId", getServiceProvId());
		checkNotNull("recordId", getRecordId());
		checkMaxLength("srcAttrName", getSrcAttrName(), 255);
		checkMaxLength("fixedAttrValue", getFixedAttrValue(), 1024);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getServiceProvId() {
		return serviceProvId;
	}

	public void setServiceProvId(Long serviceProvId) {
		this.serviceProvId = serviceProvId;
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public String getSrcAttrName() {
		return srcAttrName;
	}

	public void setSrcAttrName(String srcAttrName) {
		this.srcAttrName = srcAttrName;
	}

	public String getFixedAttrValue() {
		return fixedAttrValue;
	}

	public void setFixedAttrValue(String fixedAttrValue) {
		this.fixedAttrValue = fixedAttrValue;
	}

	public Boolean getMultiValue() {
		return multiValue;
	}

	public void setMultiValue(Boolean multiValue) {
		this.multiValue = multiValue;
	}

	public Boolean getUseExternalGroups() {
		return useExternalGroups;
	}

	public void setUseExternalGroups(Boolean useExternalGroups) {
		this.useExternalGroups = useExternalGroups;
	}

	public Boolean getUseInternalGroups() {
		return useInternalGroups;
	}

	public void setUseInternalGroups(Boolean useInternalGroups) {
		this.useInternalGroups = useInternalGroups;
	}

	public Boolean getUseMappedGroups() {
		return useMappedGroups;
	}

	public void setUseMappedGroups(Boolean useMappedGroups) {
		this.useMappedGroups = useMappedGroups;
	}
}

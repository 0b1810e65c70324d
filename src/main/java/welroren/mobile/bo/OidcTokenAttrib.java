/*
 * Describes one ID token claim of an organisation as a persistable entity: defAttributes names the
 * stored attributes, validate checks them, and getters and setters carry the values.
 * updateNullAttributes is transient request state kept outside the attribute list; it tells an
 * update which attributes to write as NULL.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A claim put into ID tokens: its name, where the value comes from and, for group claims, which
 * groups.
 */
public class OidcTokenAttrib extends Entity {
	private static final long serialVersionUID = 20261217067L;

	/**
	 * Returned as is by defAttributes and shared by all instances. name has no field here and
	 * comes from the Entity base class.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"name",
		"domain",
		"srcAttrName",
		"fixedAttrValue",
		"useInternalGroups",
		"useExternalGroups",
		"useMappedGroups",
	};

	private Long orgId;
	private String domain;
	private String srcAttrName;
	private String fixedAttrValue;
	/**
	 * validate does not check the three boxed group flags, so any mix passes, all null included.
	 */
	private Boolean useInternalGroups;
	private Boolean useExternalGroups;
	private Boolean useMappedGroups;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// After the base checks, orgId must be non-null and name goes to the required-length check
		// with 255. domain and srcAttrName are capped at 255 and fixedAttrValue at 1024.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("name", getName(), 255);
		checkMaxLength("domain", getDomain(), 255);
		checkMaxLength("srcAttrName", getSrcAttrName(), 255);
		checkMaxLength("fixedAttrValue", getFixedAttrValue(), 1024);
	}

	/** Attributes written as NULL on update even though their value is <code>null</code>. */
	private transient String[] updateNullAttributes;

	/**
	 * Stores the given array, not a copy, so later changes by the caller show through. The field
	 * is transient, so it is not serialised and comes back null after deserialisation.
	 */
	public void setUpdateNullAttributes(String[] attributeNames) {
		this.updateNullAttributes = attributeNames;
	}

	public String[] getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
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

	public Boolean getUseInternalGroups() {
		return useInternalGroups;
	}

	public void setUseInternalGroups(Boolean useInternalGroups) {
		this.useInternalGroups = useInternalGroups;
	}

	public Boolean getUseExternalGroups() {
		return useExternalGroups;
	}

	public void setUseExternalGroups(Boolean useExternalGroups) {
		this.useExternalGroups = useExternalGroups;
	}

	public Boolean getUseMappedGroups() {
		return useMappedGroups;
	}

	public void setUseMappedGroups(Boolean useMappedGroups) {
		this.useMappedGroups = useMappedGroups;
	}
}

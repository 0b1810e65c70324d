/*
 * Stores one named configuration value for an organization as a persisted record. The record is
 * keyed by organization id and name, and it reports false for both identifiability checks.
 * ConfigSettable is met by setOrgId and setValue.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ConfigSettable;

/**
 * Portal configuration entry.
 */
public class PortalConfig extends BusinessObject implements ConfigSettable {

	private static final long serialVersionUID=20250715001L;

	private static final String[] attributeNames={"orgId","name","value","dateChanged","modifiedBy"};

	private Long orgId;
	private String value;

	public PortalConfig() {
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Two-part key, so the same config name can hold a separate value for each organization.
		return "orgId,name";
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isIdentifiable() {
		return false;
	}

	/**
	 * @param orgId the orgId
	 */
	@Override
	public void setOrgId(Long orgId) {
		this.orgId=orgId;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param value the config-value
	 */
	@Override
	public void setValue(String value) {
		this.value=value;
	}

	/**
	 * @return the config-value
	 */
	public String getValue() {
		return value;
	}

}

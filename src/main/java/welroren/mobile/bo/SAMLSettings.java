/*
 * Keeps an organisation's SAML entity id and sign unit id as a persistable entity, checked by
 * validate before storing.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The SAML settings of an organisation.
 */
public class SAMLSettings extends Entity {
	private static final long serialVersionUID = 20261217079L;

	private static final String[] attributeNames = {
		"orgId",
		"entityId",
		"signUnitId",
	};

	private Long orgId;
	private String entityId;
	/**
	 * validate does not check it, so it may be null.
	 */
	private Long signUnitId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Only orgId is required; entityId gets a max-length check with 1024 and signUnitId gets
		// no check.
		checkNotNull("orgId", getOrgId());
		checkMaxLength("entityId", getEntityId(), 1024);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}
}

/*
 * Stores one on/off push setting for an organisation as a persistable entity; validate only
 * requires orgId.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The push notification settings of an organisation.
 */
public class PushNotiSettings extends Entity {
	private static final long serialVersionUID = 20261217093L;

	private static final String[] attributeNames = {
		"orgId",
		"pushEnabled",
	};

	private Long orgId;
	/**
	 * Boxed and unchecked, so null is a third state besides true and false; unboxing it while null
	 * throws a NullPointerException.
	 */
	private Boolean pushEnabled;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(Boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}
}

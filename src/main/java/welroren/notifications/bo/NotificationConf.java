/*
 * Stores a boxed active flag for one organisation and notification type as a persistable entity.
 * validate requires orgId and a type of at most 100 characters.
 */
package welroren.notifications.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Which notifications an organisation sends.
 */
public class NotificationConf extends Entity {
	private static final long serialVersionUID = 20261217128L;

	private static final String[] attributeNames = {
		"orgId",
		"notificationType",
		"active",
	};

	private Long orgId;
	private String notificationType;
	/**
	 * Boxed and unchecked by validate, so null is a third state beside true and false.
	 */
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkRequiredLength("notificationType", getNotificationType(), 100);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}

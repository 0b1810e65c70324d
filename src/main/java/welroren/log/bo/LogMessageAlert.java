/*
 * Alert rule for an organisation: an action code type and a log level select the messages, and
 * EMailGroupId holds the id of the group to notify. validate requires only orgId, so every other
 * value, including active, may be null.
 */
package welroren.log.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An alert sent when a log message of a given action code and level is written in an organisation.
 */
public class LogMessageAlert extends Entity {
	private static final long serialVersionUID = 20261217121L;

	private static final String[] attributeNames = {
		"orgId",
		"actionCodeTypeId",
		"logLevel",
		"EMailGroupId",
		"active",
	};

	private Long orgId;
	private Long actionCodeTypeId;
	private Integer logLevel;
	/**
	 * The field keeps its capitalised name, spelled the same as its entry in the attribute list
	 * above.
	 */
	private Long EMailGroupId;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Inherited checks run first; after them, an alert without an organisation fails here.
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getActionCodeTypeId() {
		return actionCodeTypeId;
	}

	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Integer logLevel) {
		this.logLevel = logLevel;
	}

	public Long getEMailGroupId() {
		return EMailGroupId;
	}

	public void setEMailGroupId(Long EMailGroupId) {
		this.EMailGroupId = EMailGroupId;
	}

	/**
	 * Boxed: null means unset, and unboxing a null value would throw.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}

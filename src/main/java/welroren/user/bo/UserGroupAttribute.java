/*
 * Stores one name and value pair for a user group, identified by userGroupID. validate requires
 * the group id, passes the name to checkRequiredLength with a limit of 255, and passes the value
 * to checkMaxLength with a limit of 1024.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A named value attached to a user group (for example a mapped claim).
 */
public class UserGroupAttribute extends Entity {
	private static final long serialVersionUID = 20261217018L;

	private static final String[] attributeNames = {
		"userGroupID",
		"attributeName",
		"attributeValue",
	};

	/**
	 * This field is spelled userGroupID with a capital ID, unlike userGroupId in the sibling
	 * classes, and its entry in attributeNames uses the same spelling.
	 */
	private Long userGroupID;
	private String attributeName;
	private String attributeValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userGroupID", getUserGroupID());
		checkRequiredLength("attributeName", getAttributeName(), 255);
		checkMaxLength("attributeValue", getAttributeValue(), 1024);
	}

	public Long getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(Long userGroupID) {
		this.userGroupID = userGroupID;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
}

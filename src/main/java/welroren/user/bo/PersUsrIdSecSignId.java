/*
 * Carries one joined row of person id, user id id, SecSignID id, user name and org id. isReadOnly
 * returns true to mark the entity as read-only to the Entity base. There is no validate override,
 * so none of the five values is required or length-checked here.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Read-only view joining person, user id and SecSign ID.
 */
public class PersUsrIdSecSignId extends Entity {
	private static final long serialVersionUID = 20261217036L;

	private static final String[] attributeNames = {
		"personId",
		"userIdId",
		"secSignIdId",
		"userName",
		"orgId",
	};

	private Long personId;
	private Long userIdId;
	private Long secSignIdId;
	private String userName;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}

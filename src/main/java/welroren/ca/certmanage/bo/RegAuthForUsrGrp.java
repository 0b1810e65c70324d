/*
 * Links a registration authority to a generic user group whose members it serves. Both ids
 * together stand as the id: getIdName names them comma-joined in attribute order, and
 * isSimpleIdentifiable returns false. validate requires both ids after the superclass checks.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A generic user group whose members a registration authority serves.
 */
public class RegAuthForUsrGrp extends Entity {
	private static final long serialVersionUID = 20261217113L;

	/**
	 * The two names match the getters below, and getIdName repeats them in this order.
	 */
	private static final String[] attributeNames = {
		"registAuthId",
		"genericUserGroupId",
	};

	private Long registAuthId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "registAuthId,genericUserGroupId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("registAuthId", getRegistAuthId());
		checkNotNull("genericUserGroupId", getGenericUserGroupId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}

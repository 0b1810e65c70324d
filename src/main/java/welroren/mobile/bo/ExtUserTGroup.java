/*
 * Holds an external group of an organisation, tied to a directory kind (typeId) and a provider,
 * together with the ids of the contingent user types its members receive. validate requires name,
 * orgId, typeId and providerId.
 */
package welroren.mobile.bo;

import java.util.List;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An external user group that gives its members contingent user types.
 */
public class ExtUserTGroup extends Entity {
	private static final long serialVersionUID = 20261217058L;

	private static final String[] attributeNames = {
		"name",
		"orgId",
		"typeId",
		"providerId",
	};

	private Long orgId;
	private Long typeId;
	private Long providerId;
	/**
	 * Not in attributeNames, so it has to be set separately. Each ExtUserTGroupT row pairs a group
	 * id with one such type id.
	 */
	private List<Long> userTypeIds;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkNotNull("typeId", getTypeId());
		checkNotNull("providerId", getProviderId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public List<Long> getUserTypeIds() {
		return userTypeIds;
	}

	public void setUserTypeIds(List<Long> userTypeIds) {
		this.userTypeIds = userTypeIds;
	}
}

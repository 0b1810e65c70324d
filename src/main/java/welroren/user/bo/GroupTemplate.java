package welroren.user.bo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A named set of generic user groups that can be given to a user in one step.
 */
public class GroupTemplate extends Entity {
	private static final long serialVersionUID = 20261217025L;

	private static final String[] attributeNames = {
		"name",
		"description",
		"orgId",
	};

	private Long orgId;
	private List<Long> genericUserGroupIdsList;
	private List<GenericUserGroup> genericUserGroups;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Gets the ids of the generic user groups of this template as a set.
	 */
	public Set<Long> getUserGroupIdSet() {
		return genericUserGroupIdsList == null ? new LinkedHashSet<>() : new LinkedHashSet<>(genericUserGroupIdsList);
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("Name", getName(), 255);
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public List<Long> getGenericUserGroupIdsList() {
		return genericUserGroupIdsList;
	}

	public void setGenericUserGroupIdsList(List<Long> genericUserGroupIdsList) {
		this.genericUserGroupIdsList = genericUserGroupIdsList;
	}

	public List<GenericUserGroup> getGenericUserGroups() {
		return genericUserGroups;
	}

	public void setGenericUserGroups(List<GenericUserGroup> genericUserGroups) {
		this.genericUserGroups = genericUserGroups;
	}
}

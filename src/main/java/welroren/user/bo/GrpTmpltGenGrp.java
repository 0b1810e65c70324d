/*
 * Links one group template to one generic user group by their ids, one object per pair, and
 * validate requires both ids.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A generic user group in a group template.
 */
public class GrpTmpltGenGrp extends Entity {
	private static final long serialVersionUID = 20261217026L;

	private static final String[] attributeNames = {
		"groupTemplateId",
		"genericUserGroupId",
	};

	private Long groupTemplateId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Base checks run first; validate then tests only that both ids are set, not that the pair
		// is new or that either id refers to an existing row.
		super.validate();
		checkNotNull("groupTemplateId", getGroupTemplateId());
		checkNotNull("genericUserGroupId", getGenericUserGroupId());
	}

	public Long getGroupTemplateId() {
		return groupTemplateId;
	}

	public void setGroupTemplateId(Long groupTemplateId) {
		this.groupTemplateId = groupTemplateId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}

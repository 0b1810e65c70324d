/*
 * Links a parent generic user group to a child group, keyed by the pair parentId and childId
 * rather than by a single id. childId and orgId are fields here, while parentId is read through
 * getParentId, which this class inherits.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A generic user group nested in another one.
 */
public class GenGrpHierarchy extends Entity {
	private static final long serialVersionUID = 20261217055L;

	private static final String[] attributeNames = {
		"parentId",
		"childId",
		"orgId",
	};

	private Long childId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "parentId,childId";
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// Both ends of the link must be set; orgId is not checked.
		checkNotNull("parentId", getParentId());
		checkNotNull("childId", getChildId());
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	public Long getChildId() {
		return childId;
	}

	public void setChildId(Long childId) {
		this.childId = childId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}

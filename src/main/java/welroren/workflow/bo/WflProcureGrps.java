/*
 * Associates a procurement pattern with a generic user group. As an AccessAssociation its source
 * is the loaded pattern and its target the loaded group, and getIdName names the pair of ids as
 * the key. The pattern id can be set but not read in this class.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.BusinessObject;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * Business object associating a procurement pattern with generic user groups. 
 *
 */
public class WflProcureGrps extends AccessAssociation implements GenericUserGroupMapping {
	private static final long serialVersionUID = 20210921001L;
	
	private static final String[] attributeNames = { "wflProcurePttrnId", "genericUserGroupId" };

	private Long wflProcurePttrnId;
	/**
	 * Loaded pattern that getSource returns; it stays null until populated, whatever
	 * wflProcurePttrnId holds.
	 */
	private WflProcurePttrn wflProcurePttrn;

	private Long genericUserGroupId;
	private GenericUserGroup genericUserGroup;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "wflProcurePttrnId,genericUserGroupId";
	}

	@Override
	public BusinessObject getSource() {
		return getWflProcurePttrn();
	}

	@Override
	public BusinessObject getTarget() {
		return getGenericUserGroup();
	}

	public void setWflProcurePttrnId(Long wflProcurePttrnId) {
		this.wflProcurePttrnId = wflProcurePttrnId;
	}

	public WflProcurePttrn getWflProcurePttrn() {
		return wflProcurePttrn;
	}

	/**
	 * Returns the raw group id required by GenericUserGroupMapping, not the loaded group.
	 */
	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}
}

/*
 * Maps a workflow preset to a generic user group by an id pair, and validate requires both ids,
 * checking the preset first. Unlike the AccessAssociation mappings in this package, it is a plain
 * BusinessObject that holds no loaded objects. The two ids form the key named by getIdName, and
 * the object is not simply identifiable.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * Business object mapping a workflow preset to a generic user group
 * 
 */
public class WflPresetGrps extends BusinessObject implements GenericUserGroupMapping {
	private static final long serialVersionUID = 20220302001L;

	private static final String[] attributeNames = { "WorkflowPresetId", "GenericUserGroupId" };

	private Long workflowPresetId;
	private Long genericUserGroupId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws MaxLengthException {
		// Null is the only value rejected; there is no lower bound like the 1000 floor used
		// elsewhere in this package.
		if(getWorkflowPresetId() == null)
			throw new MaxLengthException(this, "WorkflowPresetId", BoErrorType.REQUIRED);
		if(getGenericUserGroupId() == null)
			throw new MaxLengthException(this, "GenericUserGroupId", BoErrorType.REQUIRED);
	}
	
	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}
	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}
	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	@Override
	public String getIdName() {
		return "workflowPresetId,genericUserGroupId";
	}
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
}

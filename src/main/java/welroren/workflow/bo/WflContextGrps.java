/*
 * Associates a workflow context with a generic user group. As an AccessAssociation its source is
 * the loaded context and its target the loaded group, while the key is the pair of ids named by
 * getIdName. Both ids have setters; the loaded objects can only be read in this class.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.BusinessObject;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * Business object associating a workflow context with generic user groups.
 *  
 */
public class WflContextGrps extends AccessAssociation implements GenericUserGroupMapping {
	private static final long serialVersionUID = 20210921001L;
	private static final String[] attributeNames = { "workflowContextId", "genericUserGroupId" };
	
	private Long workflowContextId;
	/**
	 * Loaded context object returned by getSource. It is separate from workflowContextId and stays
	 * null until something populates it, so getSource can return null while the id is set.
	 */
	private WorkflowContext workflowContext;
	private Long genericUserGroupId;
	private GenericUserGroup genericUserGroup;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		return "workflowContextId,genericUserGroupId";
	}

	@Override
	public BusinessObject getSource() {
		return getWorkflowContext();
	}

	@Override
	public BusinessObject getTarget() {
		return getGenericUserGroup();
	}

	/**
	 * Fulfils GenericUserGroupMapping with the raw id rather than the loaded group object.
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
	
	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public WorkflowContext getWorkflowContext() {
		return workflowContext;
	}
}

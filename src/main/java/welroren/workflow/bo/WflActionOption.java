/*
 * Table row that ties a workflow action and an action type to a signature approval type and an
 * access type, plus a flag marking the default alternative. The first four ids form the composite
 * key named by getIdName, so the object is not identifiable by a single id, and dfltAlternative is
 * plain data outside the key. There is no validate override here, so no field is checked in this
 * class. toString turns the type ids into readable names through two DAO lookups.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.WorkflAccessTypeDao;
import welroren.secsignerext.WorkflActionTypeDao;

/**
 * Table entry regulating for a specific workflow action; what kind of access type 
 * must be checked and which type of signature approval must be used.
 *
 */
public class WflActionOption extends BusinessObject {
	private static final long serialVersionUID = 20240829001L; 
		
	/**
	 * Attribute order matches the field order, and the first four names are the key columns.
	 */
	private static final String[] attributeNames = { 
		"workflowActionId", "wflActionTypeId", "sigApprovalId", "accessTypeId", "dfltAlternative"
	};

	private Long workflowActionId;
	private Long wflActionTypeId;
	private Long sigApprovalId;
	private Long accessTypeId;
	private Boolean dfltAlternative;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	@Override
	public String getIdName() {
		// Four key columns; dfltAlternative is not part of the key.
		return "workflowActionId,wflActionTypeId,sigApprovalId,accessTypeId";
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}
	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}
	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}
	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}
	public Long getSigApprovalId() {
		return sigApprovalId;
	}
	public void setSigApprovalId(Long approvalId) {
		this.sigApprovalId = approvalId;
	}
	public Long getAccessTypeId() {
		return accessTypeId;
	}
	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}
	public Boolean getDfltAlternative() {
		return dfltAlternative;
	}
	public void setDfltAlternative(Boolean dfltAlternative) {
		this.dfltAlternative = dfltAlternative;
	}
	
	@Override
	public String toString() {
		// A null id prints "null" without any DAO call; otherwise the id is narrowed with intValue
		// before the lookup. The action type is named through
		// WorkflActionTypeDao.getActionTypeName, while both sigApprovalId and accessTypeId go
		// through WorkflAccessTypeDao.typeToKey. Each name is followed by the raw id in
		// parentheses.
		return "workflowActionId: "+workflowActionId
			+" wflActionTypeId: "+(wflActionTypeId == null ? null : WorkflActionTypeDao.getActionTypeName(wflActionTypeId.intValue()))+" ("+wflActionTypeId+")"
			+" sigApprovalId: "+(sigApprovalId == null ? null : WorkflAccessTypeDao.typeToKey(sigApprovalId.intValue()))+" ("+sigApprovalId+")"
			+" accessId: "+(accessTypeId == null ? null : WorkflAccessTypeDao.typeToKey(accessTypeId.intValue()))+" ("+accessTypeId+")";
	}

}

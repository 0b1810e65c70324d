/*
 * Links a set of annotation options to a workflow template through two ids that together act as
 * the key. The object is neither identifiable nor simply identifiable, and getIdName names both
 * columns. validate requires both ids to be non-null and at least 1000, checking the template id
 * first.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class WfPfAnOptWorkfl extends BusinessObject  {
	private static final long serialVersionUID = 20250724001L;

	private static final String[] attributeNames = { "wfpfannotoptionsID", "workflowTemplateID"};
	
	private Long wfpfAnnotOptionsId;
	private Long workflowTemplateId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Null is tested before "<" on each id because comparing a null Long would unbox it and
		// throw NullPointerException. Values below 1000 are treated like missing ones: a template
		// id of 500 raises REQUIRED for workflowTemplateID, and 1000 passes.
		if(getWorkflowTemplateId() == null) throw new MaxLengthException(this, "workflowTemplateID", BoErrorType.REQUIRED);
		if(getWorkflowTemplateId() < 1000L) throw new MaxLengthException(this, "workflowTemplateID", BoErrorType.REQUIRED);
		if(getWfpfAnnotOptionsId() == null) throw new MaxLengthException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		if(getWfpfAnnotOptionsId() < 1000L) throw new MaxLengthException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}
	
	@Override
	public String getIdName() {
		// Both key columns in lower case, separated by a comma with no space.
		return "wfpfannotoptionsid,workflowtemplateid";
	}
	
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
	
	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}
	public Long getWfpfAnnotOptionsId() {
		return wfpfAnnotOptionsId;
	}
	public void setWfpfAnnotOptionsId(Long wfpfAnnotOptionsId) {
		this.wfpfAnnotOptionsId = wfpfAnnotOptionsId;
	}
	
}

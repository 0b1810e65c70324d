/*
 * Stores one name/value pair keyed to a workflow history record by its id. validate requires the
 * history id and a non-null name, and leaves value optional. getNameText/setNameText and
 * getName/setName share the single name field, so the two pairs can be used interchangeably.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Business object representing a name/value entry of a workflow history record
 *
 */
public class WRejHistEntries extends BusinessObject {
	private static final long serialVersionUID = 20240923001L;

	/**
	 * The same static array is handed out by defAttributes for every instance and must not be
	 * modified by callers.
	 */
	private static final String[] attributeNames = { "workflowHistoryID", "name", "value" };
	
	private Long workflowHistoryId;
	private String name;
	private String value;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Only the first failing check is reported: a record missing both the history id and the
		// name fails on workflowHistoryID.
		if(getWorkflowHistoryId() == null)
			throw new MaxLengthException(this, "workflowHistoryID", BoErrorType.REQUIRED);
		if(getNameText() == null) 
			throw new MaxLengthException(this, "name", BoErrorType.REQUIRED);
	}
	
	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}
	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}
	/**
	 * Alias of getName over the same field.
	 */
	public String getNameText() {
		return name;
	}
	public void setNameText(String name) {
		this.name = name;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}

/*
 * Holds one name/value pair attached to an approval through its id. validate requires the approval
 * id and the name, while value may stay null. The single name field is reached through two
 * accessor pairs, getNameText/setNameText and getName/setName, which read and write the same
 * field.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Business object representing a name/value entry of an approval
 *
 */
public class WPfApprEntries extends BusinessObject {
	private static final long serialVersionUID = 20240923001L;

	/**
	 * defAttributes returns this one static array to every instance, so a caller that changes it
	 * changes it for all of them.
	 */
	private static final String[] attributeNames = { "approvalID", "name", "value" };
	
	private Long approvalId;
	private String name;
	private String value;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// The approval id is checked before the name, so an entry missing both is reported as
		// missing approvalID.
		if(getApprovalId() == null)
			throw new MaxLengthException(this, "approvalID", BoErrorType.REQUIRED);
		if(getNameText() == null) 
			throw new MaxLengthException(this, "name", BoErrorType.REQUIRED);
	}
	
	public Long getApprovalId() {
		return approvalId;
	}
	public void setApprovalId(Long approvalId) {
		this.approvalId = approvalId;
	}
	/**
	 * Reads the same field as getName, so a value set through either setter shows up in both
	 * getters.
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

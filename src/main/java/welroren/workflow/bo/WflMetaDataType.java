/*
 * Describes one metadata type for workflows: the owning organisation, an optional workflow
 * context, a data type and index, separate required flags for general use and for the API, a
 * free-form flag, an input location type, and a name, value and note. There is no validate
 * override here, so no field is checked in this class. Several fields (active, metaDataTypeIndex,
 * isFreeForm, inputLocationType) have setters but no getters here.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Business object describing a workflow metadata type. 
 *
 */
public class WflMetaDataType extends BusinessObject {
	private static final long serialVersionUID = 20230110001L;
	
	private Long orgId;	
	private Boolean active;	
	private Integer dataTypeId;	
	private Integer metaDataTypeIndex;	
	/**
	 * isRequired and isRequiredInAPI are independent flags, and each can be null because both are
	 * Boolean wrappers.
	 */
	private Boolean isRequired;	
	private Boolean isRequiredInAPI;	
	private Boolean isFreeForm;	
	private Long workflowContextId;
	private Long inputLocationType;
	private String name;
	private String value;
	private String note;
	
	/**
	 * defAttributes returns this shared array as it is; its order differs from the field
	 * declaration order.
	 */
	private static final String[] attributeNames = { "orgId", "shortname", "createdBy", "dateCreated",
		"active", "dataTypeId", "metaDataTypeIndex", "isRequired", "isRequiredInAPI", "isFreeForm",
			"inputLocationType", "workflowContextId", "name", "value", "note" };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public Integer getDataTypeId() {
		return dataTypeId;
	}
	public void setDataTypeId(Integer dataTypeId) {
		this.dataTypeId = dataTypeId;
	}
	public void setMetaDataTypeIndex(Integer metaDataTypeIndex) {
		this.metaDataTypeIndex = metaDataTypeIndex;
	}
	public Boolean getIsRequired() {
		return isRequired;
	}
	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}
	public Boolean getIsRequiredInAPI() {
		return isRequiredInAPI;
	}
	public void setIsRequiredInAPI(Boolean isRequiredInAPI) {
		this.isRequiredInAPI = isRequiredInAPI;
	}
	public void setIsFreeForm(Boolean isFreeForm) {
		this.isFreeForm = isFreeForm;
	}
	public Long getWorkflowContextId() {
		return workflowContextId;
	}
	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
	public void setInputLocationType(Long inputLocationType) {
		this.inputLocationType = inputLocationType;
	}
	/**
	 * Overrides the base class accessor with this class's own name field.
	 */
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
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

}

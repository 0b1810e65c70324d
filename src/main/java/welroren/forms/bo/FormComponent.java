/*
 * Links a form to a component and to field records by id, with a required flag and a sequence.
 * Every attribute except name is declared here as a nullable wrapper, so an unset value stays null
 * instead of defaulting to 0 or false.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A component (field) of a form.
 */
public class FormComponent extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Listed alphabetically; this is also the order in which defAttributes returns them.
   */
  private static final String[] attributeNames = {
    "componentId",
    "fieldDefinitionId",
    "fieldId",
    "formId",
    "name",
    "required",
    "sequence"
  };

  private Long componentId;
  private Long fieldDefinitionId;
  private Long fieldId;
  private Long formId;
  private Boolean required;
  private Integer sequence;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getComponentId()
  {
    return componentId;
  }

  public void setComponentId(Long componentId)
  {
    this.componentId = componentId;
  }

  public Long getFieldDefinitionId()
  {
    return fieldDefinitionId;
  }

  public void setFieldDefinitionId(Long fieldDefinitionId)
  {
    this.fieldDefinitionId = fieldDefinitionId;
  }

  public Long getFieldId()
  {
    return fieldId;
  }

  public void setFieldId(Long fieldId)
  {
    this.fieldId = fieldId;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
  }

  /**
   * Boxed Boolean: null means not set, which is different from false, and unboxing a null value
   * throws NullPointerException.
   */
  public Boolean getRequired()
  {
    return required;
  }

  public void setRequired(Boolean required)
  {
    this.required = required;
  }

  public Integer getSequence()
  {
    return sequence;
  }

  public void setSequence(Integer sequence)
  {
    this.sequence = sequence;
  }
}

/*
 * One choice of a form field. It links to its field by fieldId, carries an inherited name and its
 * own value, and has a sequence integer for ordering.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A choice of a form field.
 */
public class FieldOption extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * "name" has no field here and refers to the inherited one; the other three are declared below.
   */
  private static final String[] attributeNames = {
    "fieldId",
    "name",
    "value",
    "sequence"
  };

  private Long fieldId;
  private String value;
  private Integer sequence;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getFieldId()
  {
    return fieldId;
  }

  public void setFieldId(Long fieldId)
  {
    this.fieldId = fieldId;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Integer rather than int, so this is null when no sequence was set.
   */
  public Integer getSequence()
  {
    return sequence;
  }

  public void setSequence(Integer sequence)
  {
    this.sequence = sequence;
  }
}

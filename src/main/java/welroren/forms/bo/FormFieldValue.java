/*
 * Holds one stored value of a form component inside a form instance, referenced by formInstanceId,
 * formId and componentId, with a sequence. A value can be held as text, as raw bytes or as file
 * content. Which of these is filled is up to the callers.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The value of a form field in a form instance.
 */
public class FormFieldValue extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "binaryValue",
    "componentId",
    "fileContent",
    "formId",
    "formInstanceId",
    "sequence",
    "value"
  };

  /**
   * Both byte arrays are held by reference: the setters store, and the getters return, the same
   * array without copying it.
   */
  private byte[] binaryValue;
  private Long componentId;
  private byte[] fileContent;
  private Long formId;
  private Long formInstanceId;
  /**
   * Sequence integer; null when unset.
   */
  private Integer sequence;
  private String value;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getBinaryValue()
  {
    return binaryValue;
  }

  public void setBinaryValue(byte[] binaryValue)
  {
    this.binaryValue = binaryValue;
  }

  public Long getComponentId()
  {
    return componentId;
  }

  public void setComponentId(Long componentId)
  {
    this.componentId = componentId;
  }

  public byte[] getFileContent()
  {
    return fileContent;
  }

  public void setFileContent(byte[] fileContent)
  {
    this.fileContent = fileContent;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
  }

  public Long getFormInstanceId()
  {
    return formInstanceId;
  }

  public void setFormInstanceId(Long formInstanceId)
  {
    this.formInstanceId = formInstanceId;
  }

  public Integer getSequence()
  {
    return sequence;
  }

  public void setSequence(Integer sequence)
  {
    this.sequence = sequence;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }
}

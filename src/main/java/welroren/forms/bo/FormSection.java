/*
 * Section of a form, tied to it by formId and ordered by a nullable sequence integer; the section
 * name is inherited.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A section of a form.
 */
public class FormSection extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * "name" refers to the inherited field; formId and sequence are declared below.
   */
  private static final String[] attributeNames = {
    "formId",
    "name",
    "sequence"
  };

  private Long formId;
  private Integer sequence;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getFormId()
  {
    return formId;
  }

  public void setFormId(Long formId)
  {
    this.formId = formId;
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

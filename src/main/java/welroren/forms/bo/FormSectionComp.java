/*
 * Places a form component into a form section by their ids, with a sequence for ordering inside
 * the section. It is a pure link record: all three values are nullable wrappers with plain
 * accessors.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A component placed in a form section.
 */
public class FormSectionComp extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Only the two foreign ids and the sequence are attributes here; unlike FormSection, no name is
   * listed.
   */
  private static final String[] attributeNames = {
    "formSectionId",
    "formComponentId",
    "sequence"
  };

  private Long formSectionId;
  private Long formComponentId;
  private Integer sequence;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getFormSectionId()
  {
    return formSectionId;
  }

  public void setFormSectionId(Long formSectionId)
  {
    this.formSectionId = formSectionId;
  }

  public Long getFormComponentId()
  {
    return formComponentId;
  }

  public void setFormComponentId(Long formComponentId)
  {
    this.formComponentId = formComponentId;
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

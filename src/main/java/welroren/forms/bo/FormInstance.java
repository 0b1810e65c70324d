/*
 * Records one filled-in copy of a form, with its form and its creator by id. Its own id is also
 * available under a second name.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * One filled-in copy of a form.
 */
public class FormInstance extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "formId",
    "createdBy"
  };

  private Long formId;
  private Long createdBy;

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

  public Long getCreatedBy()
  {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy)
  {
    this.createdBy = createdBy;
  }

  /** The id of this object. */
  public Long getFormInstanceId()
  {
    // Alias of the inherited id, so formInstanceId and id always agree; it is not listed as a
    // separate attribute.
    return getId();
  }

  public void setFormInstanceId(Long id)
  {
    // Writes the inherited id, so this also changes what getId returns.
    setId(id);
  }
}

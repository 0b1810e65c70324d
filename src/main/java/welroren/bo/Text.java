package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A text of the user interface; its translations are SecTranslation rows.
 */
public class Text extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "description"
  };


  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getDescription()
  {
    return description;
  }

  /** The id of this object. */
  public Long getTextId()
  {
    return getId();
  }

  public void setTextId(Long id)
  {
    setId(id);
  }
}

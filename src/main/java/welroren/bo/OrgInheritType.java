package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A way a setting is inherited by sub-organisations: an id with its name and description.
 */
public class OrgInheritType extends BusinessObject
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
}

package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A type of OCSP response source: an id with its name and description.
 */
public class OcspType extends BusinessObject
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

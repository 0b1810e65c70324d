package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature context type: an id with its name and description.
 */
public class SigContextType extends BusinessObject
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

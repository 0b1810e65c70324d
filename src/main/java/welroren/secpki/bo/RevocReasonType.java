package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A revocation reason: an id with its name and description.
 */
public class RevocReasonType extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "description"
  };

  private String description;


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

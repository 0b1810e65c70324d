package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A trusted certificate authority.
 */
public class TrustedCA extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "type"
  };

  private Long type;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getType()
  {
    return type;
  }

  public void setType(Long type)
  {
    this.type = type;
  }
}

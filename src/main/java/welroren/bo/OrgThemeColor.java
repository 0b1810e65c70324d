/*
 * Holds one named colour value of an organisation's theme. orgId ties it to the organisation and
 * value holds the colour as a string, with no format check in this class.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A colour (CSS variable) of an organisation theme.
 */
public class OrgThemeColor extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "name",
    "orgId",
    "value"
  };

  private Long orgId;
  private String value;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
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

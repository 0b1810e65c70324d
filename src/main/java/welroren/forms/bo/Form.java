/*
 * Form record owned by an organisation through orgId; name and description come from
 * BusinessObject.
 */
package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A form that collects values from signers.
 */
public class Form extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "orgId",
    "name",
    "description"
  };

  private Long orgId;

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

  /**
   * Read-only access to the inherited description; no setter is declared here.
   */
  public String getDescription()
  {
    return description;
  }
}

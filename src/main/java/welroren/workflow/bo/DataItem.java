/*
 * Names an organisation's data item: only orgId is declared here, while description, which
 * getDescription reads, is inherited from Entity; defAttributes lists all three names.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;

/**
 * A data item record.
 */
public class DataItem extends Entity
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "description",
    "name",
    "orgId"
  };

  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getDescription()
  {
    return description;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }
}

/*
 * Links a server process to an organisation and marks whether that scheduling is active; it
 * extends Entity rather than BusinessObject. Of its five attribute names, active, orgId and
 * serverProcess are fields here, while name and description are not declared in this class and
 * getDescription returns the inherited description.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A server process that runs on a schedule for an organisation.
 */
public class OrgSchedule extends Entity
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "active",
    "name",
    "orgId",
    "serverProcess",
    "description"
  };

  private Boolean active;
  private Long orgId;
  private String serverProcess;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public String getServerProcess()
  {
    return serverProcess;
  }

  public void setServerProcess(String serverProcess)
  {
    this.serverProcess = serverProcess;
  }

  public String getDescription()
  {
    return description;
  }
}

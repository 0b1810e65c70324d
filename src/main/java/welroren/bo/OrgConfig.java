package welroren.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The base configuration of an organisation: URLs and tenant options.
 */
public class OrgConfig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "baseUrl",
    "orgId",
    "modifiedBy",
    "modifiedDate",
    "unqIdsOrgTenants",
    "enabled",
    "impersonationUrl"
  };

  private String baseUrl;
  private Long orgId;
  private Long modifiedBy;
  private Boolean unqIdsOrgTenants;
  private Boolean enabled;
  /** The base url the org had when it was taken from the properties; a differing base url was changed in the dashboard. */
  private String impersonationUrl;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getBaseUrl()
  {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getModifiedBy()
  {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }

  public Boolean getUnqIdsOrgTenants()
  {
    return unqIdsOrgTenants;
  }

  public void setUnqIdsOrgTenants(Boolean unqIdsOrgTenants)
  {
    this.unqIdsOrgTenants = unqIdsOrgTenants;
  }

  public Boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled(Boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getImpersonationUrl()
  {
    return impersonationUrl;
  }

  public void setImpersonationUrl(String impersonationUrl)
  {
    this.impersonationUrl = impersonationUrl;
  }
}

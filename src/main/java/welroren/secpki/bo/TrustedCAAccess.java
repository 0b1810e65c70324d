/*
 * Holds an organisation id and a trusted CA id as a business object, with plain getters and
 * setters; defAttributes names these two fields.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A trustedca access record.
 */
public class TrustedCAAccess extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Attribute names in the same order as the two fields below.
   */
  private static final String[] attributeNames = {
    "orgId",
    "trustedCAId"
  };

  private Long orgId;
  private Long trustedCAId;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared static array itself, so changing its contents changes it for every
    // instance.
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

  public Long getTrustedCAId()
  {
    return trustedCAId;
  }

  public void setTrustedCAId(Long trustedCAId)
  {
    this.trustedCAId = trustedCAId;
  }
}

/*
 * Holds a soft key as raw bytes together with the organization id it belongs to. The field names
 * are exposed through defAttributes in their declared order.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A active soft sign record.
 */
public class ActiveSoftSign extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "softKey",
    "orgId"
  };

  private byte[] softKey;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getSoftKey()
  {
    return softKey;
  }

  public void setSoftKey(byte[] softKey)
  {
    // The array is stored as given, not copied, so later changes by the caller show up in this
    // record.
    this.softKey = softKey;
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

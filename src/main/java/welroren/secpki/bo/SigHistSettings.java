/*
 * Holds one key-value setting scoped to an organisation by orgId; key and value are both plain
 * strings, and this class does no parsing or lookup on them.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A sig hist settings record.
 */
public class SigHistSettings extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * key, value and orgId, matching the three fields in the same order.
   */
  private static final String[] attributeNames = {
    "key",
    "value",
    "orgId"
  };

  private String key;
  private String value;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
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

/*
 * Holds an image of an organisation's theme as raw bytes, with its MIME type and owning orgId.
 * name and description are attribute names without fields here, and getDescription returns the
 * inherited description.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An image of an organisation theme.
 */
public class OrgThemeImage extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "data",
    "mimeType",
    "name",
    "description",
    "orgId"
  };

  /**
   * Stored and returned as the same array reference, with no copy made.
   */
  private byte[] data;
  private String mimeType;
  private Long orgId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public void setMimeType(String mimeType)
  {
    this.mimeType = mimeType;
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

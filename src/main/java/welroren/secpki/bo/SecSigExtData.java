/*
 * Ties a block of raw bytes to a signature through secSignatureId; the class stores and returns
 * both values as given, and attributeNames lists both of them for defAttributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Extra data stored with a signature.
 */
public class SecSigExtData extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "secSignatureId",
    "data"
  };

  private Long secSignatureId;
  private byte[] data;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getSecSignatureId()
  {
    return secSignatureId;
  }

  public void setSecSignatureId(Long secSignatureId)
  {
    this.secSignatureId = secSignatureId;
  }

  /**
   * Returns the stored array itself, so changes made to it alter this object's data.
   */
  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }
}

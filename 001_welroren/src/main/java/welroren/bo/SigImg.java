package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature image of a user.
 */
public class SigImg extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "fixed",
    "signatureImage",
    "userId"
  };

  private Boolean fixed;
  private byte[] signatureImage;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getFixed()
  {
    return fixed;
  }

  public void setFixed(Boolean fixed)
  {
    this.fixed = fixed;
  }

  public byte[] getSignatureImage()
  {
    return signatureImage;
  }

  public void setSignatureImage(byte[] signatureImage)
  {
    this.signatureImage = signatureImage;
  }

  public void setUserId(Long userId)
  {
    this.userId = userId;
  }
}

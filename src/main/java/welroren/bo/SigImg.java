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
    "operatorId",
    "sigImgTypeId",
    "sigText",
    "signatureImage",
    "userId"
  };

  private Boolean fixed;
  private byte[] signatureImage;
  /** The kind of the entry (SigImgTypes): an image type or a text type. */
  private Integer sigImgTypeId;
  /** The signature text of a text type entry. */
  private String sigText;
  /** The user who added the entry. */
  private Long operatorId;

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

  public Integer getSigImgTypeId()
  {
    return sigImgTypeId;
  }

  public void setSigImgTypeId(Integer sigImgTypeId)
  {
    this.sigImgTypeId = sigImgTypeId;
  }

  public String getSigText()
  {
    return sigText;
  }

  public void setSigText(String sigText)
  {
    this.sigText = sigText;
  }

  public Long getOperatorId()
  {
    return operatorId;
  }

  public void setOperatorId(Long operatorId)
  {
    this.operatorId = operatorId;
  }
}

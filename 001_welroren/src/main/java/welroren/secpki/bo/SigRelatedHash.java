package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A sig related hash record.
 */
public class SigRelatedHash extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "hash",
    "signedDocHashId"
  };

  private byte[] hash;
  private Long signedDocHashId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public byte[] getHash()
  {
    return hash;
  }

  public void setHash(byte[] hash)
  {
    this.hash = hash;
  }

  public Long getSignedDocHashId()
  {
    return signedDocHashId;
  }

  public void setSignedDocHashId(Long signedDocHashId)
  {
    this.signedDocHashId = signedDocHashId;
  }
}

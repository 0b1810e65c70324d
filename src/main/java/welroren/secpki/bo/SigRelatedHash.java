package welroren.secpki.bo;

import welroren.secsignerext.CertFingerprint;
import welroren.secsignerext.Entity;

/**
 * A sig related hash record.
 */
public class SigRelatedHash extends Entity implements Comparable<SigRelatedHash>
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "hash",
    "signedDocHashId"
  };

  private CertFingerprint hash;
  private Long signedDocHashId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public CertFingerprint getHash()
  {
    return hash;
  }

  public void setHash(CertFingerprint hash)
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

  /**
   * Orders by ID ascending, the order in which the hashes of one SignedDocHash were stored; rows
   * without ID come last.
   */
  @Override
  public int compareTo(SigRelatedHash other)
  {
    if (getId() == null)
    {
      return other.getId() == null ? 0 : 1;
    }
    if (other.getId() == null)
    {
      return -1;
    }
    return getId().compareTo(other.getId());
  }
}

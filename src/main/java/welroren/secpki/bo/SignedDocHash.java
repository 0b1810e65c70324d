/*
 * Records the hashes for one signed document: a document hash, a signature hash and a time-stamp
 * hash as CertFingerprint values, a raw hash in bytes, a hash algorithm name, and the ID of an
 * over-hash node. Unlike most of its neighbours it extends Entity rather than BusinessObject, but
 * it still lists its attributes through defAttributes. All members are plain accessors with no
 * logic.
 */
package welroren.secpki.bo;

import welroren.secsignerext.CertFingerprint;
import welroren.secsignerext.Entity;

/**
 * A signed doc hash record.
 */
public class SignedDocHash extends Entity
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Ten names, one per field and in field order.
   */
  private static final String[] attributeNames = {
    "docHash",
    "hash",
    "overHashId",
    "sigHash",
    "tspHash",
    "duplicateNo",
    "entryType",
    "hashAlgorithm",
    "orgId",
    "ownerId"
  };

  private CertFingerprint docHash;
  /**
   * The only hash kept as raw bytes; the others are CertFingerprint, and comparing two byte arrays
   * by content needs Arrays.equals, because equals on an array only tests identity.
   */
  private byte[] hash;
  private Long overHashId;
  private CertFingerprint sigHash;
  private CertFingerprint tspHash;
  private Integer duplicateNo;
  /**
   * entryType is a Long while duplicateNo is an Integer; neither is checked for range here.
   */
  private Long entryType;
  private String hashAlgorithm;
  private Long orgId;
  private Long ownerId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public CertFingerprint getDocHash()
  {
    return docHash;
  }

  public void setDocHash(CertFingerprint docHash)
  {
    this.docHash = docHash;
  }

  public byte[] getHash()
  {
    return hash;
  }

  public void setHash(byte[] hash)
  {
    this.hash = hash;
  }

  public Long getOverHashId()
  {
    return overHashId;
  }

  public void setOverHashId(Long overHashId)
  {
    this.overHashId = overHashId;
  }

  public CertFingerprint getSigHash()
  {
    return sigHash;
  }

  public void setSigHash(CertFingerprint sigHash)
  {
    this.sigHash = sigHash;
  }

  public CertFingerprint getTspHash()
  {
    return tspHash;
  }

  public void setTspHash(CertFingerprint tspHash)
  {
    this.tspHash = tspHash;
  }

  public Integer getDuplicateNo()
  {
    return duplicateNo;
  }

  public void setDuplicateNo(Integer duplicateNo)
  {
    this.duplicateNo = duplicateNo;
  }

  public Long getEntryType()
  {
    return entryType;
  }

  public void setEntryType(Long entryType)
  {
    this.entryType = entryType;
  }

  public String getHashAlgorithm()
  {
    return hashAlgorithm;
  }

  public void setHashAlgorithm(String hashAlgorithm)
  {
    this.hashAlgorithm = hashAlgorithm;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getOwnerId()
  {
    return ownerId;
  }

  public void setOwnerId(Long ownerId)
  {
    this.ownerId = ownerId;
  }
}

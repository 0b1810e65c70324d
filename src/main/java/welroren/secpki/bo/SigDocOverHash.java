/*
 * Represents one node of a hash tree: its own hash, a hash count, its level and a link to its
 * parent node, plus owner, organisation, batch, status, type and document hash values. Nodes refer
 * to each other only by ID through parentId; the class holds no child list and computes nothing
 * itself. The two constants at the end give fixed IDs for the root node and for hashes not yet
 * covered.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.CertFingerprint;

/**
 * A node of the over-hash tree that archives signed document hashes.
 */
public class SigDocOverHash extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Ten names, one per field and in the same order as the field declarations below.
   */
  private static final String[] attributeNames = {
    "hash",
    "hashCount",
    "level",
    "ownerId",
    "parentId",
    "batchNo",
    "orgId",
    "status",
    "type",
    "docHash"
  };

  private CertFingerprint hash;
  private Long hashCount;
  private Integer level;
  private Long ownerId;
  /**
   * Stored as an ID, not as a reference to a SigDocOverHash, so walking up the tree needs one
   * lookup per level.
   */
  private Long parentId;
  private Integer batchNo;
  private Long orgId;
  /**
   * Integer codes with no named constants in this class, so any value is accepted.
   */
  private Integer status;
  private Integer type;
  private CertFingerprint docHash;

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

  public Long getHashCount()
  {
    return hashCount;
  }

  public void setHashCount(Long hashCount)
  {
    this.hashCount = hashCount;
  }

  public Integer getLevel()
  {
    return level;
  }

  public void setLevel(Integer level)
  {
    this.level = level;
  }

  public Long getOwnerId()
  {
    return ownerId;
  }

  public void setOwnerId(Long ownerId)
  {
    this.ownerId = ownerId;
  }

  public Long getParentId()
  {
    return parentId;
  }

  public void setParentId(Long parentId)
  {
    this.parentId = parentId;
  }

  public Integer getBatchNo()
  {
    return batchNo;
  }

  public void setBatchNo(Integer batchNo)
  {
    this.batchNo = batchNo;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Integer getStatus()
  {
    return status;
  }

  public void setStatus(Integer status)
  {
    this.status = status;
  }

  public Integer getType()
  {
    return type;
  }

  public void setType(Integer type)
  {
    this.type = type;
  }

  public CertFingerprint getDocHash()
  {
    return docHash;
  }

  public void setDocHash(CertFingerprint docHash)
  {
    this.docHash = docHash;
  }

  /** Id of the root node. */
  public static final long ID = 1L;
  /** Over-hash id of a hash that no node covers yet. */
  public static final long NULL_SIGDOCOVERHASHID = 0L;
}

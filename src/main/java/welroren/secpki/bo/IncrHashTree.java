package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The incremental hash tree of an organisation; its root hash covers every archived hash.
 */
public class IncrHashTree extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "orgId",
    "rootHash"
  };

  private Long orgId;
  private byte[] rootHash;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public byte[] getRootHash()
  {
    return rootHash;
  }

  public void setRootHash(byte[] rootHash)
  {
    this.rootHash = rootHash;
  }

  /** Root hash of a tree without leaves. */
  public static final byte[] EMPTY_HASH = new byte[32];
}

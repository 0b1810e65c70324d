/*
 * Stores signature bytes tied to an over-hash node through overHashId and to another record of the
 * same kind through parentSigId, together with an algorithm code and a creation date.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A sig doc over sig record.
 */
public class SigDocOverSig extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Each name matches one field below, in the same order; defAttributes returns this shared array.
   */
  private static final String[] attributeNames = {
    "data",
    "overHashId",
    "parentSigId",
    "algorithm",
    "dateCreated"
  };

  private byte[] data;
  private Long overHashId;
  private Long parentSigId;
  /**
   * An Integer code with no constants or checks here.
   */
  private Integer algorithm;
  /**
   * java.util.Date is mutable and the accessors pass the same object in and out, so a caller that
   * edits it changes this record's value.
   */
  private java.util.Date dateCreated;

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

  public Long getOverHashId()
  {
    return overHashId;
  }

  public void setOverHashId(Long overHashId)
  {
    this.overHashId = overHashId;
  }

  public Long getParentSigId()
  {
    return parentSigId;
  }

  public void setParentSigId(Long parentSigId)
  {
    this.parentSigId = parentSigId;
  }

  public Integer getAlgorithm()
  {
    return algorithm;
  }

  public void setAlgorithm(Integer algorithm)
  {
    this.algorithm = algorithm;
  }

  /** When the archive time-stamp was issued. */
  public java.util.Date getDateCreated()
  {
    return dateCreated;
  }

  public void setDateCreated(java.util.Date dateCreated)
  {
    this.dateCreated = dateCreated;
  }
}

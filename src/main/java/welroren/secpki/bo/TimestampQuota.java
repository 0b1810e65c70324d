/*
 * Holds a user's timestamp quota and the count already used as a BusinessObject. It does no
 * arithmetic and never checks that used stays within quota. With quota 100 and used 40, the
 * remaining 60 is worked out outside this class.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The timestamps a user may still request.
 */
public class TimestampQuota extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "userIdId",
    "quota",
    "used"
  };

  private Long userIdId;
  /**
   * Both counts are Long and may be null, so subtracting them unboxed throws NullPointerException
   * when either is unset.
   */
  private Long quota;
  private Long used;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public Long getQuota()
  {
    return quota;
  }

  public void setQuota(Long quota)
  {
    this.quota = quota;
  }

  public Long getUsed()
  {
    return used;
  }

  public void setUsed(Long used)
  {
    this.used = used;
  }
}

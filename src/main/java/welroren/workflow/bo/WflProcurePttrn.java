package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * This class specifies the procurement pattern.
 */
public class WflProcurePttrn extends BusinessObject
{
  private static final long serialVersionUID = 20210921001L;
  /** The description of the procurement pattern. (max. 4000 characters) */
  private String displayName;
  /** The ID of the organization the procurement pattern has been created for. */
  private Long orgId;
  /** The index number that identifies the procurement pattern. */
  private Long procurePttrnIndex;

  /**
   * The attribute names listed here, in this order, are what defAttributes returns. shortName has
   * no field in this class and is read through getShortName.
   */
  private static final String[] attributeNames =
    {
        "shortName",
        "displayName",
        "orgId",
        "procurePttrnIndex"
    };

  @Override
  public String[] defAttributes() { return attributeNames; }

  @Override
  public void validate() throws MaxLengthException {
    // The short name is required and limited to 255 characters. A null display name passes, but
    // one over 4000 characters is rejected.
    String sn = getShortName();
    if (sn == null) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.REQUIRED);
    }
    if (sn.length() > 255) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.TOO_LONG, 255);
    }
    String dn = getDisplayName();
    if (dn != null) {
      if (dn.length() > 4000) {
        throw new MaxLengthException(this, "DisplayName", BoErrorType.TOO_LONG, 4000);
      }
    }
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String value) {
    displayName = value;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long value) {
    orgId = value;
  }

  /**
   * No getter is defined here; the index is only written.
   */
  public void setProcurePttrnIndex(Long value) {
    procurePttrnIndex = value;
  }
}

/*
 * Validation pattern record for an org, with a required name of up to 255 characters, an optional
 * description and a required default flag, which validate checks in that order after the org id.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EMailValPattern extends BusinessObject {
  
  private static final long serialVersionUID = 20210826001L;
  
  private static final String[] attributeNames = new String[] {
    "orgId",
    "name",
    "Description",
    "defaultValPattern",  
  };
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  @Override
  public void validate() throws MaxLengthException {
    if (getOrgId() == null) {
      throw new MaxLengthException(this, "OrgId", BoErrorType.REQUIRED);
    }
    String nm = getName();
    if (nm == null) {
      throw new MaxLengthException(this, "Name", BoErrorType.REQUIRED);
    }
    if (nm.length() > 255) {
      throw new MaxLengthException(this, "Name", BoErrorType.TOO_LONG);
    }
    String descr = getDescription();
    // A null description passes; only a non-null one over 255 characters fails.
    if (descr != null && descr.length() > 255) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
    // The flag must be set, even if only to false, since only null fails.
    if (getDefaultValPattern() == null) {
      throw new MaxLengthException(this, "defaultValPattern", BoErrorType.REQUIRED);
    }
  }

  private Long orgId;
  /**
   * Boxed, so an unset flag stays null and validate reports it; it is read through
   * getDefaultValPattern.
   */
  private Boolean defaultValPattern;

  public Long getOrgId() {
    return orgId;
  }
  
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Boolean getDefaultValPattern() {
    return defaultValPattern;
  }
  
}

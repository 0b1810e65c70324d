/*
 * E-mail pattern type record keyed by an Integer eMailPttrnTypeId. It has a required short name of
 * up to 100 characters, a required description of up to 255, and an sms attribute that validate
 * does not check. It reports itself as neither identifiable nor simply identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for EMailPattern type
 * 
 */
public class EMailPttrnType extends BusinessObject {
	
	private static final long serialVersionUID = 20230314001L;

	private static final String[] attributeNames = new String[] {
		"eMailPttrnTypeId",
		"shortName",
		"description",
		"sms",
	};
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  @Override
  public boolean isIdentifiable() {
    return false;
  }

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }

  @Override
  public void validate() throws MaxLengthException {
    // The short name is checked first, null then length, so a null short name is reported even if
    // the description is also missing; 100 characters pass and 101 fail.
    String shrtName = getShortName();
    if (shrtName == null) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.REQUIRED);
    }
    if (shrtName.length() > 100) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.TOO_LONG);
    }
    String descr = getDescription();
    if (descr == null) {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    if (descr.length() > 255) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }

  @Override
  public String getIdName() {
    return "eMailPttrnTypeId";
  }
  
  private Integer eMailPttrnTypeId;

  public Integer getEMailPttrnTypeId() {
    return eMailPttrnTypeId;
  }

  public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) {
    this.eMailPttrnTypeId = eMailPttrnTypeId;
  }
  
}

/*
 * E-mail group type record keyed by eMailGroupTypeId, with a required short name of at most 100
 * characters and a required description of at most 255; it reports itself as neither identifiable
 * nor simply identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for e-mail group type
 * 
 */
public class EMailGroupType extends BusinessObject {
	
	private static final long serialVersionUID = 20210826001L;

	private static final String[] attributeNames = new String[] {
		"eMailGroupTypeId",
		"shortName",
		"description",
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
    // The short name is tested before the description, each for null first and length second, so a
    // 101-character short name fails with TOO_LONG even when the description is missing.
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
    return "eMailGroupTypeId";
  }

  
}

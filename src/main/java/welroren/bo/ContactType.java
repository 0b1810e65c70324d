/*
 * Contact type record with a required short name and a required description; three Long constants
 * hold the values 1, 2 and 3.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for contact type
 * 
 */
public class ContactType extends BusinessObject {
	
	private static final long serialVersionUID = 20211024001L;

	public static final Long typeIdOne = 1L;
	public static final Long typeIdTwo = 2L;
	public static final Long typeIdThree = 3L;

  @Override
  public boolean isSimpleIdentifiable() {
    return false;
  }
	
	private static final String[] attributeNames = new String[] {
		"shortName",
		"Description",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
  @Override
  public void validate() throws MaxLengthException {
    // The short name is checked before the description, so a record missing both reports
    // ShortName; a 20-character short name passes and a 21-character one fails, because the test
    // is length > 20.
    String shrtName = getShortName();
    if (shrtName == null) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.REQUIRED);
    }
    if (shrtName.length() > 20) {
      throw new MaxLengthException(this, "ShortName", BoErrorType.TOO_LONG);
    }
    String descr = getDescription();
    if (descr == null) {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    if (descr.length() > 100) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }

}

/*
 * Document type record with a required Description of at most 512 characters, plus three
 * deprecated Integer constants holding 1, 2 and 10.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for document type
 * 
 */
public class DocType extends BusinessObject {
	
	private static final long serialVersionUID = 100013L;
	
	private static final String[] attributeNames = new String[] {
		"Description",
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  @Override
  public void validate() throws MaxLengthException {
    // A null description raises REQUIRED before the length test; a 513-character description
    // raises TOO_LONG.
    String descr = getDescription();
    if (descr == null) {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    if (descr.length() > 512) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }

  @Deprecated
  public static final Integer typeIdOne = 1;
  @Deprecated
  public static final Integer typeIdTwo = 2;
  @Deprecated
  public static final Integer typeIdTen = 10;

}

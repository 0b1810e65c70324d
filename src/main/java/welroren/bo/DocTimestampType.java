/*
 * Timestamp type record whose only attribute is Description; validate requires it and caps it at
 * 512 characters.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for DocTimestampType
 * 
 */
public class DocTimestampType extends BusinessObject {
	
	private static final long serialVersionUID = 100011L;
	
	private static final String[] attributeNames = new String[] {
		"Description",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

  @Override
  public void validate() throws MaxLengthException {
    // A null description is reported as REQUIRED before the length is tested; 512 characters pass
    // and 513 fail with TOO_LONG.
    String descr = getDescription();
    if (descr == null) {
      throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
    }
    if (descr.length() > 512) {
      throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
    }
  }
  
}

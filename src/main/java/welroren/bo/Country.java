/*
 * Country record that reports itself as neither identifiable nor simply identifiable, and whose
 * validate requires three names, each with a length cap. The two short names are held in protected
 * fields here, while the name is read through the inherited getName.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO class for country
 * 
 */
public class Country extends BusinessObject {
	
	private static final long serialVersionUID = 100008L;
	
	private static final String[] attributeNames = new String[] {
		"countryId",
		"ShortName2",
		"ShortName3",
		"Name",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}

	@Override
	public boolean isIdentifiable() {
		return false;
	}

	@Override
	public void validate() throws MaxLengthException {
	    // Checks run in the order ShortName2, ShortName3, Name and stop at the first failure. The
	    // caps are 4, 6 and 100 characters, so a four-character ShortName2 passes and a
	    // five-character one fails with TOO_LONG.
	    String shortName2 = getShortName2();
	    if (shortName2 == null) {
	      throw new MaxLengthException(this, "ShortName2", BoErrorType.REQUIRED);
	    }
	    if (shortName2.length() > 4) {
	      throw new MaxLengthException(this, "ShortName2", BoErrorType.TOO_LONG);
	    }
	    String shortName3 = getShortName3();
	    if (shortName3 == null) {
	      throw new MaxLengthException(this, "ShortName3", BoErrorType.REQUIRED);
	    }
	    if (shortName3.length() > 6) {
	    	throw new MaxLengthException(this, "ShortName3", BoErrorType.TOO_LONG);
	    }
	    String name = getName();
	    if (name == null) {
	      throw new MaxLengthException(this, "Name", BoErrorType.REQUIRED);
	    }
	    if (name.length() > 100) {
	    	throw new MaxLengthException(this, "Name", BoErrorType.TOO_LONG);
	    }
	  }
	
	/**
	 * Protected, so subclasses can read and write the short names directly without going through
	 * the setters.
	 */
	protected String shortName2;
	protected String shortName3;
	
	public String getShortName2() {
		return shortName2;
	}
	public void setShortName2(String shortName2) {
		this.shortName2 = shortName2;
	}
	public String getShortName3() {
		return shortName3;
	}
	public void setShortName3(String shortName3) {
		this.shortName3 = shortName3;
	}
	
}

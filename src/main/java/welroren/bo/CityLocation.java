/*
 * A city location row that lists seven attribute names, of which only countryShortName2 is backed
 * by a field here. validate requires that code, and the row reports itself as neither
 * simple-identifiable nor identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class CityLocation
    extends BusinessObject
{

    private static final long serialVersionUID = 100008L;
    
    protected String countryShortName2;
    
    private static final String[] attributeNames = {
            "CityLocationId", "CountryShortName2", "Region", "CityName", "PostalCode", "Latitude", "Longitude"
        };
    
    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
        
    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentifiable() {
        return false;
    }


	@Override
	public void validate()
			throws MaxLengthException {
		// Does not call super.validate. A null code fails with REQUIRED, and a 5-char value fails
		// with TOO_LONG while one of 4 chars passes.
		String countryShortName2 = getCountryShortName2();
        if (countryShortName2 == null) {
            throw new MaxLengthException(this, "countryShortName2", BoErrorType.REQUIRED);
        }
        if (countryShortName2.length() > 4) {
            throw new MaxLengthException(this, "countryShortName2", BoErrorType.TOO_LONG);
        }
	}

	public String getCountryShortName2() {
		return countryShortName2;
	}

}

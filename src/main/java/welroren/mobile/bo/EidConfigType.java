/*
 * Describes one type of eID-client configuration by its description text alone. That text is
 * required and may be at most 125 characters long.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * BO für die Typen der eID-Client-Konfiguration
 */
@SuppressWarnings("unused")
public class EidConfigType extends BusinessObject {

	private static final long serialVersionUID = 20240422001L;

	private static final String[] attributeNames =
	{
		"Description"
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() throws MaxLengthException {
        // A null description fails with REQUIRED before the length test, so length() is never
        // called on null.
        String description = getDescription();
        if (description == null)
        {
            throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
        }

        // A 125-character description passes; 126 characters fails with TOO_LONG.
        if (description.length() > 125) {
            throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
        }
    }
}

package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A list of error types that can occur. An error text can be configured for each error type.
 */
public class BoErrorType
    extends BusinessObject
{
	private static final long serialVersionUID = 100010L;

	/**
	 * Codes passed to MaxLengthException by the validate methods. REQUIRED is 1 and TOO_LONG is 2,
	 * so changing either changes every reported error.
	 */
	public static final Long REQUIRED = 1L;
	
	public static final Long TOO_LONG = 2L;

	/** A number smaller than the lowest value allowed (for example an id below 1000). */
	public static final Long BELOW_MINIMUM = 3L;

	//@formatter:off
	private static final String[] attributeNames = {
	        "description", 
	        "alertText"
	};
	//@formatter:on
	
    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }
	
}

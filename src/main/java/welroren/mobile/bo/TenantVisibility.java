/*
 * A tenant visibility entry holds only a description, and validate requires that description to be
 * present and at most 125 characters long.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

public class TenantVisibility extends Entity{

	private static final long serialVersionUID = 20250716001L;


    private final static String[] attributeNames = {
            "description", // 0
    
        };
        
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }
		
	
	
    @Override
    public void validate() throws MaxLengthException {

      // Description
        String s = this.getDescription();
    
        // Null is rejected as REQUIRED before the length is read, so the length check never runs
        // on null; 125 characters pass and 126 fail as TOO_LONG.
        if (s == null)
        {
          throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
        }
        else if (s.length() > 125)
        {
          throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
        }
    }	
}

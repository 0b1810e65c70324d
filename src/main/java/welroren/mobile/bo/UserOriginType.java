/*
 * Lists the possible user origins as entities with an id and a description, which toString prints
 * as "id (description)".
 */
package welroren.mobile.bo;

import java.util.Objects;

import welroren.secsignerext.Entity;

/** Possible origins of conv. user
 */
public class UserOriginType extends Entity
{
    
	private static final long serialVersionUID = 20251120001L;

	
	private final static String [] attributeNames = 
		{"Description"
		};
      
    @Override
    public String[] defAttributes()
	{
      return attributeNames;
	}
	
    @Override
    public String toString()
    {
    	return this.getId() + " (" + this.getDescription() + ")";
    }
    
    /**
     * Objects.equals makes a null originId return false instead of throwing; only the ids 2 and 4
     * return true.
     */
    public static boolean isRestrictedOrigin(Long originId) {
	    return Objects.equals(originId, 2L) || 
	           Objects.equals(originId, 4L);
	}
}

/*
 * Describes a kind of Stripe transaction as an Entity whose only attribute is a description, with
 * its id exposed under the name stripeTATypeId.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/** Entity class for Stripe transaction types.
 */
public class StripeTAType extends Entity 
{
	private static final long serialVersionUID = 20241206001L;

    @Override
    public java.lang.String getIdName()
    {
      return "stripeTATypeId";
    }
    
    private final static String[] attributeNames = {
    		"description" // 0
    		
    	};
    
    
    @Override
    public String[] defAttributes()
    {
    	return attributeNames;
    }
  
}

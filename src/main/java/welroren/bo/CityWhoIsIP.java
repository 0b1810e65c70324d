/*
 * Maps a range of IP numbers, from startIpNum to endIpNum, to a cityLocationId. validate requires
 * all three values, startIpNum is named as the id attribute, and the row reports itself as neither
 * simple-identifiable nor identifiable. The values can only be read here, through getters.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class CityWhoIsIP
    extends BusinessObject
{

    private static final long serialVersionUID = 100000L;
    
    private Long startIpNum;
    
    private Long endIpNum;
    
    private Long cityLocationId;
    
    //@formatter:off
    private static final String[] attributeNames = {
        "StartIpNum",
        "EndIpNum", 
        "CityLocationId"
    };
    //@formatter:on

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public void validate()
    throws MaxLengthException
    {
        // Only presence is checked: each of the three values must be non-null, the first missing
        // one is reported, and the order of the range is not compared.
        if(getStartIpNum() == null)
            throw new MaxLengthException(this, "startIpNum", BoErrorType.REQUIRED);
        
        if(getEndIpNum() == null)
            throw new MaxLengthException(this, "endIpNum", BoErrorType.REQUIRED);
        
        if(getCityLocationId() == null)
            throw new MaxLengthException(this, "cityLocationId", BoErrorType.REQUIRED);
        
    }
    
    public Long getStartIpNum() {
        return startIpNum;
    }
    
    public Long getEndIpNum() {
        return endIpNum;
    }
    
    public Long getCityLocationId() {
        return cityLocationId;
    }

    /** {@inheritDoc} */
    @Override
    public String getIdName() {
        // Names startIpNum as the id even though isIdentifiable returns false.
        return "startIpNum";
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


}

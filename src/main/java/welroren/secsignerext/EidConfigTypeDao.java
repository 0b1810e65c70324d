/*
 * Gives DAO access to EidConfigType rows through BaseDao and turns a numeric eID config type ID
 * into a display label.
 */
package welroren.secsignerext;

import welroren.mobile.bo.EidConfigType;

public class EidConfigTypeDao
extends BaseDao<EidConfigType>
{
    public EidConfigTypeDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }
    
    @Override
    protected EidConfigType newEntity()
    {
        return new EidConfigType();
    }

    /**
     * IDs not listed in the switch fall through to the last return, so 7 yields "Unknown (7)".
     */
    public static String getEidConfigTypeName(final int typeId)
    {
        switch(typeId){
            case 1:
                return "eID-Service";
            case 2:
                return "AusweisIdent";
        }                    
        return "Unknown (" + typeId + ")";
    }

}

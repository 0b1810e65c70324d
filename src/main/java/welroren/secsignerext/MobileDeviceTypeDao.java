/*
 * Binds BaseDao to MobileDeviceType beans, with newEntity giving BaseDao a fresh MobileDeviceType
 * for its generic operations.
 */
package welroren.secsignerext;

import welroren.mobile.bo.MobileDeviceType;

public class MobileDeviceTypeDao
extends BaseDao<MobileDeviceType>
{

    public MobileDeviceTypeDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }
    
    @Override
    protected MobileDeviceType newEntity()
    {
        return new MobileDeviceType();
    }
}

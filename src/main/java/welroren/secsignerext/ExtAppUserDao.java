/*
 * Binds BaseDao to ExtAppUser beans, with newEntity supplying a fresh ExtAppUser for BaseDao's
 * generic operations.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtAppUser;

public class ExtAppUserDao
extends BaseDao<ExtAppUser>
{
    public ExtAppUserDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }
    
    @Override
    protected ExtAppUser newEntity()
    {
        return new ExtAppUser();
    }
}

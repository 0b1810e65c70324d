package welroren.secsignerext;

import welroren.user.bo.IpBlockLog;

/**
 * Data access for the log of blocked client addresses (IpBlockLog rows).
 */
public class IpBlockLogMapper extends BaseDao<IpBlockLog> {

    public IpBlockLogMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IpBlockLog newEntity() {
        return new IpBlockLog();
    }
}

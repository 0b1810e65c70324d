package welroren.secsignerext;

import welroren.user.bo.IpBlockConfig;

/**
 * Data access for the IP blocker configuration (IpBlockConfig rows, one for the master org).
 */
public class IpBlockConfigMetadata extends BaseDao<IpBlockConfig> {

    public IpBlockConfigMetadata(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IpBlockConfig newEntity() {
        return new IpBlockConfig();
    }

    /**
     * The unsaved configuration of an org without a stored row: blocking disabled, local addresses
     * allowed; the limits left unset take the defaults of {@link BlockerSettings}.
     */
    public static IpBlockConfig defaultFor(Long orgId) {
        IpBlockConfig config = new IpBlockConfig();
        config.setOrgId(orgId);
        config.setEnabled(Boolean.FALSE);
        config.setAlwaysAllowLocal(Boolean.TRUE);
        config.setBlockNotAllowed(Boolean.FALSE);
        return config;
    }
}

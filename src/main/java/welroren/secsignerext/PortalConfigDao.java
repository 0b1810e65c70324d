package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalConfig;

/**
 * Manager (BL) class for management of portal configurations.
 */
public class PortalConfigDao extends BaseDao<PortalConfig> {

	public PortalConfigDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/**
	 * Factory hook for BaseDao. It returns a new, empty PortalConfig on each call.
	 */
	@Override
	protected PortalConfig newEntity() {
		return new PortalConfig();
	}

}

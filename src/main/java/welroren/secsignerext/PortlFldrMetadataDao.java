/*
 * Binds BaseDao to PortlFldrMetadata; newEntity, which returns a fresh PortlFldrMetadata, is its
 * only added code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortlFldrMetadata;

public class PortlFldrMetadataDao extends BaseDao<PortlFldrMetadata> {

	public PortlFldrMetadataDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortlFldrMetadata newEntity() {
		return new PortlFldrMetadata();
	}

}

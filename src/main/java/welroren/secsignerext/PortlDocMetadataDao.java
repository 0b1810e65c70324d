/*
 * Binds BaseDao to PortlDocMetadata; newEntity, which returns a fresh PortlDocMetadata, is its
 * only added code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortlDocMetadata;

public class PortlDocMetadataDao extends BaseDao<PortlDocMetadata> {

	public PortlDocMetadataDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortlDocMetadata newEntity() {
		return new PortlDocMetadata();
	}

}

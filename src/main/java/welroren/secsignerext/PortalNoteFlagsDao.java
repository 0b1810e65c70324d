/*
 * Binds BaseDao to PortalNoteFlags; newEntity, which returns a fresh PortalNoteFlags, is its only
 * added code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalNoteFlags;

public class PortalNoteFlagsDao extends BaseDao<PortalNoteFlags> {

	public PortalNoteFlagsDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortalNoteFlags newEntity() {
		return new PortalNoteFlags();
	}

}

/*
 * Binds BaseDao to PortalFolder; newEntity, which returns a fresh PortalFolder, is its only added
 * code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderDao extends BaseDao<PortalFolder> {

	public PortalFolderDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortalFolder newEntity() {
		return new PortalFolder();
	}

}

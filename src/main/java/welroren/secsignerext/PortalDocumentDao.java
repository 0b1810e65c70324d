/*
 * Binds BaseDao to PortalDocument; newEntity, which returns a fresh PortalDocument, is its only
 * added code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.PortalDocument;

public class PortalDocumentDao extends BaseDao<PortalDocument> {

	public PortalDocumentDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortalDocument newEntity() {
		return new PortalDocument();
	}

}

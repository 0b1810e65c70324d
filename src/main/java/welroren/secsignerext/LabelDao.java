/*
 * Binds BaseDao to LabelType; its only own logic is newEntity, which returns a fresh LabelType.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.LabelType;

public class LabelDao extends BaseDao<LabelType> {

	public LabelDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected LabelType newEntity() {
		return new LabelType();
	}

}

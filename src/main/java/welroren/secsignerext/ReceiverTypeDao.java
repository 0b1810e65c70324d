/*
 * Binds BaseDao to ReceiverType; newEntity, which returns a fresh ReceiverType, is its only added
 * code.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.ReceiverType;

public class ReceiverTypeDao extends BaseDao<ReceiverType> {

	public ReceiverTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ReceiverType newEntity() {
		return new ReceiverType();
	}

}

/*
 * Binds BaseDao to MessageFlags, adding nothing beyond newEntity, which returns a new MessageFlags
 * instance.
 */
package welroren.secsignerext;

import welroren.mobile.portal.bo.MessageFlags;

public class MessageFlagsDao extends BaseDao<MessageFlags> {

	public MessageFlagsDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected MessageFlags newEntity() {
		return new MessageFlags();
	}

}

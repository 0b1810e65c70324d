package welroren.secsignerext;

import welroren.mobile.portal.bo.ChatFlags;

/**
 * DAO for the per-user flags (pinned, label) of chats. Every operation comes from BaseDao.
 */
public class ChatFlagsRepository extends BaseDao<ChatFlags> {

	public ChatFlagsRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ChatFlags newEntity() {
		return new ChatFlags();
	}

}

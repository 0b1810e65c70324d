package welroren.secsignerext;

import welroren.mobile.portal.bo.SharedAccessState;

/**
 * DAO for SharedAccessState, the accept/deny decision of one user on one shared access. Every
 * operation comes from BaseDao.
 */
public class SharedAccessStateDao extends BaseDao<SharedAccessState> {

	public SharedAccessStateDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SharedAccessState newEntity() {
		return new SharedAccessState();
	}

}

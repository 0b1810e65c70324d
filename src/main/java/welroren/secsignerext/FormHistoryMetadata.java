package welroren.secsignerext;

import welroren.workflow.bo.FormHistory;

/**
 * DAO for FormHistory. Every operation comes from BaseDao.
 */
public class FormHistoryMetadata extends BaseDao<FormHistory> {

	public FormHistoryMetadata(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormHistory newEntity() {
		return new FormHistory();
	}

}

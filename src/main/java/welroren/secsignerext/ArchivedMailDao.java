package welroren.secsignerext;

import welroren.bo.ArchivedMail;

/**
 * Data Access Operations for archived mails (entity {@link ArchivedMail}).
 */
public class ArchivedMailDao extends BaseDao<ArchivedMail> {

	public ArchivedMailDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ArchivedMail newEntity() {
		return new ArchivedMail();
	}
}

package welroren.secsignerext;

import welroren.bo.ArchMailRecip;

/**
 * Data Access Operations for the recipients of archived mails (entity {@link ArchMailRecip}).
 */
public class ArchMailRecipDao extends BaseDao<ArchMailRecip> {

	public ArchMailRecipDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ArchMailRecip newEntity() {
		return new ArchMailRecip();
	}
}

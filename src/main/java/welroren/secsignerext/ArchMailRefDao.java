package welroren.secsignerext;

import welroren.bo.ArchMailRef;

/**
 * Data Access Operations for the references (Message-ID links) of archived mails (entity {@link ArchMailRef}).
 */
public class ArchMailRefDao extends BaseDao<ArchMailRef> {

	public ArchMailRefDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ArchMailRef newEntity() {
		return new ArchMailRef();
	}
}

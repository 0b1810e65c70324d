package welroren.secsignerext;

import welroren.bo.ArchMailAttment;

/**
 * Data Access Operations for the attachments of archived mails (entity {@link ArchMailAttment}).
 */
public class ArchMailAttachmentDao extends BaseDao<ArchMailAttment> {

	public ArchMailAttachmentDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ArchMailAttment newEntity() {
		return new ArchMailAttment();
	}
}

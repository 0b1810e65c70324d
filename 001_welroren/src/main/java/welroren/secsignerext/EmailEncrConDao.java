package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Data Access Operations for the e-mail encryption conditions (entity {@link EmailEncrCon}).
 */
public class EmailEncrConDao extends BaseDao<EmailEncrCon> {

	public EmailEncrConDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected EmailEncrCon newEntity() {
		return new EmailEncrCon();
	}
}

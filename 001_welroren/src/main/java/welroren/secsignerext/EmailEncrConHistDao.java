package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Data Access Operations for the change history of the e-mail encryption conditions (entity {@link EmailEncrConHist}).
 */
public class EmailEncrConHistDao extends BaseDao<EmailEncrConHist> {

	public EmailEncrConHistDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected EmailEncrConHist newEntity() {
		return new EmailEncrConHist();
	}
}

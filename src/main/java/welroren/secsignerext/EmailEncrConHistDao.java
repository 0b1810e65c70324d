package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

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

	/**
	 * Deletes all rows of the org.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
		EmailEncrConHist filter = new EmailEncrConHist();
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		return deleteMatching(filter, connection);
	}
}

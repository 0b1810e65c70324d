package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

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

	/**
	 * Deletes all rows of the org.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
		EmailEncrCon filter = new EmailEncrCon();
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		return deleteMatching(filter, connection);
	}
}

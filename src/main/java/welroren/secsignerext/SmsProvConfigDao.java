package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.user.bo.SmsProvConfig;

/**
 * Data Access Operations for the SMS provider settings of the orgs (entity {@link SmsProvConfig}).
 */
public class SmsProvConfigDao extends BaseDao<SmsProvConfig> {

	public SmsProvConfigDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SmsProvConfig newEntity() {
		return new SmsProvConfig();
	}

	/** Number of stored provider settings, of all orgs. */
	public long count(Connection connection) throws SQLException {
		return countMatching(new SmsProvConfig(), connection);
	}

	/**
	 * Deletes all rows of the org.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
		SmsProvConfig filter = new SmsProvConfig();
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		return deleteMatching(filter, connection);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;

/**
 * DAO class for the welroren.secpki.bo.RemSigHstryConf Entity: per org, what the history of remote
 * signatures, identity verifications and SMS keeps, and for how long. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class RemSigHstryConfDao extends BaseDao<RemSigHstryConf> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public RemSigHstryConfDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected RemSigHstryConf newEntity() {
		return new RemSigHstryConf();
	}

	/** The history configuration of the org, or null when it has none. */
	public RemSigHstryConf findByOrgId(Long orgId, Connection connection) throws SQLException {
		final RemSigHstryConf pattern = new RemSigHstryConf();
		pattern.setOrgId(orgId);
		return findFirstMatching(pattern, connection);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;

/**
 * DAO class for the welroren.secpki.bo.RemSigHstryConf Entity: how long each organization keeps
 * its remote signature, identification and SMS history. Utilizes BaseDao.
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

	/** The history configuration of the organization, or null if it has none. */
	public RemSigHstryConf findByOrgId(Long orgId, Connection connection) throws SQLException {
		RemSigHstryConf filter = new RemSigHstryConf();
		filter.setOrgId(orgId);
		return findFirstMatching(filter, connection);
	}
}

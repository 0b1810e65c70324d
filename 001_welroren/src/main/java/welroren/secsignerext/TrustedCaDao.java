package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.TrustedCA;

/**
 * DAO class for the welroren.secpki.bo.TrustedCA business object: the CAs whose certificates
 * this server trusts. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TrustedCaDao extends BaseDao<TrustedCA> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TrustedCaDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TrustedCA newEntity() {
		return new TrustedCA();
	}

	/**
	 * The trusted CAs an org works with. TrustedCA rows belong to no org, so every org gets all of
	 * them.
	 */
	public static List<TrustedCA> findAllForOrg(Long orgId, Connection connection) throws SQLException {
		return DaoFactory.getDao(TrustedCaDao.class).findAll(connection);
	}
}

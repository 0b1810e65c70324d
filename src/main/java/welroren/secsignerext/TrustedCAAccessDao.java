package welroren.secsignerext;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * DAO class for the welroren.secpki.bo.TrustedCAAccess business object: which orgs may use which trusted CAs.
 * Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TrustedCAAccessDao extends BaseDao<TrustedCAAccess> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TrustedCAAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TrustedCAAccess newEntity() {
		return new TrustedCAAccess();
	}
}

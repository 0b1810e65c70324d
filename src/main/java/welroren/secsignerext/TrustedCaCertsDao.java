package welroren.secsignerext;

import welroren.secpki.bo.TrustedCACerts;

/**
 * DAO class for the welroren.secpki.bo.TrustedCACerts Entity: the certificates of the trusted CAs.
 * Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TrustedCaCertsDao extends BaseDao<TrustedCACerts> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TrustedCaCertsDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TrustedCACerts newEntity() {
		return new TrustedCACerts();
	}
}

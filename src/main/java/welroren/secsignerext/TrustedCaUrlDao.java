package welroren.secsignerext;

import welroren.secpki.bo.TrustedCAURL;

/**
 * DAO class for the welroren.secpki.bo.TrustedCAURL Entity: the CRL and OCSP URLs of the trusted
 * CAs. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TrustedCaUrlDao extends BaseDao<TrustedCAURL> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TrustedCaUrlDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TrustedCAURL newEntity() {
		return new TrustedCAURL();
	}
}

package welroren.secsignerext;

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
}

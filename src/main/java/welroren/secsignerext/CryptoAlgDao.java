package welroren.secsignerext;

import welroren.dave.bo.CryptoAlg;

/**
 * DAO class for the welroren.dave.bo.CryptoAlg Entity: the registry of cryptographic algorithms
 * and the dates until which they are suitable. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class CryptoAlgDao extends BaseDao<CryptoAlg> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public CryptoAlgDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected CryptoAlg newEntity() {
		return new CryptoAlg();
	}
}

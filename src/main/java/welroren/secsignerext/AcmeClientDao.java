package welroren.secsignerext;

import welroren.acme.bo.AcmeClient;

/**
 * DAO class for the welroren.acme.bo.AcmeClient business object:
 * the ACME client accounts registered at this ACME server. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class AcmeClientDao extends BaseDao<AcmeClient> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public AcmeClientDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected AcmeClient newEntity() {
		return new AcmeClient();
	}
}

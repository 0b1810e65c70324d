package welroren.secsignerext;

import welroren.acme.bo.AcmeExtAccntBind;

/**
 * DAO class for the welroren.acme.bo.AcmeExtAccntBind business object:
 * the external account bindings (EAB keys) that tie ACME accounts to PIN accounts. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class AcmeBindingDao extends BaseDao<AcmeExtAccntBind> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public AcmeBindingDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected AcmeExtAccntBind newEntity() {
		return new AcmeExtAccntBind();
	}
}

package welroren.secsignerext;

import welroren.secpki.bo.SoftSignUnit;

/**
 * DAO class for the welroren.secpki.bo.SoftSignUnit Entity: the soft-key and seal sign units.
 * Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class SoftSignUnitDao extends BaseDao<SoftSignUnit> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SoftSignUnitDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SoftSignUnit newEntity() {
		return new SoftSignUnit();
	}
}

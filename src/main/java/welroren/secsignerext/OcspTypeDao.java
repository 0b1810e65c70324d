package welroren.secsignerext;

import welroren.bo.OcspType;

/**
 * DAO class for the welroren.bo.OcspType Entity. Utilizes BaseDao.
 * Implements CRUD Operations, easier to maintain and generalized DAO methods
 * from BaseDao with convenience methods
 *
 * @see BaseDao
 */
public class OcspTypeDao extends BaseDao<OcspType> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig
	 */
	public OcspTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/**
	 * Returns a default constructed instance of the OcspType.
	 *
	 * @return Instance of an OcspType.
	 */
	@Override
	protected welroren.bo.OcspType newEntity() {
		// BaseDao obtains fresh OcspType instances through this method. The class adds no
		// operations of its own beyond BaseDao.
		return new OcspType();
	}

}

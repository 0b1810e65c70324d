package welroren.secsignerext;

import welroren.user.bo.UserCertExpWrn;

/**
 * DAO class for the welroren.user.bo.UserCertExpWrn Entity: the warnings sent about expiring user certificates.
 * Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class UserCertExpWrnDao extends BaseDao<UserCertExpWrn> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public UserCertExpWrnDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected UserCertExpWrn newEntity() {
		return new UserCertExpWrn();
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.SignConfig;

/**
 * DAO class for the welroren.workflow.bo.SignConfig Entity: the sign configurations of the orgs, each naming the
 * certificate user or the remote signature provider to sign with. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class SignConfigService extends BaseDao<SignConfig> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SignConfigService(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SignConfig newEntity() {
		return new SignConfig();
	}

	/**
	 * The sign configuration with this ID in the org, or null.
	 */
	public SignConfig findById(Long signConfigId, Long orgId, Connection connection) throws ServiceException, SQLException {
		if (null == signConfigId) {
			return null;
		}
		final SignConfig filter = newEntity();
		filter.setId(signConfigId);
		filter.setOrgId(orgId);
		return findFirstMatching(filter, connection);
	}

	/**
	 * The sign configuration with this short name in the org, or null.
	 */
	public SignConfig findByName(String name, Long orgId, Connection connection) throws ServiceException, SQLException {
		if (null == name) {
			return null;
		}
		final SignConfig filter = newEntity();
		filter.setShortName(name);
		filter.setOrgId(orgId);
		return findFirstMatching(filter, connection);
	}
}

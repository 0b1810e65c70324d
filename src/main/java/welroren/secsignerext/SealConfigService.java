package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.SealConfig;

/**
 * DAO class for the welroren.workflow.bo.SealConfig Entity: the seal configurations of the orgs, each naming the
 * certificate user or the remote signature provider to seal with. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class SealConfigService extends BaseDao<SealConfig> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SealConfigService(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SealConfig newEntity() {
		return new SealConfig();
	}

	/**
	 * The seal configuration with this ID in the org, or null.
	 */
	public SealConfig findById(Long sealConfigId, Long orgId, Connection connection) throws ServiceException, SQLException {
		if (null == sealConfigId) {
			return null;
		}
		final SealConfig filter = newEntity();
		filter.setId(sealConfigId);
		filter.setOrgId(orgId);
		return findFirstMatching(filter, connection);
	}

	/**
	 * The seal configuration with this short name in the org, or null.
	 */
	public SealConfig findByName(String name, Long orgId, Connection connection) throws ServiceException, SQLException {
		if (null == name) {
			return null;
		}
		final SealConfig filter = newEntity();
		filter.setShortName(name);
		filter.setOrgId(orgId);
		return findFirstMatching(filter, connection);
	}
}

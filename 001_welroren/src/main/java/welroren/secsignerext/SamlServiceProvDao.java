package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Request-scoped repository of the SAML service providers, over {@link SamlServiceProvRepository}.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SamlServiceProvDao extends AbstractRepository<SamlServiceProv> {

	@Injected
	private Connection connection;

	@Override
	protected BaseDao<SamlServiceProv> getDao() {
		return DaoFactory.getDao(SamlServiceProvRepository.class);
	}

	@Override
	protected SamlServiceProv newEntity() {
		return new SamlServiceProv();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/**
	 * Deletes all SamlServiceProv rows of the org and returns their number.
	 */
	public long deleteByOrgId(Long orgId) throws ServiceException {
		SamlServiceProv filter = newEntity();
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		try {
			return deleteMatching(filter);
		} catch (DaoException e) {
			throw new ServiceException("Cannot delete the SamlServiceProv rows of org " + orgId, e);
		}
	}
}

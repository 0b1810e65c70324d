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
	 * The service provider of the org with the issuer (entity ID) that an authentication request
	 * names.
	 *
	 * @throws ServiceException if the org has no service provider with that issuer, or several
	 */
	public SamlServiceProv findServiceProvider(String issuer, Long orgId) throws ServiceException {
		SamlServiceProv filter = newEntity();
		filter.setIssuer(Objects.requireNonNull(issuer, "issuer"));
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		return findUniqueProvider(filter, "issuer '" + issuer + "'");
	}

	/**
	 * The service provider with the ID, if it belongs to the org.
	 *
	 * @throws ServiceException if the org has no service provider with that ID
	 */
	public SamlServiceProv findServiceProvider(Long id, Long orgId) throws ServiceException {
		SamlServiceProv filter = newEntity();
		filter.setId(Objects.requireNonNull(id, "id"));
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		return findUniqueProvider(filter, "ID " + id);
	}

	private SamlServiceProv findUniqueProvider(SamlServiceProv filter, String key) throws ServiceException {
		try {
			return findUnique(filter);
		} catch (DaoException e) {
			throw new ServiceException("No single SAML service provider with " + key + " in org " + filter.getOrgId() + ": "
					+ e.getMessage(), e);
		}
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

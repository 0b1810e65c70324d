package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.RemoteSigProv;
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

	/**
	 * The soft sign units of the org; with activeOnly only the active ones.
	 */
	public List<SoftSignUnit> findByOrgId(Long orgId, boolean activeOnly, Connection connection) throws SQLException {
		final SoftSignUnit filter = new SoftSignUnit();
		filter.setOrgId(orgId);
		if (activeOnly) {
			filter.setActive(Boolean.TRUE);
		}
		return findMatching(filter, connection);
	}

	/**
	 * Opens the key of the soft sign unit (e.g. the TLS client key of a certificate service
	 * manager). The caller closes it.
	 *
	 * @param isEncrypted whether the key is protected by the encrypted password of the unit.
	 * @throws ServiceException when the key cannot be opened.
	 */
	public SignUnit createSignUnit(SoftSignUnit unit, boolean isEncrypted) throws ServiceException {
		return new SignUnit(unit.getId(), unit.getCertName(), new NamedSignUnit(null, unit.getId(), unit.getPrivateKey(),
				unit.getCertificate(), unit.getCertName(), null, null, isEncrypted));
	}

	/**
	 * Opens the seal unit a remote signature provider signs its requests with (its TLS client key,
	 * its sign-me seal authorization). The caller closes it.
	 *
	 * @throws ServiceException when the provider has no unit or its key cannot be opened.
	 */
	public SignUnit findSignUnit(RemoteSigProv provider, Connection connection) throws ServiceException, SQLException {
		final SoftSignUnit unit = null == provider.getSignUnitId() ? null : findById(provider.getSignUnitId(), connection);
		if (null == unit) {
			throw new ServiceException("The remote signature provider " + provider + " has no sign unit.");
		}
		return new SignUnit(unit.getId(), unit.getCertName(), new NamedSignUnit(null, unit.getId(), unit.getPrivateKey(),
				unit.getCertificate(), unit.getCertName(), provider.getPassword(), null, false));
	}
}

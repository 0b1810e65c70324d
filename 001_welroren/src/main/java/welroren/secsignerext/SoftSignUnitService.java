package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units of an org: keys and certificates kept on the server for users (soft keys)
 * or for sealing, and temporary sign units from uploaded PKCS#12 soft keys.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SoftSignUnitService {

	@Injected
	private Connection connection;

	private SoftSignUnitDao dao() {
		return DaoFactory.getDao(SoftSignUnitDao.class);
	}

	/**
	 * The sign unit with this ID in the org.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public SoftSignUnit findById(Long signUnitId, Long orgId) throws RestException {
		final SoftSignUnit pattern = new SoftSignUnit();
		pattern.setId(signUnitId);
		pattern.setOrgId(orgId);
		final SoftSignUnit found;
		try {
			found = dao().findFirstMatching(pattern, connection);
		} catch (SQLException e) {
			throw new RestException("Cannot read the SoftSignUnit " + signUnitId + ": " + e.getMessage(), 500, e);
		}
		if (null == found) {
			throw new RestException("SoftSignUnit " + signUnitId + " not found in org " + orgId, 404);
		}
		return found;
	}

	/**
	 * The sign units of a user in the org.
	 *
	 * @param active TRUE for the active units only, FALSE for the inactive ones, null for all.
	 */
	public List<SoftSignUnit> findSoftSignUnits(Long userIdId, Long orgId, Boolean active) throws RestException {
		final SoftSignUnit pattern = new SoftSignUnit();
		pattern.setUserIdId(userIdId);
		pattern.setOrgId(orgId);
		pattern.setActive(active);
		try {
			return dao().findMatching(pattern, connection);
		} catch (SQLException e) {
			throw new RestException("Cannot read the SoftSignUnits of user " + userIdId + ": " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Deletes the sign unit with this ID of the org.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public void deleteSoftSignUnit(Long signUnitId, Long orgId) throws RestException {
		final SoftSignUnit signUnit = findById(signUnitId, orgId);
		try {
			dao().delete(signUnit, connection);
		} catch (SQLException | ServiceException e) {
			throw new RestException("Cannot delete the SoftSignUnit " + signUnitId + ": " + e.getMessage(), 500, e);
		}
		Logger.logInfo("Deleted the SoftSignUnit " + signUnitId + " of org " + orgId + ".");
	}

	/**
	 * Activates or deactivates the sign unit with this ID of the org; an activation is dated now.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public void setActive(Long signUnitId, Long orgId, boolean active) throws RestException {
		final SoftSignUnit signUnit = findById(signUnitId, orgId);
		signUnit.setActive(active);
		if (active) {
			signUnit.setActivationDate(new Date());
		}
		try {
			dao().update(signUnit, connection);
		} catch (SQLException | ServiceException | DatabaseException e) {
			throw new RestException("Cannot " + (active ? "activate" : "deactivate") + " the SoftSignUnit " + signUnitId
					+ ": " + e.getMessage(), 500, e);
		}
		Logger.logInfo((active ? "Activated" : "Deactivated") + " the SoftSignUnit " + signUnitId + " of org " + orgId + ".");
	}

	/**
	 * Opens a temporary sign unit on an uploaded PKCS#12 soft key; it is not stored, and the caller
	 * closes it when done.
	 *
	 * @param softKey the PKCS#12 key store holding one key and its certificate chain.
	 * @param password the password of the key store and its key.
	 * @throws ServiceException when the key store cannot be opened with the password or holds no key.
	 */
	public SignUnit uploadTemporarySignUnit(byte[] softKey, String password, Connection connection)
			throws ServiceException {
		final SignUnit signUnit = new SignUnit(null, "uploaded soft key",
				new NamedSignUnit(null, null, softKey, null, "uploaded soft key", password, null, false));
		Logger.logInfo("Opened the temporary sign unit " + signUnit + " for the certificate "
				+ signUnit.getCertificate().getSubject().getCommonName() + ".");
		return signUnit;
	}
}

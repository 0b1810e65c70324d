package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * Data access for the certificate profile that user certificates are generated with at login
 * (members of the group "Autogenerate User Certificate"): the active default certificate profile
 * of the org (CertProfile rows). Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class UserCertProfileDao extends BaseDao<CertProfile> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public UserCertProfileDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected CertProfile newEntity() {
		return new CertProfile();
	}

	/**
	 * The ID of the certificate profile a user certificate for the user with this e-mail address is
	 * generated with: the active default certificate profile of the org.
	 *
	 * @param orgId the org of the user.
	 * @param emailAddress the e-mail address of the user, for the log.
	 * @return the profile ID, or null when the org has no active default profile (no user
	 *         certificates are generated then).
	 */
	public Long getUserCertProfileId(Long orgId, String emailAddress, Connection connection) throws SQLException {
		final CertProfile filter = new CertProfile();
		filter.setOrgId(orgId);
		filter.setActive(Boolean.TRUE);
		filter.setDefaultProfile(Boolean.TRUE);
		final CertProfile profile = findFirstMatching(filter, connection);
		if (null == profile) {
			Logger.logDebug("Org " + orgId + " has no active default certificate profile for the user certificate of "
					+ emailAddress + ".");
			return null;
		}
		return profile.getId();
	}
}

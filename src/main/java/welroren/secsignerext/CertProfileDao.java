package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.UserId;

/**
 * DAO class for the welroren.ca.certmanage.bo.CertProfile Entity: the profiles user certificates
 * are issued with. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class CertProfileDao extends BaseDao<CertProfile> {

	/**
	 * The users holding a certificate issued with a profile of a registration authority that the
	 * user is an admin of (member of its admin user group), in the org.
	 */
	private static final String USERS_OF_ADMINISTERED_PROFILES =
			"SELECT DISTINCT uc.useridid FROM %s uc"
			+ " JOIN %s rp ON rp.certprofileid = uc.certprofileid"
			+ " JOIN %s ra ON ra.registauthid = rp.registauthid"
			+ " JOIN %s ur ON ur.usergroupid = ra.adminusergroupid"
			+ " JOIN %s u ON u.useridid = uc.useridid"
			+ " WHERE ur.useridid = ? AND ra.orgid = ? AND u.orgid = ?";

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public CertProfileDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected CertProfile newEntity() {
		return new CertProfile();
	}

	/**
	 * Builds the pattern of the users of the org whose certificates were issued with the certificate
	 * profiles of the registration authorities the given user administers. No such profile gives a
	 * pattern that matches nobody.
	 *
	 * @param adminUserId the user (registration authority admin) whose profiles count.
	 * @param orgId the org.
	 * @return a UserId pattern restricted to the ids of these users.
	 */
	public static UserId findByUserIdAndOrg(Long adminUserId, Long orgId, Connection connection)
			throws SQLException, ServiceException {
		final List<Long> userIdIds = new ArrayList<>();
		// The tables are in the schema of the main database.
		final ConnectionSettings settings = ((JdbcDatabaseOperations) RequestContext.current().getDatabaseOperations()).getSettings();
		final String sql = String.format(USERS_OF_ADMINISTERED_PROFILES, settings.qualifyTableName("usercertificate"),
				settings.qualifyTableName("regauthcrtprof"), settings.qualifyTableName("registauth"),
				settings.qualifyTableName("userrole"), settings.qualifyTableName("userid"));
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setLong(1, adminUserId);
			statement.setObject(2, orgId);
			statement.setObject(3, orgId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					userIdIds.add(rs.getLong(1));
				}
			}
		}
		final UserId pattern = new UserId();
		pattern.setOrgId(orgId);
		try {
			pattern.addCondition("userIdId", 12, userIdIds);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot restrict the users to the certificate profiles of user " + adminUserId, e);
		}
		return pattern;
	}
}

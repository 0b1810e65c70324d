package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Business logic of the user certificates: a certificate is stored once (its ID is its hash, see
 * {@link CertificateUtil#getCertificateKey(UserCertificate)}) and belongs to its user, and to the
 * users of other orgs through UserCrtBelongsTo rows (one per certificate hash and org).
 */
public class UserCertificateBL extends BaseDao<UserCertificate> {

	private static final String BELONGS_TO_TABLE = "UserCrtBelongsTo";

	/**
	 * Creates the business logic.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public UserCertificateBL(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected UserCertificate newEntity() {
		return new UserCertificate();
	}

	/**
	 * Inserts a new user certificate for its user and records that it belongs to the user in the
	 * user's org. ID, hash, serial number and names are filled from the encoding.
	 *
	 * @param checkCertificate whether the certificate must be a readable X.509 certificate valid
	 *          now; a certificate failing this is refused with error 301.
	 */
	public void insertCertificate(UserCertificate userCertificate, boolean checkCertificate, Connection connection)
			throws ServiceException, SQLException, DatabaseException {
		if (null == userCertificate.getCertificate()) {
			throw new ServiceException(105, "The user certificate to insert has no certificate data");
		}
		if (checkCertificate) {
			final X509Cert cert;
			try {
				cert = new X509Cert(userCertificate.getCertificate());
			} catch (java.text.ParseException e) {
				throw new ServiceException(301, "Cannot parse the user certificate: " + e.getMessage(), e);
			}
			final Date now = new Date();
			if (now.before(cert.getNotBefore()) || now.after(cert.getNotAfter())) {
				throw new ServiceException(301, "The user certificate " + cert.getSerialNumber().toString(16)
						+ " is not valid now (valid from " + cert.getNotBefore() + " to " + cert.getNotAfter() + ")");
			}
		}
		CertificateUtil.populate(userCertificate);
		insert(userCertificate, connection);

		final Long orgId = findOrgOfUser(userCertificate.getUserIdId(), connection);
		if (null == orgId) {
			Logger.logInfo("The user certificate " + userCertificate.getId() + " is stored for user "
					+ userCertificate.getUserIdId() + " without an org, so it belongs to no org yet.");
			return;
		}
		final UserCrtBelongsTo belongsTo = new UserCrtBelongsTo();
		belongsTo.setHashCertificate(userCertificate.getHashCertificate());
		belongsTo.setOrgId(orgId);
		belongsTo.setUserIdId(userCertificate.getUserIdId());
		belongsTo.setInformCount(0L);
		getDatabaseOperations().insert(belongsTo, BELONGS_TO_TABLE, keyColumnsOf(belongsTo), columnsOf(belongsTo),
				false, connection);
	}

	/**
	 * The certificates of a user: those stored for the user and those belonging to the user through
	 * UserCrtBelongsTo.
	 *
	 * @param certificateTypeId the type of the certificates, or null for all types.
	 */
	public List<UserCertificate> findUserCertificates(Connection connection, Long userIdId, Long certificateTypeId)
			throws SQLException {
		final List<UserCertificate> result = new ArrayList<>();
		final Set<Long> ids = new LinkedHashSet<>();
		final UserCertificate own = new UserCertificate();
		own.setUserIdId(userIdId);
		own.setCertificateTypeId(certificateTypeId);
		for (UserCertificate cert : findMatching(own, connection)) {
			if (ids.add(cert.getId())) {
				result.add(cert);
			}
		}
		final UserCrtBelongsTo belongsPattern = new UserCrtBelongsTo();
		belongsPattern.setUserIdId(userIdId);
		for (UserCrtBelongsTo belongsTo : findBelongsTo(belongsPattern, connection)) {
			final UserCertificate byHash = new UserCertificate();
			byHash.setHashCertificate(belongsTo.getHashCertificate());
			byHash.setCertificateTypeId(certificateTypeId);
			for (UserCertificate cert : findMatching(byHash, connection)) {
				if (ids.add(cert.getId())) {
					result.add(cert);
				}
			}
		}
		return result;
	}

	/**
	 * The certificate with this ID if it is stored for a user of the org or belongs to the org;
	 * an empty array otherwise.
	 */
	public UserCertificate[] findCertificates(Long certificateId, Long orgId, Connection connection)
			throws SQLException {
		final UserCertificate cert = findById(certificateId, connection);
		if (null == cert) {
			return new UserCertificate[0];
		}
		if (null == orgId || orgId.equals(findOrgOfUser(cert.getUserIdId(), connection))) {
			return new UserCertificate[] { cert };
		}
		final UserCrtBelongsTo belongsPattern = new UserCrtBelongsTo();
		belongsPattern.setHashCertificate(cert.getHashCertificate());
		belongsPattern.setOrgId(orgId);
		return findBelongsTo(belongsPattern, connection).isEmpty() ? new UserCertificate[0] : new UserCertificate[] { cert };
	}

	/**
	 * The IDs of the users of the org that the certificate is registered for, whatever its
	 * certificate type.
	 *
	 * @param source where the certificate comes from, for the log.
	 * @throws ServiceException with error 1013 when no user of the org has the certificate.
	 */
	public Long[] findUserIdsByCert(X509Cert cert, String source, Long orgId, Connection connection)
			throws ServiceException, SQLException {
		final UserCertificate pattern = new UserCertificate();
		pattern.setCertificate(cert.getEncoded());
		final Set<Long> userIdIds = new LinkedHashSet<>();
		for (UserCertificate stored : findMatching(pattern, connection)) {
			if (null != stored.getUserIdId() && (null == orgId || orgId.equals(findOrgOfUser(stored.getUserIdId(), connection)))) {
				userIdIds.add(stored.getUserIdId());
			}
			final UserCrtBelongsTo belongsPattern = new UserCrtBelongsTo();
			belongsPattern.setHashCertificate(stored.getHashCertificate());
			belongsPattern.setOrgId(orgId);
			for (UserCrtBelongsTo belongsTo : findBelongsTo(belongsPattern, connection)) {
				if (null != belongsTo.getUserIdId()) {
					userIdIds.add(belongsTo.getUserIdId());
				}
			}
		}
		if (userIdIds.isEmpty()) {
			throw new ServiceException(1013, "No UserID of org " + orgId + " has the certificate "
					+ cert.getSerialNumber().toString(16) + " of " + source);
		}
		return userIdIds.toArray(new Long[0]);
	}

	private List<UserCrtBelongsTo> findBelongsTo(UserCrtBelongsTo pattern, Connection connection) throws SQLException {
		return getDatabaseOperations().select(pattern, BELONGS_TO_TABLE, keyColumnsOf(pattern), columnsOf(pattern),
				connection);
	}

	private Long findOrgOfUser(Long userIdId, Connection connection) throws SQLException {
		if (null == userIdId) {
			return null;
		}
		final UserId pattern = new UserId();
		pattern.setId(userIdId);
		final List<UserId> found = getDatabaseOperations().select(pattern, "UserId", keyColumnsOf(pattern),
				columnsOf(pattern), connection);
		return found.isEmpty() ? null : found.get(0).getOrgId();
	}
}

package welroren.secsignerext;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import welroren.dave.bo.CertOcspResp;

/**
 * DAO class for the welroren.dave.bo.CertOcspResp Entity: the registry of certificates and their
 * OCSP responses, keyed by issuer ID and serial number. Time-stamp tokens over an entry's
 * certificate or OCSP response are kept in the table CertOcspTimestamp, one per entry and object.
 *
 * @see BaseDao
 */
public class CertOcspRespDao extends BaseDao<CertOcspResp> {

	private static final String SAVE_TIMESTAMP = "INSERT INTO %s (issuerid, serialnumber, forcertificate, gentime, tsserial,"
			+ " policyoid, hashalgoid, timestamptoken) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
			+ " ON CONFLICT (issuerid, serialnumber, forcertificate) DO UPDATE SET gentime = EXCLUDED.gentime,"
			+ " tsserial = EXCLUDED.tsserial, policyoid = EXCLUDED.policyoid, hashalgoid = EXCLUDED.hashalgoid,"
			+ " timestamptoken = EXCLUDED.timestamptoken";

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public CertOcspRespDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected CertOcspResp newEntity() {
		return new CertOcspResp();
	}

	/**
	 * Stores the time-stamp token over the certificate or the OCSP response of an entry; it replaces
	 * an earlier token over the same object.
	 *
	 * @param genTime the time of the token.
	 * @param tsSerial the serial number of the token.
	 * @param policyOid the policy the token was issued under.
	 * @param hashAlgorithm the digest of the time-stamped hash.
	 * @param timestampToken the DER encoding of the token.
	 * @param serialNumber the serial number of the entry.
	 * @param issuerId the issuer ID of the entry.
	 * @param forCertificate whether the token is over the certificate, else over the OCSP response.
	 */
	public void saveTimestampResult(Date genTime, BigInteger tsSerial, String policyOid, OidRegistry hashAlgorithm,
			byte[] timestampToken, String serialNumber, Long issuerId, boolean forCertificate, Connection connection)
			throws SQLException {
		final String table = ((JdbcDatabaseOperations) getDatabaseOperations()).getSettings().qualifyTableName("certocsptimestamp");
		try (PreparedStatement statement = connection.prepareStatement(String.format(SAVE_TIMESTAMP, table))) {
			statement.setLong(1, issuerId);
			statement.setString(2, serialNumber);
			statement.setInt(3, forCertificate ? 1 : 0);
			statement.setTimestamp(4, new Timestamp(genTime.getTime()));
			statement.setString(5, tsSerial.toString(16));
			statement.setString(6, policyOid);
			statement.setString(7, hashAlgorithm.getOid());
			statement.setBytes(8, timestampToken);
			statement.executeUpdate();
		}
		Logger.logInfo("Stored the timestamp " + tsSerial.toString(16) + " of " + genTime + " over the "
				+ (forCertificate ? "certificate" : "OCSP response") + " of CertOcspResp " + serialNumber + " of issuer " + issuerId + ".");
	}
}

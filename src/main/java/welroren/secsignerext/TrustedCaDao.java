package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * DAO class for the welroren.secpki.bo.TrustedCA business object: the CAs whose certificates
 * this server trusts. Utilizes BaseDao.
 *
 * @see BaseDao
 */
public class TrustedCaDao extends BaseDao<TrustedCA> {

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public TrustedCaDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected TrustedCA newEntity() {
		return new TrustedCA();
	}

	/**
	 * The trusted CAs an org works with. TrustedCA rows belong to no org, so every org gets all of
	 * them.
	 */
	public static List<TrustedCA> findAllForOrg(Long orgId, Connection connection) throws SQLException {
		return DaoFactory.getDao(TrustedCaDao.class).findAll(connection);
	}

	/**
	 * Prepares the import of CA certificates: each is parsed, described (serial number, holder,
	 * issuer, validity) and assigned to the trusted CA it belongs to, a new trusted CA being stored
	 * for a certificate whose subject and issuer no trusted CA has.
	 *
	 * @return the work that stores the certificates, with a connection of its own.
	 * @throws ParseException when one of the certificates cannot be read; nothing is stored then.
	 */
	public Runnable importCertificates(TrustedCaBatch batch, Long orgId, Connection connection)
			throws ParseException, SQLException, DatabaseException, ServiceException {
		final List<TrustedCA> cas = findAll(connection);
		final List<TrustedCACerts> certs = new ArrayList<>();
		for (TrustedCACerts caCert : batch.getCertificates()) {
			final X509Cert cert = new X509Cert(caCert.getCertificate(), true);
			describe(caCert, cert);
			if (null == caCert.getTrustedCAId()) {
				caCert.setTrustedCAId(findOrCreateCa(cas, cert, connection).getId());
			}
			certs.add(caCert);
		}
		final RequestContext context = requestContext;
		final DaoConfig config = daoConfig;
		return () -> {
			Connection con = null;
			try {
				con = context.acquireConnection();
				final TrustedCaCertsDao certsDao = new TrustedCaCertsDao(context, config);
				for (TrustedCACerts caCert : certs) {
					certsDao.insert(caCert, con);
				}
				context.commit(con);
				Logger.logInfo("Imported " + certs.size() + " trusted CA certificate(s) for org " + orgId + ".");
			} catch (Exception e) {
				context.rollbackWithError(con, "Cannot import the trusted CA certificates for org " + orgId, e);
			} finally {
				context.release(con);
			}
		};
	}

	/**
	 * Prepares the deletion of a stored CA certificate.
	 *
	 * @return the work that deletes it, with a connection of its own.
	 * @throws DatabaseException when the reference names no certificate.
	 */
	public Runnable delete(TrustedCaRef ref, Connection connection) throws DatabaseException {
		if (null == ref.getId()) {
			throw new DatabaseException("No ID of a trusted CA certificate given.");
		}
		final TrustedCACerts caCert = new TrustedCACerts();
		caCert.setId(ref.getId().longValue());
		final RequestContext context = requestContext;
		final DaoConfig config = daoConfig;
		return () -> {
			Connection con = null;
			try {
				con = context.acquireConnection();
				final long count = new TrustedCaCertsDao(context, config).delete(caCert, con);
				context.commit(con);
				Logger.logInfo("Deleted " + count + " trusted CA certificate(s) with ID " + ref.getId() + ".");
			} catch (Exception e) {
				context.rollbackWithError(con, "Cannot delete the trusted CA certificate " + ref.getId(), e);
			} finally {
				context.release(con);
			}
		};
	}

	/**
	 * Sets the certificate's DER encoding and the fields read from it.
	 */
	static void describe(TrustedCACerts caCert, X509Cert cert) {
		caCert.setCertificate(cert.getEncoded());
		caCert.setSerialNumber(cert.getSerialNumber().toString(16));
		caCert.setHolder(cert.getSubject().asString());
		caCert.setIssuer(cert.getIssuer().asString());
		caCert.setValidFrom(cert.getNotBefore());
		caCert.setValidUntil(cert.getNotAfter());
	}

	/**
	 * The trusted CA whose subject is the certificate's subject or issuer; a new one, stored with
	 * the connection and added to the list, if there is none.
	 */
	TrustedCA findOrCreateCa(List<TrustedCA> cas, X509Cert cert, Connection connection)
			throws SQLException, DatabaseException, ServiceException {
		final String subject = cert.getSubject().asString();
		final String issuer = cert.getIssuer().asString();
		for (TrustedCA ca : cas) {
			if (Objects.equals(ca.a(), subject)) {
				return ca;
			}
		}
		for (TrustedCA ca : cas) {
			if (Objects.equals(ca.a(), issuer)) {
				return ca;
			}
		}
		final TrustedCA ca = new TrustedCA();
		ca.setName(subject);
		ca.setSubject(subject);
		ca.setStartTime(cert.getNotBefore().getTime());
		ca.setEndTime(cert.getNotAfter().getTime());
		ca.setStatus(Boolean.TRUE);
		insert(ca, connection);
		cas.add(ca);
		return ca;
	}
}

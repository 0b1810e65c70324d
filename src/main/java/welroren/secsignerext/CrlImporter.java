package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.TrustedCACerts;

/**
 * Imports a certificate revocation list of a trusted CA: the CRL (DER or PEM) is verified with the
 * certificate given with it (where a stored certificate of the trusted CAs issued it) or with a
 * stored certificate of the trusted CAs, then the stored CA certificates it revokes get their
 * revocation date and reason.
 */
public class CrlImporter {

	private final RequestContext requestContext;

	private final DaoConfig daoConfig;

	public CrlImporter(RequestContext requestContext, DaoConfig daoConfig) {
		this.requestContext = requestContext;
		this.daoConfig = daoConfig;
	}

	/**
	 * Imports the CRL.
	 *
	 * @param crlBytes the CRL, DER or PEM.
	 * @param crlSigCert the assumed signing certificate of the CRL, or null; taken only where one of
	 *          the stored certificates issued it. The stored certificates are tried too.
	 * @param validate whether the CRL must be current (between its this and next update).
	 * @param trustedCaId the trusted CA whose stored certificates may have signed the CRL, or null
	 *          for all.
	 * @param orgId the org importing the CRL.
	 * @return the number of stored certificates marked revoked.
	 * @throws ServiceException when the CRL cannot be read, no certificate verifies it or it is not
	 *           current though it must be.
	 * @throws DatabaseException when a certificate cannot be updated.
	 */
	public int importCrl(byte[] crlBytes, X509Cert crlSigCert, boolean validate, Long trustedCaId, Long orgId,
			Connection connection) throws DatabaseException, ServiceException, SQLException {
		final X509CRL crl;
		try {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlBytes));
		} catch (CertificateException | CRLException e) {
			throw new ServiceException("The CRL cannot be read: " + e.getMessage(), e);
		}
		if (null == crl) {
			throw new ServiceException("The uploaded file contains no CRL.");
		}

		final TrustedCaCertsDao certsDao = new TrustedCaCertsDao(requestContext, daoConfig);
		final List<TrustedCACerts> stored = certsDao.findAll(connection);

		final List<X509Cert> signers = new ArrayList<>();
		for (TrustedCACerts caCert : stored) {
			if (null == caCert.getCertificate() || (null != trustedCaId && !trustedCaId.equals(caCert.getTrustedCAId()))) {
				continue;
			}
			try {
				signers.add(new X509Cert(caCert.getCertificate()));
			} catch (ParseException e) {
				Logger.logWarning("Cannot read the certificate of trusted CA " + caCert.getTrustedCAId() + ": " + e.getMessage());
			}
		}
		if (null != crlSigCert && isIssuedByOneOf(crlSigCert, signers)) {
			signers.add(0, crlSigCert);
		}
		X509Cert signer = null;
		for (X509Cert candidate : signers) {
			final X509Certificate x509 = candidate.toX509Certificate();
			if (!x509.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
				continue;
			}
			try {
				crl.verify(x509.getPublicKey());
				signer = candidate;
				break;
			} catch (Exception e) {
				Logger.logWarning("The CRL of " + crl.getIssuerX500Principal() + " does not verify with the key of "
						+ candidate.getSubject().asString() + ": " + e.getMessage());
			}
		}
		if (null == signer) {
			throw new ServiceException("No certificate given or stored verifies the CRL of " + crl.getIssuerX500Principal() + ".");
		}
		if (validate) {
			final Date now = new Date();
			if (now.before(crl.getThisUpdate()) || (null != crl.getNextUpdate() && now.after(crl.getNextUpdate()))) {
				throw new ServiceException("The CRL of " + crl.getIssuerX500Principal() + " is not current.");
			}
		}

		int revoked = 0;
		for (TrustedCACerts caCert : stored) {
			if (null == caCert.getCertificate()) {
				continue;
			}
			final X509Certificate x509;
			try {
				x509 = new X509Cert(caCert.getCertificate()).toX509Certificate();
			} catch (ParseException e) {
				continue;
			}
			if (!x509.getIssuerX500Principal().equals(crl.getIssuerX500Principal())) {
				continue;
			}
			final X509CRLEntry entry = crl.getRevokedCertificate(x509.getSerialNumber());
			if (null == entry) {
				continue;
			}
			final CRLReason reason = entry.getRevocationReason();
			caCert.setRevocationDate(entry.getRevocationDate());
			// CRLReason's order is that of the RFC 5280 reason codes; no reason means unspecified (0).
			caCert.setRevocReasonTypeId(Long.valueOf(null == reason ? 0 : reason.ordinal()));
			certsDao.update(caCert, connection);
			revoked++;
		}
		Logger.logInfo("Imported the CRL of " + crl.getIssuerX500Principal() + " for org " + orgId + ": " + revoked
				+ " trusted CA certificate(s) revoked.");
		return revoked;
	}

	private static boolean isIssuedByOneOf(X509Cert cert, List<X509Cert> issuers) {
		final X509Certificate x509 = cert.toX509Certificate();
		for (X509Cert issuer : issuers) {
			final X509Certificate issuerX509 = issuer.toX509Certificate();
			if (!x509.getIssuerX500Principal().equals(issuerX509.getSubjectX500Principal())) {
				continue;
			}
			try {
				x509.verify(issuerX509.getPublicKey());
				return true;
			} catch (Exception e) {
				// not issued by this certificate
			}
		}
		return false;
	}
}

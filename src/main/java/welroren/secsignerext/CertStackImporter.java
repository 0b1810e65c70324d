package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Imports a certificate stack (PKCS#7 or a series of certificates, DER or PEM) into the trusted
 * CAs: each certificate not yet stored is stored under the trusted CA it belongs to.
 */
public class CertStackImporter {

	private final RequestContext requestContext;

	private final DaoConfig daoConfig;

	public CertStackImporter(RequestContext requestContext, DaoConfig daoConfig) {
		this.requestContext = requestContext;
		this.daoConfig = daoConfig;
	}

	/**
	 * Imports the stack.
	 *
	 * @param validate whether every certificate must be valid now and be issued by itself or by a
	 *          certificate of the stack.
	 * @param orgId the org importing the stack.
	 * @param trustedCaId the trusted CA to store all certificates under, or null to find (or create)
	 *          the one of each certificate.
	 * @return the number of certificates stored.
	 */
	public int importStack(HttpContent stack, boolean validate, Long orgId, Long trustedCaId, Connection connection)
			throws ServiceException, SQLException, DatabaseException {
		final List<X509Cert> certs = new ArrayList<>();
		try {
			final Collection<? extends Certificate> read = CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(stack.getBytes()));
			for (Certificate cert : read) {
				certs.add(new X509Cert(cert.getEncoded()));
			}
		} catch (CertificateException | ParseException e) {
			throw new ServiceException("The certificate stack cannot be read: " + e.getMessage(), e);
		}
		if (certs.isEmpty()) {
			throw new ServiceException("The certificate stack contains no certificate.");
		}
		if (validate) {
			final Date now = new Date();
			for (X509Cert cert : certs) {
				if (now.before(cert.getNotBefore()) || now.after(cert.getNotAfter())) {
					throw new ServiceException("The certificate " + cert.getSubject().asString() + " of the stack is not valid now.");
				}
				if (certs.stream().noneMatch(cert::isIssuedBy)) {
					throw new ServiceException("The issuer of the certificate " + cert.getSubject().asString() + " is not in the stack.");
				}
			}
		}

		// Issuers first, so that a certificate finds the trusted CA stored for its issuer.
		final List<X509Cert> ordered = new ArrayList<>();
		final List<X509Cert> pending = new ArrayList<>(certs);
		while (!pending.isEmpty()) {
			final X509Cert next = pending.stream()
					.filter(c -> pending.stream().noneMatch(i -> i != c && c.isIssuedBy(i)))
					.findFirst().orElse(pending.get(0));
			pending.remove(next);
			ordered.add(next);
		}

		final TrustedCaDao caDao = new TrustedCaDao(requestContext, daoConfig);
		final TrustedCaCertsDao certsDao = new TrustedCaCertsDao(requestContext, daoConfig);
		final List<TrustedCA> cas = caDao.findAll(connection);
		final List<TrustedCACerts> stored = certsDao.findAll(connection);
		int imported = 0;
		for (X509Cert cert : ordered) {
			final TrustedCACerts caCert = new TrustedCACerts();
			TrustedCaDao.describe(caCert, cert);
			if (stored.stream().anyMatch(s -> Objects.equals(s.getSerialNumber(), caCert.getSerialNumber())
					&& Objects.equals(s.getIssuer(), caCert.getIssuer()))) {
				continue;
			}
			caCert.setTrustedCAId(null != trustedCaId ? trustedCaId : caDao.findOrCreateCa(cas, cert, connection).getId());
			certsDao.insert(caCert, connection);
			stored.add(caCert);
			imported++;
		}
		Logger.logInfo("Imported " + imported + " of " + certs.size() + " certificate(s) of a stack for org " + orgId + ".");
		return imported;
	}
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secpki.bo.TrustedCACerts;

/**
 * Checks certificates of users: validity period, chain up to one of the trusted CA certificates
 * and revocation status by OCSP. A failed check throws a ServiceException with the code the
 * callers evaluate: 304 certificate not valid at the date, 325 chain not valid, 308 certificate
 * revoked, 319 revocation status unknown (no OCSP responder, no answer or status "unknown").
 */
public class DsmsService {

	/** Connect and read timeout of an OCSP request in milliseconds. */
	private static final int OCSP_TIMEOUT_MILLIS = 15000;

	/** OCSP answers "good" or "revoked" by certificate, kept until their next update. */
	private static final Map<CertFingerprint, CachedStatus> ocspCache = new ConcurrentHashMap<>();

	private static final class CachedStatus {
		private final Date revocationDate;
		private final Date nextUpdate;

		private CachedStatus(Date revocationDate, Date nextUpdate) {
			this.revocationDate = revocationDate;
			this.nextUpdate = nextUpdate;
		}
	}

	private final RequestContext requestContext;

	/**
	 * Drops the cached revocation statuses, e.g. after the trusted CAs, their certificates or CRLs
	 * changed.
	 */
	public static void clearCache() {
		ocspCache.clear();
	}

	public DsmsService(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/**
	 * Checks a certificate now, with the verification cache as the server configuration says.
	 */
	public void checkCertificate(OcspCheckRequest request, Long orgId, Connection connection) throws ServiceException {
		checkCertificate(request, false, requestContext.getServerConfig().useVerificationCache(), null, orgId, connection);
	}

	/**
	 * Checks a certificate.
	 * @param request the certificate and how it is checked.
	 * @param allowTrustAnchor whether the certificate may itself be one of the trusted certificates.
	 * @param useCache whether an earlier OCSP answer that is still current may be used.
	 * @param validationDate the date at which the certificate must be valid, or null for now.
	 * @param orgId the organization whose trusted CAs apply.
	 * @param connection the database connection.
	 * @throws ServiceException with code 304, 325, 308 or 319 when the certificate fails the check.
	 */
	public void checkCertificate(OcspCheckRequest request, boolean allowTrustAnchor, boolean useCache, Date validationDate,
			Long orgId, Connection connection) throws ServiceException {
		X509Cert cert = request.getCertificate();
		Date date = null == validationDate ? new Date() : validationDate;
		String certName = "SN=" + cert.getSerialNumber() + ", subject=" + cert.getSubject();

		if (date.before(cert.getNotBefore()) || date.after(cert.getNotAfter())) {
			throw new ServiceException(304, "Certificate " + certName + " is not valid at " + date + " (valid from "
					+ cert.getNotBefore() + " to " + cert.getNotAfter() + ").");
		}

		List<X509Cert> trusted = loadTrustedCerts(orgId, connection);
		boolean isAnchor = false;
		for (X509Cert t : trusted) {
			if (t.equals(cert)) isAnchor = true;
		}
		if (isAnchor && allowTrustAnchor) {
			return;
		}

		Hashtable<CertFingerprint, X509Cert> trustedTable = new Hashtable<>();
		for (X509Cert t : trusted) trustedTable.put(new CertFingerprint(t.getEncoded()), t);
		ChainValidator chainValidator = new ChainValidator(new ValidationParams(trustedTable, null, null));
		List<String> errors = new ArrayList<>();
		if (ChainValidator.VALID != chainValidator.validate(cert, date, errors, new ArrayList<String>(), false, true, false, false)) {
			String reason = errors.isEmpty() ? "" : (request.isDetailedCheck() ? String.join("; ", errors) : errors.get(0));
			throw new ServiceException(325, "Chain of certificate " + certName + " is not valid: " + reason);
		}

		X509Cert issuer = null;
		for (X509Cert t : trusted) {
			if (cert.isIssuedBy(t)) issuer = t;
		}
		checkRevocation(cert, issuer, certName, useCache);
	}

	/**
	 * Validates a certificate of a sign unit and records the findings in the validator: the validity
	 * period, the chain up to a trusted CA certificate and, with an online check, the revocation
	 * status by OCSP.
	 * @param validator the certificate, whether it is checked online, and the findings.
	 * @param allowTrustAnchor whether the certificate may itself be one of the trusted certificates.
	 * @param type null for a certificate in use; 4 for the certificate of an inactive sign unit, whose
	 *          end of validity is recorded as a validity info instead of failing the check.
	 * @param validationDate the date at which the certificate must be valid, or null for now.
	 * @param orgId the organization whose trusted CAs apply.
	 * @param connection the database connection.
	 * @throws ServiceException with code 304, 325, 308 or 319 when the certificate fails the check.
	 */
	public void validateCertificate(CertificateValidator validator, boolean allowTrustAnchor, Integer type, Date validationDate,
			Long orgId, Connection connection) throws ServiceException {
		X509Cert cert;
		try {
			cert = validator.getCertificate() instanceof X509Cert ? (X509Cert) validator.getCertificate()
					: new X509Cert(validator.getCertificate().getEncoded());
		} catch (java.text.ParseException e) {
			throw new ServiceException(304, "Certificate SN=" + validator.getCertificate().getSerialNumber() + " cannot be read: " + e.getMessage(), e);
		}
		Date date = null == validationDate ? new Date() : validationDate;
		String certName = "SN=" + cert.getSerialNumber() + ", subject=" + cert.getSubject();
		if (date.before(cert.getNotBefore()) || date.after(cert.getNotAfter())) {
			if (null == type || 4 != type.intValue()) {
				throw new ServiceException(304, "Certificate " + certName + " is not valid at " + date + " (valid from "
						+ cert.getNotBefore() + " to " + cert.getNotAfter() + ").");
			}
			validator.addValidityInfo(new ValidityInfo(cert.getNotAfter()));
			date = date.after(cert.getNotAfter()) ? cert.getNotAfter() : cert.getNotBefore();
		}

		List<X509Cert> trusted = loadTrustedCerts(orgId, connection);
		if (allowTrustAnchor && trusted.contains(cert)) {
			return;
		}
		Hashtable<CertFingerprint, X509Cert> trustedTable = new Hashtable<>();
		for (X509Cert t : trusted) trustedTable.put(new CertFingerprint(t.getEncoded()), t);
		ChainValidator chainValidator = new ChainValidator(new ValidationParams(trustedTable, null, null));
		List<String> errors = new ArrayList<>();
		List<AbstractCertificate> chain = new ArrayList<>();
		if (ChainValidator.VALID != chainValidator.validateChain(cert, date, null, errors, chain, null, false, true, false, false)) {
			throw new ServiceException(325, "Chain of certificate " + certName + " is not valid: " + (errors.isEmpty() ? "" : errors.get(0)));
		}

		if (validator.isOnlineCheck()) {
			if (chain.isEmpty() || !(chain.get(0) instanceof X509Cert)) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: no issuer certificate.");
			}
			RevocationInfo info = getOcspValidator().check(cert, (X509Cert) chain.get(0));
			validator.addRevocationInfo(info);
			if (1 == info.getStatus()) {
				throw new ServiceException(308, "Certificate " + certName + " was revoked at " + info.getRevocationDate() + ".");
			}
			if (0 != info.getStatus()) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown to the OCSP responder.");
			}
		}
	}

	/**
	 * The chain validator over the trusted CA certificates, e.g. to check the certificates of a
	 * smart card.
	 * @param userId the UserID of the card, for the log.
	 * @param connection the database connection.
	 * @throws ServiceException if the trusted CA certificates cannot be read.
	 */
	public ChainValidator getChainValidator(Long userId, Connection connection) throws ServiceException {
		Hashtable<CertFingerprint, X509Cert> trustedTable = new Hashtable<>();
		for (X509Cert t : loadTrustedCerts(null, connection)) trustedTable.put(new CertFingerprint(t.getEncoded()), t);
		Logger.logInfo("Chain validator for UserID " + userId + " with " + trustedTable.size() + " trusted CA certificates.");
		return new ChainValidator(new ValidationParams(trustedTable, null, null));
	}

	/** The validator that asks OCSP responders for the revocation status of certificates. */
	public OcspValidator getOcspValidator() {
		return new OcspValidator();
	}

	private List<X509Cert> loadTrustedCerts(Long orgId, Connection connection) throws ServiceException {
		List<X509Cert> result = new ArrayList<>();
		try {
			for (TrustedCACerts caCert : DaoFactory.getDao(TrustedCaCertsDao.class).findAll(connection)) {
				if (null == caCert.getCertificate()) continue;
				try {
					result.add(new X509Cert(caCert.getCertificate()));
				} catch (Exception e) {
					Logger.logWarning("Trusted CA certificate of CA " + caCert.getTrustedCAId() + " cannot be parsed: " + e);
				}
			}
		} catch (Exception e) {
			throw new ServiceException("Cannot load the trusted CA certificates of org " + orgId + ": " + e, e);
		}
		return result;
	}

	private void checkRevocation(X509Cert cert, X509Cert issuer, String certName, boolean useCache) throws ServiceException {
		CertFingerprint key = new CertFingerprint(cert.getEncoded());
		CachedStatus cached = useCache ? ocspCache.get(key) : null;
		if (null != cached && null != cached.nextUpdate && cached.nextUpdate.after(new Date())) {
			if (null != cached.revocationDate) {
				throw new ServiceException(308, "Certificate " + certName + " was revoked at " + cached.revocationDate + ".");
			}
			return;
		}
		if (null == issuer) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: no issuer certificate.");
		}
		String url = findOcspUrl(cert.toX509Certificate());
		if (null == url) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: no OCSP responder.");
		}
		SingleResp single;
		try {
			X509Certificate issuerCert = issuer.toX509Certificate();
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuerCert), cert.getSerialNumber());
			OCSPReq ocspReq = new OCSPReqBuilder().addRequest(id).build();
			OCSPResp resp = new OCSPResp(post(url, ocspReq.getEncoded()));
			if (OCSPResp.SUCCESSFUL != resp.getStatus()) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP responder "
						+ url + " answered with status " + resp.getStatus() + ".");
			}
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			if (!isSignedByIssuer(basic, issuerCert)) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP response from "
						+ url + " is not signed by the issuer or its OCSP responder.");
			}
			single = null;
			for (SingleResp r : basic.getResponses()) {
				if (r.getCertID().equals(id)) single = r;
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP request to "
					+ url + " failed: " + e, e);
		}
		if (null == single) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP response has no answer for it.");
		}
		Object status = single.getCertStatus();
		if (status instanceof RevokedStatus) {
			Date revocationDate = ((RevokedStatus) status).getRevocationTime();
			ocspCache.put(key, new CachedStatus(revocationDate, single.getNextUpdate()));
			throw new ServiceException(308, "Certificate " + certName + " was revoked at " + revocationDate + ".");
		}
		if (null != status) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown to the OCSP responder.");
		}
		ocspCache.put(key, new CachedStatus(null, single.getNextUpdate()));
	}

	static boolean isSignedByIssuer(BasicOCSPResp basic, X509Certificate issuerCert) {
		JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
		try {
			if (basic.isSignatureValid(verifiers.build(issuerCert))) return true;
		} catch (Exception e) {
			// not signed by the issuer itself
		}
		for (X509CertificateHolder responder : basic.getCerts()) {
			try {
				Extension eku = responder.getExtension(Extension.extendedKeyUsage);
				if (null != eku && ExtendedKeyUsage.getInstance(eku.getParsedValue()).hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
						&& responder.isValidOn(new Date())
						&& responder.isSignatureValid(verifiers.build(issuerCert))
						&& basic.isSignatureValid(verifiers.build(responder))) return true;
			} catch (Exception e) {
				// try the next certificate
			}
		}
		return false;
	}

	static String findOcspUrl(X509Certificate cert) throws ServiceException {
		byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (null == ext) return null;
		try {
			ASN1Primitive value = JcaX509ExtensionUtils.parseExtensionValue(ext);
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
				GeneralName location = ad.getAccessLocation();
				if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
						&& GeneralName.uniformResourceIdentifier == location.getTagNo()) {
					return DERIA5String.getInstance(location.getName()).getString();
				}
			}
		} catch (Exception e) {
			Logger.logWarning("Authority information access of certificate cannot be read: " + e);
		}
		return null;
	}

	static byte[] post(String url, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(OCSP_TIMEOUT_MILLIS);
			con.setReadTimeout(OCSP_TIMEOUT_MILLIS);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			if (200 != con.getResponseCode()) {
				throw new java.io.IOException("HTTP status " + con.getResponseCode());
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) buf.write(b, 0, n);
				return buf.toByteArray();
			}
		} finally {
			con.disconnect();
		}
	}
}

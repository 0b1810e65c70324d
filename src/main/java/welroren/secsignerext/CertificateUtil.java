package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collection;

import welroren.user.bo.UserCertificate;

/**
 * Conversions of certificates between PEM and DER, and parsing of certificate lists.
 */
public final class CertificateUtil {

	private CertificateUtil() {
	}

	/** Whether the bytes are PEM text, i.e. start (after blanks) with "-----BEGIN". */
	public static boolean isPemEncoded(byte[] data) {
		String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).trim();
		return head.startsWith("-----BEGIN");
	}

	/** Returns the DER certificate as PEM text. */
	public static String toPem(byte[] der) {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
	}

	/** Parses all certificates of PEM text, a DER certificate or a PKCS#7 bundle, in their order. */
	public static X509Cert[] parseCertificates(byte[] data) throws ParseException {
		Collection<? extends Certificate> certs;
		try {
			certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
		} catch (CertificateException e) {
			ParseException pe = new ParseException("Cannot parse the certificates: " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
		if (certs.isEmpty()) throw new ParseException("No certificate found", 0);
		X509Cert[] result = new X509Cert[certs.size()];
		int i = 0;
		for (Certificate c : certs) {
			try {
				result[i++] = new X509Cert(c.getEncoded());
			} catch (CertificateException e) {
				throw new ParseException("Cannot encode a parsed certificate: " + e.getMessage(), 0);
			}
		}
		return result;
	}

	/** Parses a PEM certificate chain, as an ACME server sends it: the end entity first. */
	public static X509Cert[] parseChain(byte[] pem) throws ParseException {
		return parseCertificates(pem);
	}

	/**
	 * The hash a stored user certificate is found by: the first 63 bits of the SHA-256 hash over
	 * the certificate type (8 bytes, big-endian) and the certificate's encoding.
	 */
	public static Long hashCertificate(UserCertificate userCertificate) {
		HashUtils h = new HashUtils();
		long type = null == userCertificate.getCertificateTypeId() ? 0L : userCertificate.getCertificateTypeId();
		h.update(java.nio.ByteBuffer.allocate(8).putLong(type).array());
		h.update(userCertificate.getCertificate());
		return java.nio.ByteBuffer.wrap(h.digest()).getLong() & Long.MAX_VALUE;
	}

	/** The id a stored user certificate has: its hash, see {@link #hashCertificate(UserCertificate)}. */
	public static Long getCertificateKey(UserCertificate userCertificate) {
		return hashCertificate(userCertificate);
	}

	/**
	 * Fills the fields of the user certificate that follow from its encoding: id and hash, serial
	 * number (hex), and the common names of issuer and subject. A certificate that cannot be parsed
	 * gets id and hash only.
	 */
	public static void populate(UserCertificate userCertificate) {
		userCertificate.setHashCertificate(hashCertificate(userCertificate));
		userCertificate.setId(getCertificateKey(userCertificate));
		try {
			X509Cert cert = new X509Cert(userCertificate.getCertificate());
			userCertificate.setSerialNumber(cert.getSerialNumber().toString(16));
			userCertificate.setIssuerCommonName(cert.getIssuer().getCommonName());
			userCertificate.setSubjectCommonName(cert.getSubject().getCommonName());
		} catch (ParseException e) {
			Logger.logWarning("Cannot read the names of the user certificate " + userCertificate.getId() + ": " + e.getMessage());
		}
	}
}

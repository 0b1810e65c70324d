package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collection;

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
}

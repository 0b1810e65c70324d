package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;

/**
 * A certificate extension whose value is an identifier given as OCTET STRING. The ACME client
 * builds with it the acmeValidationV1 extension of a tls-alpn-01 challenge certificate (RFC 8737,
 * 3): critical, carrying the SHA-256 digest of the key authorization.
 */
public class SubjectKeyIdentifier {

	/** id-pe-acmeIdentifier, RFC 8737, 6.1. */
	static final ASN1ObjectIdentifier ACME_IDENTIFIER = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.31");

	private final byte[] identifier;

	/** @param identifier the SHA-256 digest of the key authorization (32 bytes). */
	public SubjectKeyIdentifier(byte[] identifier) {
		this.identifier = identifier.clone();
	}

	ASN1ObjectIdentifier getOid() {
		return ACME_IDENTIFIER;
	}

	boolean isCritical() {
		return true;
	}

	/** The extension value: the DER of the identifier as OCTET STRING. */
	byte[] getValue() {
		try {
			return new DEROctetString(identifier).getEncoded("DER");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot encode the identifier: " + e.getMessage(), e);
		}
	}
}

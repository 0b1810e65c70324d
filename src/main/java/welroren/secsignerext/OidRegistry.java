/*
 * Wraps a BouncyCastle ASN1ObjectIdentifier and converts between three forms of an identifier:
 * dotted text, DER content octets (the encoding without its tag and length) and the BouncyCastle
 * object. The public constants are built by bytes from dotted text when the class loads, so code
 * can compare raw content octets read from a structure with matches or Arrays.equals. Instances
 * are made from either form through the constructors or the static factories. They keep only the
 * BouncyCastle object and derive the other forms on request; equality and hash code follow that
 * object.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 object identifier. The constants hold the content octets of well-known identifiers,
 * the instances their dotted form.
 */
public final class OidRegistry extends AsnObject {

	/**
	 * Content octets only. For 1.2.840.113549.1.7.1 the DER encoding is 06 09 2A 86 48 86 F7 0D 01
	 * 07 01, and the constant holds the nine octets after 06 09.
	 */
	public static final byte[] DATA = bytes("1.2.840.113549.1.7.1");
	public static final byte[] SIGNED_DATA = bytes("1.2.840.113549.1.7.2");
	public static final byte[] CONTENT_TYPE_ATTRIBUTE = bytes("1.2.840.113549.1.9.3");
	public static final byte[] MESSAGE_DIGEST_ATTRIBUTE = bytes("1.2.840.113549.1.9.4");
	public static final byte[] SIGNING_TIME_ATTRIBUTE = bytes("1.2.840.113549.1.9.5");
	public static final byte[] ECDSA_SHA2 = bytes("1.2.840.10045.4.3");
	/** Extensions read as signer messages: QC statements (a flag), Common PKI restriction, additional information, monetary limit; certificate policies. */
	public static final byte[] INDICATOR_EXTENSION = bytes("1.3.6.1.5.5.7.1.3");
	public static final byte[] FIRST_MESSAGE_EXTENSION = bytes("1.3.36.8.3.8");
	public static final byte[] SECOND_MESSAGE_EXTENSION = bytes("1.3.36.8.3.15");
	public static final byte[] THIRD_MESSAGE_EXTENSION = bytes("1.3.36.8.3.4");
	public static final byte[] POLICY_EXTENSION = bytes("2.5.29.32");
	/** S/MIME capabilities (AES-256-CBC, AES-128-CBC) and encryption key preference. */
	public static final byte[] CAPABILITIES_ATTRIBUTE = bytes("1.2.840.113549.1.9.15");
	public static final byte[] CAPABILITY_PRIMARY = bytes("2.16.840.1.101.3.4.1.42");
	public static final byte[] CAPABILITY_SECONDARY = bytes("2.16.840.1.101.3.4.1.2");
	public static final byte[] CERTIFICATE_REFERENCE_ATTRIBUTE = bytes("1.2.840.113549.1.9.16.2.11");
	public static final byte[] ROLE_ATTRIBUTE = bytes("2.5.4.72");
	public static final byte[] SIGNING_DESCRIPTION_ATTRIBUTE = bytes("1.2.840.113549.1.9.13");
	public static final byte[] SIGNER_ATTRIBUTES = bytes("1.2.840.113549.1.9.16.2.18");
	public static final byte[] SIGNING_CERTIFICATE_V2 = bytes("1.2.840.113549.1.9.16.2.47");
	public static final byte[] SIGNATURE_TIMESTAMP = bytes("1.2.840.113549.1.9.16.2.14");
	public static final byte[] CERT_CRL_TIMESTAMP = bytes("1.2.840.113549.1.9.16.2.26");
	public static final byte[] ARCHIVE_TIMESTAMP_V3 = bytes("0.4.0.1733.2.4");
	public static final byte[] ATS_HASH_INDEX_V3 = bytes("0.4.0.1733.2.5");
	public static final byte[] RSA_ENCRYPTION = bytes("1.2.840.113549.1.1.1");
	public static final byte[] SHA_RSA_OID = bytes("1.2.840.113549.1.1.11");
	public static final byte[] RSASSA_PSS = bytes("1.2.840.113549.1.1.10");
	public static final byte[] MGF1 = bytes("1.2.840.113549.1.1.8");
	public static final byte[] SHA1 = bytes("1.3.14.3.2.26");
	public static final byte[] SHA224 = bytes("2.16.840.1.101.3.4.2.4");
	public static final byte[] SHA256 = bytes("2.16.840.1.101.3.4.2.1");
	public static final byte[] SHA384 = bytes("2.16.840.1.101.3.4.2.2");
	public static final byte[] SHA512 = bytes("2.16.840.1.101.3.4.2.3");
	public static final byte[] SHA3_256 = bytes("2.16.840.1.101.3.4.2.8");
	public static final byte[] SHA3_384 = bytes("2.16.840.1.101.3.4.2.9");
	public static final byte[] SHA3_512 = bytes("2.16.840.1.101.3.4.2.10");
	public static final byte[] ECDSA_SHA1 = bytes("1.2.840.10045.4.1");
	public static final byte[] ECDSA_SHA224 = bytes("1.2.840.10045.4.3.1");
	public static final byte[] ECDSA_SHA256 = bytes("1.2.840.10045.4.3.2");
	public static final byte[] ECDSA_SHA384 = bytes("1.2.840.10045.4.3.3");
	public static final byte[] ECDSA_SHA512 = bytes("1.2.840.10045.4.3.4");
	public static final byte[] ECDSA_SHA3_256 = bytes("2.16.840.1.101.3.4.3.10");
	public static final byte[] ECDSA_SHA3_384 = bytes("2.16.840.1.101.3.4.3.11");
	public static final byte[] ECDSA_SHA3_512 = bytes("2.16.840.1.101.3.4.3.12");
	public static final byte[] EC_PUBLIC_KEY = bytes("1.2.840.10045.2.1");
	public static final byte[] primeField = bytes("1.2.840.10045.1.1");
	public static final byte[] brainpoolP160r1 = bytes("1.3.36.3.3.2.8.1.1.1");
	public static final byte[] brainpoolP160t1 = bytes("1.3.36.3.3.2.8.1.1.2");
	public static final byte[] brainpoolP192r1 = bytes("1.3.36.3.3.2.8.1.1.3");
	public static final byte[] brainpoolP192t1 = bytes("1.3.36.3.3.2.8.1.1.4");
	public static final byte[] brainpoolP224r1 = bytes("1.3.36.3.3.2.8.1.1.5");
	public static final byte[] brainpoolP224t1 = bytes("1.3.36.3.3.2.8.1.1.6");
	public static final byte[] brainpoolP256r1 = bytes("1.3.36.3.3.2.8.1.1.7");
	public static final byte[] brainpoolP256t1 = bytes("1.3.36.3.3.2.8.1.1.8");
	public static final byte[] brainpoolP384r1 = bytes("1.3.36.3.3.2.8.1.1.11");
	public static final byte[] brainpoolP384t1 = bytes("1.3.36.3.3.2.8.1.1.12");
	public static final byte[] brainpoolP512r1 = bytes("1.3.36.3.3.2.8.1.1.13");
	public static final byte[] brainpoolP512t1 = bytes("1.3.36.3.3.2.8.1.1.14");
	public static final byte[] firstNamedCurve = bytes("1.2.840.10045.3.1.1");
	public static final byte[] secondNamedCurve = bytes("1.3.132.0.33");
	public static final byte[] thirdNamedCurve = bytes("1.2.840.10045.3.1.7");
	public static final byte[] fourthNamedCurve = bytes("1.3.132.0.34");
	public static final byte[] fifthNamedCurve = bytes("1.3.132.0.35");
	public static final byte[] sixthNamedCurve = bytes("1.3.132.0.31");
	public static final byte[] seventhNamedCurve = bytes("1.3.132.0.10");
	public static final byte[] eighthNamedCurve = bytes("1.2.840.10045.3.1.4");
	public static final byte[] EKU_TLS_SERVER_AUTH = bytes("1.3.6.1.5.5.7.3.1");
	public static final byte[] EKU_TLS_CLIENT_AUTH = bytes("1.3.6.1.5.5.7.3.2");
	public static final byte[] EKU_CODE_SIGNING = bytes("1.3.6.1.5.5.7.3.3");
	public static final byte[] EKU_EMAIL_PROT = bytes("1.3.6.1.5.5.7.3.4");
	public static final byte[] EKU_TIMESTAMP_SIGN = bytes("1.3.6.1.5.5.7.3.8");
	public static final byte[] EKU_OCSP_SIGN = bytes("1.3.6.1.5.5.7.3.9");
	public static final byte[] EKU_IKE = bytes("1.3.6.1.5.5.7.3.17");
	public static final byte[] EKU_SIGN_KDC_RESP = bytes("1.3.6.1.5.2.3.5");
	public static final byte[] EKU_MS_SMARTCARD_LOGON = bytes("1.3.6.1.4.1.311.20.2.2");
	public static final byte[] EKU_TRUSTED_LIST_SIGN = bytes("0.4.0.2231.3.0");

	/**
	 * The only state. Every other form is derived from it, so an instance cannot hold a dotted
	 * form and content octets that disagree.
	 */
	private final ASN1ObjectIdentifier oid;

	/** Creates the identifier from its content octets. */
	public OidRegistry(byte[] contentOctets) {
		// Expects content octets without tag and length, in the form the constants above hold.
		this.oid = ASN1ObjectIdentifier.fromContents(contentOctets);
	}

	/** Creates the identifier from its dotted form, e.g. "2.16.840.1.101.3.4.2.1". */
	public OidRegistry(String dotted) {
		// Parses dotted text; BouncyCastle rejects text that is not a valid identifier with an
		// IllegalArgumentException.
		this.oid = new ASN1ObjectIdentifier(dotted);
	}

	/** Returns the identifier of the given content octets. */
	public static OidRegistry fromBytes(byte[] contentOctets) {
		// Gives the same result as the byte constructor. Each call makes a new instance, so
		// compare instances with equals, not ==.
		return new OidRegistry(contentOctets);
	}

	/** Returns the identifier of the given content octets. */
	public static OidRegistry lookup(byte[] contentOctets) {
		// No table is searched: a new instance is built from the octets for any identifier, listed
		// above or not.
		return new OidRegistry(contentOctets);
	}

	/** Returns the identifier of the given dotted form. */
	public static OidRegistry lookup(String dotted) {
		// The same for dotted text; identifiers not listed above are accepted as well.
		return new OidRegistry(dotted);
	}

	/** Returns the content octets of the identifier in its dotted form. */
	static byte[] bytes(String dotted) {
		try {
			// Encoding to DER gives tag, length and content. The tag byte is 06, and for contents
			// under 128 octets, such as every constant here, the length takes one byte.
			byte[] der = new ASN1ObjectIdentifier(dotted).getEncoded();
			// Dropping the first two bytes leaves the content octets. For example,
			// 2.16.840.1.101.3.4.2.1 encodes as 06 09 60 86 48 01 65 03 04 02 01 and yields the
			// nine octets starting with 60.
			return Arrays.copyOfRange(der, 2, der.length);
		} catch (IOException e) {
			// getEncoded declares IOException, so it is rethrown unchecked. bytes runs in static
			// field initialisers, which cannot throw a checked exception, and a failure there
			// stops the class from loading.
			throw new IllegalArgumentException("Cannot encode the object identifier " + dotted, e);
		}
	}

	/** The dotted form. */
	public String getOid() {
		// Same text as getValue and toString.
		return oid.getId();
	}

	/** The dotted form. */
	public String getValue() {
		return oid.getId();
	}

	/** The content octets. */
	public byte[] getOidBytes() {
		// Re-encoded on every call, so each call returns a new array that the caller may change.
		return bytes(oid.getId());
	}

	/** The BouncyCastle form of this identifier. */
	@Override
	public ASN1ObjectIdentifier toAsn1() {
		return oid;
	}

	/** Whether this identifier has the given content octets. */
	public boolean matches(byte[] contentOctets) {
		// Compares content octets, so a constant such as SHA256 can be tested directly. A full DER
		// encoding, which is longer by its tag and length, never matches.
		return Arrays.equals(getOidBytes(), contentOctets);
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the BouncyCastle identifiers are equal, that is, when they have the same
		// dotted form, whichever constructor built them.
		return o instanceof OidRegistry && ((OidRegistry) o).oid.equals(oid);
	}

	@Override
	public int hashCode() {
		// Delegates to the same object that equals compares, so equal instances hash alike.
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid.getId();
	}
}

/*
 * Holds raw bytes as an ASN.1 OCTET STRING, encoded in DER through BouncyCastle's DEROctetString.
 */
package welroren.secsignerext;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class Asn1OctetString extends AsnObject {

	private final byte[] octets;

	public Asn1OctetString(byte[] octets) {
		this.octets = octets;
	}

	/** The octets. */
	public byte[] getOctets() throws IOException {
		// Returns the stored array itself, so changes made through it also change later encodings.
		return octets;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new DEROctetString(octets);
	}
}

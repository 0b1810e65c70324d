package welroren.secsignerext;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * An ASN.1 value that encodes itself in DER.
 */
public abstract class AsnObject {

	/** The BouncyCastle form of this value, which does the encoding. */
	public abstract ASN1Encodable toAsn1();

	/** The DER encoding. */
	public byte[] encode() {
		try {
			return toAsn1().toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode " + getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** The DER encoding. */
	public byte[] getEncoded() {
		return encode();
	}
}

package welroren.secsignerext;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;

/**
 * An ASN.1 BIT STRING.
 */
public class Asn1BitString extends AsnObject {

	private final byte[] bits;
	private final int unusedBits;

	/** @param unusedBits the number of unused bits in the last byte of bits. */
	public Asn1BitString(byte unusedBits, byte[] bits) {
		this.unusedBits = unusedBits;
		this.bits = bits;
	}

	/** @param contents the content octets: the number of unused bits, then the bits. */
	public Asn1BitString(byte[] contents) {
		this(contents[0], Arrays.copyOfRange(contents, 1, contents.length));
	}

	public byte[] getBytes() {
		return bits;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new DERBitString(bits, unusedBits);
	}
}

/*
 * Wraps a BigInteger as an ASN.1 INTEGER; its BouncyCastle form feeds the DER encoding that
 * AsnObject provides.
 */
package welroren.secsignerext;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * An ASN.1 INTEGER.
 */
public class Asn1Int extends AsnObject {

	private final BigInteger value;

	public Asn1Int(BigInteger value) {
		this.value = value;
	}

	public BigInteger getValue() {
		return value;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new ASN1Integer(value);
	}
}

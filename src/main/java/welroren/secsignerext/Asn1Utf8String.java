/*
 * Holds a Java string as an ASN.1 UTF8String, encoded through BouncyCastle's DERUTF8String by
 * AsnObject's DER encoding.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * An ASN.1 UTF8String.
 */
public class Asn1Utf8String extends AsnObject {

	private final String value;

	public Asn1Utf8String(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new DERUTF8String(value);
	}
}

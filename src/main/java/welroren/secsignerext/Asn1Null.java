/*
 * Provides one shared ASN.1 NULL value, encoded as BouncyCastle's DERNull.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;

/**
 * The ASN.1 NULL value.
 */
public final class Asn1Null extends AsnObject {

	public static final Asn1Null INSTANCE = new Asn1Null();

	/**
	 * Private, so INSTANCE stays the only NULL object.
	 */
	private Asn1Null() {
	}

	@Override
	public ASN1Encodable toAsn1() {
		return DERNull.INSTANCE;
	}
}

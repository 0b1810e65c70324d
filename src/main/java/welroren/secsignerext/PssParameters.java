/*
 * Builds the ASN.1 RSASSA-PSS parameter structure from a digest OID and a salt length, converting
 * only when toAsn1 is called.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The parameters of RSASSA-PSS: the digest, MGF1 with the same digest, the salt length, trailer 1.
 */
public class PssParameters extends AsnObject {

	private final OidRegistry hashOid;
	private final int saltLength;

	public PssParameters(OidRegistry hashOid, int saltLength) {
		this.hashOid = hashOid;
		this.saltLength = saltLength;
	}

	@Override
	public ASN1Encodable toAsn1() {
		// The digest identifier carries explicit NULL parameters.
		AlgorithmIdentifier hash = new AlgorithmIdentifier(hashOid.toAsn1(), DERNull.INSTANCE);
		// The same identifier becomes MGF1's parameter, so the mask and message digests always
		// match; saltLength is encoded unchecked.
		return new RSASSAPSSparams(hash, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hash), new ASN1Integer(saltLength),
				RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
	}
}

/*
 * Hashes each certificate's encoding into an ESSCertIDv2, wraps them in one SigningCertificateV2
 * and adds its ASN.1 form as the attribute's single value.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;

/**
 * The ESS signing-certificate-v2 attribute: the SHA-256 hashes of the signer's certificates.
 */
public class SigningCertificatesAttribute extends Attribute {

	public SigningCertificatesAttribute(AbstractCertificate[] certs) {
		super(OidRegistry.fromBytes(OidRegistry.SIGNING_CERTIFICATE_V2), new Asn1Sequence(false));
		// One ID per certificate in array order, so an empty array gives an empty list.
		ESSCertIDv2[] ids = new ESSCertIDv2[certs.length];
		for (int i = 0; i < certs.length; i++) ids[i] = new ESSCertIDv2(HashUtils.hash(certs[i].getEncoded()));
		getValues().add(Asn1Decoder.fromAsn1(new SigningCertificateV2(ids).toASN1Primitive()));
	}
}

/*
 * Builds a signer-attributes attribute holding a single value. That value is a SEQUENCE containing
 * each attribute certificate, in the given order, as an explicitly tagged [1] element.
 */
package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The signer-attributes attribute holding attribute certificates as certified attributes.
 */
public class AttributeCertificatesAttribute extends Attribute {

	public AttributeCertificatesAttribute(AttributeCertificate[] certs) {
		super(OidRegistry.fromBytes(OidRegistry.SIGNER_ATTRIBUTES), new Asn1Sequence(false));
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (AttributeCertificate c : certs) v.add(new DERTaggedObject(true, 1, ASN1Sequence.getInstance(c.getEncoded())));
		// The value is decoded back into the AsnObject model so it encodes like any other
		// attribute value.
		getValues().add(Asn1Decoder.fromAsn1(new DERSequence(v)));
	}
}

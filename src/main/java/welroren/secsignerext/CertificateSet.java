/*
 * Collects certificates in insertion order and skips any that equals one already held. toAsn1
 * encodes them as a DER SET: plain certificates as their own SEQUENCE, attribute certificates
 * under tag [2].
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The CertificateSet of a CMS SignedData: X.509 certificates and [2] attribute certificates.
 */
public class CertificateSet extends AsnObject {

	private final List<AbstractCertificate> certificates = new ArrayList<>();

	/** Adds the certificate unless it is in the set already. */
	public void add(AbstractCertificate certificate) {
		if (!certificates.contains(certificate)) certificates.add(certificate);
	}

	public AbstractCertificate get(int index) {
		return certificates.get(index);
	}

	public int size() {
		return certificates.size();
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (AbstractCertificate c : certificates) {
			ASN1Sequence p = ASN1Sequence.getInstance(c.getEncoded());
			// With the explicit flag false, context tag [2] replaces the SEQUENCE tag, as CMS
			// CertificateChoices encodes attribute certificates.
			v.add(c instanceof AttributeCertificate ? new DERTaggedObject(false, 2, p) : p);
		}
		// DERSet sorts its elements by encoding, so the encoded order can differ from the order
		// get returns.
		return new DERSet(v);
	}
}

/*
 * Collects algorithm identifiers in insertion order and encodes them as a DER SET; add, get and
 * size work on the same list that toAsn1 reads.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

/**
 * A SET OF AlgorithmIdentifier, e.g. the digest algorithms of a CMS SignedData.
 */
public class AlgorithmIdentifierSet extends AsnObject {

	private final List<Asn1AlgorithmIdentifier> algorithms = new ArrayList<>();

	public void add(Asn1AlgorithmIdentifier algorithm) {
		algorithms.add(algorithm);
	}

	public Asn1AlgorithmIdentifier get(int index) {
		return algorithms.get(index);
	}

	public int size() {
		return algorithms.size();
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Asn1AlgorithmIdentifier a : algorithms) v.add(a.toAsn1());
		// DERSet sorts its elements by their encoding, so the encoded order can differ from the
		// order get returns.
		return new DERSet(v);
	}
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

/**
 * An ASN.1 SEQUENCE or SET of values.
 */
public class Asn1Sequence extends AsnObject {

	private final boolean sequence;
	private final List<AsnObject> elements = new ArrayList<>();

	/** @param sequence true for a SEQUENCE, false for a SET (DER sorts its elements). */
	public Asn1Sequence(boolean sequence) {
		this.sequence = sequence;
	}

	public void add(AsnObject element) {
		elements.add(element);
	}

	/** Replaces the element at the index. */
	public void set(AsnObject element, int index) {
		elements.set(index, element);
	}

	public AsnObject get(int index) {
		return elements.get(index);
	}

	public int size() {
		return elements.size();
	}

	public boolean isSequence() {
		return sequence;
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (AsnObject e : elements) v.add(e.toAsn1());
		return sequence ? new DERSequence(v) : new DERSet(v);
	}
}

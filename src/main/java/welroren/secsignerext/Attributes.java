package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

/**
 * The signed or unsigned attributes of a CMS signer: a SET OF Attribute.
 */
public class Attributes extends AsnObject {

	private final List<Attribute> attributes = new ArrayList<>();

	/** Reads a SET OF Attribute. */
	static Attributes fromAsn1(ASN1Set set) {
		Attributes result = new Attributes();
		for (ASN1Encodable e : set) result.add(Attribute.fromAsn1(e));
		return result;
	}

	public void add(Attribute attribute) {
		attributes.add(attribute);
	}

	public Attribute get(int index) {
		return attributes.get(index);
	}

	public int size() {
		return attributes.size();
	}

	public void remove(Attribute attribute) {
		attributes.remove(attribute);
	}

	/** The first attribute of the type, or null. */
	public Attribute find(byte[] type) {
		for (Attribute a : attributes) if (a.getType().matches(type)) return a;
		return null;
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Attribute a : attributes) v.add(a.toAsn1());
		return new DERSet(v);
	}
}

package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;

/**
 * A CMS attribute: its type and its SET of values.
 */
public class Attribute extends AsnObject {

	private final OidRegistry type;
	private final Asn1Sequence values;

	/** @param values the values, a SET. */
	public Attribute(OidRegistry type, Asn1Sequence values) {
		this.type = type;
		this.values = values;
	}

	/** Reads an attribute. */
	static Attribute fromAsn1(ASN1Encodable encoded) {
		org.bouncycastle.asn1.cms.Attribute a = org.bouncycastle.asn1.cms.Attribute.getInstance(encoded);
		return new Attribute(new OidRegistry(a.getAttrType().getId()), (Asn1Sequence) Asn1Decoder.fromAsn1(a.getAttrValues().toASN1Primitive()));
	}

	public OidRegistry getType() {
		return type;
	}

	public Asn1Sequence getValues() {
		return values;
	}

	/** The DER encoding of each value. */
	public byte[][] getValueEncodings() {
		byte[][] result = new byte[values.size()][];
		for (int i = 0; i < result.length; i++) result[i] = values.get(i).encode();
		return result;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new org.bouncycastle.asn1.cms.Attribute(type.toAsn1(), ASN1Set.getInstance(values.toAsn1()));
	}

	@Override
	public String toString() {
		return type.toString();
	}
}

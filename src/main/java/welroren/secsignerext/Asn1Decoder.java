/*
 * Turns the parsed ASN1Primitive tree of Bouncy Castle into this package's value classes. decode
 * parses bytes, then fromAsn1 dispatches on the primitive's type, recursing into sequences and
 * sets and falling back to the private Other, which gives back the original primitive on encoding.
 */
package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;

/**
 * Decodes BER/DER into the ASN.1 value classes.
 */
public final class Asn1Decoder {

	private Asn1Decoder() {
	}

	/** Decodes one value that fills the whole input. */
	public static AsnObject decode(byte[] encoded) throws ParseException {
		try {
			return fromAsn1(ASN1Primitive.fromByteArray(encoded));
		} catch (Exception e) {
			// Every exception becomes a ParseException at offset 0 so callers handle one type; the
			// message keeps the cause's text.
			throw new ParseException("Cannot decode the ASN.1 data: " + e.getMessage(), 0);
		}
	}

	static AsnObject fromAsn1(ASN1Primitive p) {
		if (p instanceof ASN1Sequence || p instanceof ASN1Set) {
			// SEQUENCE and SET both become Asn1Sequence, the flag recording which (true for
			// SEQUENCE); elements keep their encoded order.
			Asn1Sequence s = new Asn1Sequence(p instanceof ASN1Sequence);
			for (ASN1Encodable e : p instanceof ASN1Sequence ? ((ASN1Sequence) p).toArray() : ((ASN1Set) p).toArray()) {
				s.add(fromAsn1(e.toASN1Primitive()));
			}
			return s;
		}
		if (p instanceof ASN1Integer) return new Asn1Int(((ASN1Integer) p).getValue());
		if (p instanceof ASN1OctetString) return new Asn1OctetString(((ASN1OctetString) p).getOctets());
		// getPadBits is the count of unused bits in the last byte.
		if (p instanceof ASN1BitString) return new Asn1BitString((byte) ((ASN1BitString) p).getPadBits(), ((ASN1BitString) p).getBytes());
		if (p instanceof ASN1ObjectIdentifier) return new OidRegistry(((ASN1ObjectIdentifier) p).getId());
		if (p instanceof ASN1Null) return Asn1Null.INSTANCE;
		if (p instanceof ASN1UTF8String) return new Asn1Utf8String(((ASN1UTF8String) p).getString());
		// Tagged values stay undecoded, since their content type depends on the schema;
		// Asn1Element.getContent or getExplicitContent reads them later.
		if (p instanceof ASN1TaggedObject) return new Asn1Element((ASN1TaggedObject) p);
		// Any other type, such as BOOLEAN or a time type, lands here.
		return new Other(p);
	}

	/** A value of a type without a class of its own; it keeps its encoding. */
	private static final class Other extends AsnObject {
		private final ASN1Primitive value;

		Other(ASN1Primitive value) {
			this.value = value;
		}

		@Override
		public ASN1Encodable toAsn1() {
			// Hands back the same primitive, so re-encoding reproduces the decoded value.
			return value;
		}
	}
}

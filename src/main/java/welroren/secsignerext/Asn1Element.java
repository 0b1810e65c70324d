package welroren.secsignerext;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * A tagged ASN.1 value, e.g. [0] EXPLICIT or [7] IMPLICIT.
 */
public class Asn1Element extends AsnObject {

	private final ASN1TaggedObject tagged;

	/**
	 * Tags a value in the context-specific class, DER encoded.
	 * @param implicit whether the tag replaces the value's own tag (IMPLICIT) rather than wrapping it (EXPLICIT).
	 */
	public Asn1Element(AsnObject content, int tagNo, boolean implicit) {
		this(content, tagNo, !implicit, true, true);
	}

	/**
	 * Tags a value.
	 * @param explicit whether the tag wraps the value's own tag (EXPLICIT) rather than replacing it.
	 * @param contextSpecific whether the tag is of the context-specific class, else of the application class.
	 * @param der whether the element is encoded in DER (sorted sets), else in plain definite length form.
	 */
	public Asn1Element(AsnObject content, int tagNo, boolean explicit, boolean contextSpecific, boolean der) {
		int tagClass = contextSpecific ? BERTags.CONTEXT_SPECIFIC : BERTags.APPLICATION;
		this.tagged = der ? new DERTaggedObject(explicit, tagClass, tagNo, content.toAsn1()) : new DLTaggedObject(explicit, tagClass, tagNo, content.toAsn1());
	}

	/** Wraps a decoded tagged value. */
	Asn1Element(ASN1TaggedObject tagged) {
		this.tagged = tagged;
	}

	public int getTagNo() {
		return tagged.getTagNo();
	}

	/**
	 * Reads the content of an IMPLICIT tag as a value of the given universal type, e.g. 4 for an
	 * OCTET STRING, 16 for a SEQUENCE or 17 for a SET.
	 */
	public AsnObject getContent(int universalTag) throws ParseException {
		try {
			return Asn1Decoder.fromAsn1(tagged.getBaseUniversal(false, universalTag));
		} catch (RuntimeException e) {
			throw new ParseException("The content of the tag [" + tagged.getTagNo() + "] is no value of the universal type "
					+ universalTag + ": " + e.getMessage(), 0);
		}
	}

	/** Reads the content of an EXPLICIT tag. */
	public AsnObject getExplicitContent() throws ParseException {
		try {
			return Asn1Decoder.fromAsn1(tagged.getExplicitBaseObject().toASN1Primitive());
		} catch (RuntimeException e) {
			throw new ParseException("The tag [" + tagged.getTagNo() + "] holds no explicitly tagged value: " + e.getMessage(), 0);
		}
	}

	@Override
	public ASN1Encodable toAsn1() {
		return tagged;
	}
}

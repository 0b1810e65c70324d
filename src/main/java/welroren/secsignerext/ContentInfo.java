package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A CMS ContentInfo (or EncapsulatedContentInfo): a content type and the [0] EXPLICIT content.
 * Signed data is read into a {@link SignedData}.
 */
public class ContentInfo extends AsnObject {

	/** The elements as read or built: the content type, then the tagged content if any. */
	protected Asn1Sequence elements = new Asn1Sequence(true);
	private OidRegistry contentType;
	private AsnObject content;

	public ContentInfo(OidRegistry contentType, AsnObject content) {
		this.contentType = contentType;
		this.content = content;
		elements.add(contentType);
		if (null != content) elements.add(new Asn1Element(content, 0, false));
	}

	/** Reads an encoded ContentInfo; decode() makes its parts available. */
	public ContentInfo(InputStream in) throws IOException, ParseException {
		byte[] encoded = in.readAllBytes();
		try {
			elements = (Asn1Sequence) Asn1Decoder.fromAsn1(ASN1Primitive.fromByteArray(encoded));
		} catch (IOException | ClassCastException | IllegalArgumentException e) {
			throw new ParseException("The data is no ContentInfo: " + e.getMessage(), 0);
		}
	}

	/** Reads the content type and the content from the elements. */
	protected void decode() throws ParseException {
		try {
			contentType = (OidRegistry) elements.get(0);
			content = null;
			if (elements.size() > 1) {
				AsnObject c = elements.get(1);
				if (c instanceof Asn1Element) c = ((Asn1Element) c).getExplicitContent();
				content = contentType.matches(OidRegistry.SIGNED_DATA) ? SignedData.fromAsn1(c.toAsn1()) : c;
			}
		} catch (ClassCastException | IndexOutOfBoundsException e) {
			throw new ParseException("The data is no ContentInfo: " + e.getMessage(), 0);
		}
	}

	public OidRegistry getContentType() {
		return contentType;
	}

	public AsnObject getContent() {
		return content;
	}

	/** The content field, null when the content is left out (detached). */
	public AsnObject getContentField() {
		return content;
	}

	/** The octets of an OCTET STRING content, else the encoding of the content; null without content. */
	public byte[] getContentOctets() throws IOException {
		if (null == content) return null;
		return content instanceof Asn1OctetString ? ((Asn1OctetString) content).getOctets() : content.encode();
	}

	@Override
	public ASN1Encodable toAsn1() {
		if (null == content) return elements.toAsn1();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(contentType.toAsn1());
		v.add(new DERTaggedObject(true, 0, content.toAsn1()));
		return new DERSequence(v);
	}
}

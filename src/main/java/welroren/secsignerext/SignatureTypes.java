package welroren.secsignerext;

/**
 * The type IDs of stored signatures (SecSignature.typeId): the format of the signature, numbered
 * as the signature format types of a signature request (DocumentSig.signatureFormatType).
 */
public final class SignatureTypes {

	/** A CMS signature. */
	public static final Integer DEFAULT_TYPE = 0;

	/** A signed PDF document. */
	public static final Integer PDF_TYPE = 3;

	/** A signed XML document. */
	public static final Integer XML_TYPE = 4;

	private SignatureTypes() {
	}
}

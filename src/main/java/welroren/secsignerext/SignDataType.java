package welroren.secsignerext;

/**
 * The kind of signed data a signature verification request carries
 * (ReqVerifySignature.signDataTypeId).
 */
public final class SignDataType {

	/** A signed e-mail part. */
	public static final Integer EMAIL = 3;

	private SignDataType() {
	}
}

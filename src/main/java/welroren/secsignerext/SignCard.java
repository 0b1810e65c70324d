package welroren.secsignerext;

/**
 * A signature card: what holds a unit's signing key with its certificates and guards the key with a PIN. Smart cards
 * answer through their reader; a soft key (SoftKeySigner) is a card without a PIN of its own. An operation a card does
 * not offer ends in unsupportedOperation().
 */
public abstract class SignCard {

	/** The DER encoding of the certificate of the signature key. */
	public abstract byte[] getSignCertBytes() throws CardException, ServiceException;

	/** The DER encoding of the certificate of the authentication key. */
	public abstract byte[] getAuthCertBytes() throws CardException, ServiceException;

	/** Whether the holder has opened the key with its PIN, so the card signs without asking again. */
	public abstract boolean isPinVerified();

	/** Whether the PIN of the signature key is blocked after too many wrong entries. */
	public abstract boolean isSignaturePinBlocked() throws ServiceException;

	/** The kind of card, for messages and the log. */
	public String getTypeName() {
		return getClass().getSimpleName();
	}

	/** Changes the signature PIN, asking the card holder for the old and the new PIN. */
	public void changePin() throws CardException, ServiceException {
		unsupportedOperation();
	}

	/** Unblocks the blocked signature PIN with the card's unblocking code. */
	public void unblock() throws CardException, ServiceException {
		unsupportedOperation();
	}

	/** Refuses an operation the card does not offer. */
	public void unsupportedOperation() throws ServiceException {
		throw new ServiceException("The operation is not supported by the card " + getTypeName() + ".");
	}
}

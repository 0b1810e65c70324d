package welroren.secsignerext;

/**
 * A signature card that also holds a decryption key with its certificate.
 */
public interface SignatureProvider {

	/** The DER encoding of the certificate of the decryption key. */
	byte[] getDecryptCertBytes() throws CardException, ServiceException;
}

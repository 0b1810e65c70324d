package welroren.secsignerext;

import java.math.BigInteger;

/**
 * A private key that signs by the raw key operation on an already encoded message.
 */
public interface PrivateKeyParams {

	/** The modulus of the key, whose length is the length of a signature. */
	BigInteger getModulus();

	/** Applies the private key to the encoded message (e.g. EMSA-PSS or PKCS#1 padded) and returns the signature. */
	byte[] sign(byte[] encodedMessage) throws CryptoException;
}

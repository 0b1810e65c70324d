package welroren.secsignerext;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

/**
 * An RSA private key in memory.
 */
public class PrivateKeyHolder implements PrivateKeyParams {

	private final RSAPrivateKey key;

	public PrivateKeyHolder(RSAPrivateKey key) {
		this.key = key;
	}

	public RSAPrivateKey getKey() {
		return key;
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	/** The raw RSA private operation on the encoded message; the result has the length of the modulus. */
	@Override
	public byte[] sign(byte[] encodedMessage) throws CryptoException {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return rsa.doFinal(encodedMessage);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("The RSA private key operation failed: " + e.getMessage(), e);
		}
	}
}

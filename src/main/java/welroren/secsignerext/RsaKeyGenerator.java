/*
 * Creates a fresh JDK RSA key pair on each generate call. The result is returned as the program's
 * RsaKeyPair, with a wrapped private key and a modulus/exponent public key.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Random;

/**
 * Generates RSA key pairs of a given length with the public exponent 65537.
 */
public class RsaKeyGenerator {

	/**
	 * The modulus length in bits, checked only by the JDK when generating.
	 */
	private final int bits;
	private final Random random;

	public RsaKeyGenerator(int bits, Random random) {
		this.bits = bits;
		this.random = random;
	}

	public RsaKeyPair generate() throws CryptoException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// F4 is the exponent 65537. The given Random is converted to the SecureRandom the
			// generator is seeded with.
			kpg.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), AppConfig.toSecureRandom(random));
			KeyPair kp = kpg.generateKeyPair();
			RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
			// The public key is rebuilt from its modulus and exponent.
			return new RsaKeyPair(new PrivateKeyHolder((RSAPrivateKey) kp.getPrivate()), new RsaPublicKey(pub.getModulus(), pub.getPublicExponent()));
		} catch (GeneralSecurityException e) {
			// Any JDK failure, such as an unsupported length, becomes a CryptoException naming the
			// bit count.
			throw new CryptoException("Cannot generate an RSA key of " + bits + " bits: " + e.getMessage(), e);
		}
	}
}

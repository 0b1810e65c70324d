/*
 * Holds a modulus and exponent and turns them into a JDK PublicKey on demand.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RsaPublicKey {

	private final BigInteger modulus;
	private final BigInteger exponent;

	public RsaPublicKey(BigInteger modulus, BigInteger exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getExponent() {
		return exponent;
	}

	/** The JDK form of this key. */
	public PublicKey toPublicKey() throws GeneralSecurityException {
		// Builds a new JDK key on each call. Invalid values surface here as a
		// GeneralSecurityException, not in the constructor.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
}

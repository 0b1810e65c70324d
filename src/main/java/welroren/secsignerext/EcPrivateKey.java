package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An elliptic curve private key with its public point.
 */
public class EcPrivateKey {

	private final BigInteger privateKey;
	private final EcdhAgreement publicKey;

	public EcPrivateKey(BigInteger privateKey, EcdhAgreement publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	/** The secret scalar d. */
	public BigInteger getPrivateKey() {
		return privateKey;
	}

	/** The public point Q = d * G. */
	public EcdhAgreement getPublicKey() {
		return publicKey;
	}
}

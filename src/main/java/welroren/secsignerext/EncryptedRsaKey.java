package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Random;

/**
 * An RSA private key read from a password encrypted PKCS#8 file, which signs hashes.
 */
public class EncryptedRsaKey implements KeyDecryptor {

	private final PrivateKeyHolder key;
	private final RsaPublicKey publicKey;

	/**
	 * @param encryptedPkcs8 the encrypted PKCS#8 key, DER or PEM.
	 * @param password its password.
	 * @param random a random source; PKCS#1 v1.5 signing draws none.
	 */
	public EncryptedRsaKey(byte[] encryptedPkcs8, String password, Random random) throws CryptoException {
		PrivateKey pk;
		try {
			pk = KeyParser.readPkcs8(new ByteArrayInputStream(encryptedPkcs8), password);
		} catch (IOException e) {
			throw new CryptoException("Cannot read the encrypted RSA key: " + e.getMessage(), e);
		}
		if (!(pk instanceof RSAPrivateCrtKey)) throw new CryptoException("The key is no RSA private key with its public exponent.");
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pk;
		this.key = new PrivateKeyHolder(crt);
		this.publicKey = new RsaPublicKey(crt.getModulus(), crt.getPublicExponent());
	}

	public RsaPublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public boolean isEcc() {
		return false;
	}

	/** Signs the hash; a plain key has no signer identifier, so createSignerId changes nothing. */
	@Override
	public byte[] sign(byte[] hash, byte[] digestInfo, HashAlgorithm hashAlgorithm, boolean paddingCheck, boolean createSignerId)
			throws ServiceException {
		if (!Arrays.equals(digestInfo, DigestEncoder.encodeDigestInfo(hash, hashAlgorithm))) {
			throw new ServiceException("The DigestInfo to sign does not hold the given " + hashAlgorithm.getName() + " hash.");
		}
		int length = (publicKey.getModulus().bitLength() + 7) / 8;
		byte[] em = DigestEncoder.pkcs1Pad(digestInfo, length, (byte) 1);
		byte[] signature;
		try {
			signature = key.sign(em);
		} catch (CryptoException e) {
			throw new ServiceException("Cannot sign with the RSA key: " + e.getMessage(), e);
		}
		if (paddingCheck) {
			byte[] recovered = new BigInteger(1, signature).modPow(publicKey.getExponent(), publicKey.getModulus()).toByteArray();
			if (!new BigInteger(1, em).equals(new BigInteger(1, recovered))) {
				throw new ServiceException("The RSA signature does not verify against the public key.");
			}
		}
		return signature;
	}
}

package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Reads private keys from PKCS#8 files, encrypted or not, in DER or PEM.
 */
public final class KeyParser {

	private KeyParser() {
	}

	/**
	 * Reads a PKCS#8 private key.
	 * @param in the DER or PEM encoded key.
	 * @param password the password of an encrypted key; ignored for an unencrypted one.
	 * @throws CryptoException if the key cannot be read or decrypted.
	 */
	public static PrivateKey readPkcs8(InputStream in, String password) throws CryptoException, IOException {
		byte[] data = in.readAllBytes();
		String text = new String(data, StandardCharsets.ISO_8859_1);
		boolean encryptedPem = text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----");
		if (text.trim().startsWith("-----BEGIN")) {
			data = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", "").trim());
		}
		PrivateKeyInfo info;
		try {
			if (encryptedPem || !isPlainPkcs8(data)) {
				if (null == password) throw new CryptoException("The private key is encrypted, but no password is given.");
				info = new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(password.toCharArray()));
			} else {
				info = PrivateKeyInfo.getInstance(data);
			}
			return new JcaPEMKeyConverter().getPrivateKey(info);
		} catch (PKCSException | OperatorCreationException | IOException | RuntimeException e) {
			throw new CryptoException("Cannot read the PKCS#8 private key: " + e.getMessage(), e);
		}
	}

	private static boolean isPlainPkcs8(byte[] der) {
		try {
			PrivateKeyInfo.getInstance(der);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Encrypts the private key as PKCS#8 (PBES2: PBKDF2 with HMAC-SHA-256, AES-256-CBC).
	 * @return the DER of the encrypted key.
	 */
	public static byte[] encryptPrivateKey(PrivateKeyHolder key, String password, byte[] salt, int iterations) throws CryptoException {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(key.getKey().getEncoded());
			PBES2Parameters pbes2 = new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, iterations, 32,
							new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))),
					new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2), encrypted).getEncoded();
		} catch (GeneralSecurityException | IOException e) {
			throw new CryptoException("Cannot encrypt the private key: " + e.getMessage(), e);
		}
	}

	/** Returns the key as a signing key for raw RSA operations. */
	public static PrivateKeyParams toPrivateKey(PrivateKey key) throws CryptoException {
		if (key instanceof RSAPrivateKey) return new PrivateKeyHolder((RSAPrivateKey) key);
		throw new CryptoException("Only RSA private keys are supported here, not " + key.getAlgorithm() + ".");
	}
}

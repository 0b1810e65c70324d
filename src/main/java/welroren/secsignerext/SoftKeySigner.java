package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.text.ParseException;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * A signer whose RSA key is kept in software, in a PKCS#12 key store (a soft sign unit). Subclasses name the passwords.
 */
public abstract class SoftKeySigner extends SignCard {

	/**
	 * Where the key store files of a signer lie: one key store and, optionally, a certificate chain file (PEM or DER)
	 * per index; the first null key file name ends the list.
	 */
	public interface KeyFileSource {

		String getKeyFileName(int index);

		String getCertFileName(int index);
	}

	private KeyStore keyStore;
	private PrivateKey privateKey;
	private X509Cert[] authCerts;

	/** The plain form of the password the subclass holds. */
	protected abstract String getPlainPassword();

	/** The encrypted form of the password the subclass holds. */
	protected abstract String getEncryptedPassword();

	/**
	 * Loads the key with the alias from the first key store of the source that holds it.
	 */
	protected void loadFromSource(KeyFileSource source, String alias, String password, ServerConfig config, RequestContext.RandomSource random)
			throws ServiceException {
		for (int i = 0; null != source.getKeyFileName(i); i++) {
			try {
				byte[] keyData = FileUtil.readBytes(new File(source.getKeyFileName(i)));
				String certFile = source.getCertFileName(i);
				byte[] chain = null == certFile || !new File(certFile).isFile() ? null : FileUtil.readBytes(new File(certFile));
				KeyStore store = open(keyData, password);
				if (null == alias || store.isKeyEntry(alias)) {
					init(store, alias, null, password, chain);
					return;
				}
			} catch (IOException | GeneralSecurityException e) {
				throw new ServiceException(500, "Cannot read the key file " + source.getKeyFileName(i), e);
			}
		}
		throw new ServiceException(404, "No key file holds the key " + alias);
	}

	/**
	 * Loads the key from key store data in memory.
	 *
	 * @param alias the alias of the key in the store.
	 * @param id the ID of the key.
	 * @param keyData the PKCS#12 key store.
	 * @param certChain a certificate chain (PEM or DER) replacing the one in the store, or null.
	 * @param storePassword the password of the key store.
	 * @param keyPassword the password of the key entry, or null when it is the store password.
	 * @param isEncrypted whether keyPassword is the encrypted password of the subclass, so that its plain password opens the key.
	 */
	protected void initFromKeyData(String alias, Long id, byte[] keyData, byte[] certChain, String storePassword, String keyPassword,
			boolean isEncrypted, ServerConfig config, RequestContext.RandomSource random) throws ServiceException {
		if (isEncrypted) {
			if (!getEncryptedPassword().equals(keyPassword))
				throw new ServiceException(422, "Wrong password for the key " + alias);
			keyPassword = getPlainPassword();
		}
		init(open(keyData, storePassword), alias, id, null == keyPassword ? storePassword : keyPassword, certChain);
	}

	private static KeyStore open(byte[] keyData, String password) throws ServiceException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(keyData), null == password ? null : password.toCharArray());
			return store;
		} catch (IOException | GeneralSecurityException e) {
			throw new ServiceException(422, "Cannot open the key store: " + e.getMessage(), e);
		}
	}

	private void init(KeyStore store, String alias, Long id, String keyPassword, byte[] certChain) throws ServiceException {
		try {
			// Without an alias the first key of the store is taken (an uploaded soft key holds one).
			if (null == alias)
				alias = firstKeyAlias(store);
			if (!store.isKeyEntry(alias))
				throw new ServiceException(404, "The key store holds no key " + alias);
			privateKey = (PrivateKey) store.getKey(alias, null == keyPassword ? null : keyPassword.toCharArray());
			if (null != certChain) {
				authCerts = CertificateUtil.parseCertificates(certChain);
			} else {
				Certificate[] chain = store.getCertificateChain(alias);
				authCerts = new X509Cert[chain.length];
				for (int i = 0; i < chain.length; i++)
					authCerts[i] = new X509Cert(chain[i].getEncoded());
			}
			if (0 == authCerts.length)
				throw new ServiceException(404, "No certificate for the key " + alias);
			keyStore = store;
		} catch (GeneralSecurityException | ParseException e) {
			throw new ServiceException(422, "Cannot read the key " + alias + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Signs with PKCS#1 v1.5 padding (the same for S/MIME and other signatures).
	 *
	 * @param preSignedData the data to be signed, hashed with hashAlgorithm when dtbs is null.
	 * @param dtbs the hash of the data to be signed, or null.
	 * @return the signature, as long as the modulus.
	 */
	public byte[] sign(byte[] preSignedData, byte[] dtbs, HashAlgorithm hashAlgorithm, boolean smimeSigning) throws ServiceException {
		if (null == privateKey)
			throw new ServiceException(500, "No key loaded");
		byte[] hash = dtbs;
		if (null == hash) {
			hashAlgorithm.reset();
			hashAlgorithm.update(preSignedData);
			hash = hashAlgorithm.digest();
		}
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(privateKey);
			signature.update(DigestEncoder.encodeDigestInfo(hash, hashAlgorithm));
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new ServiceException(500, "Signing failed: " + e.getMessage(), e);
		}
	}

	private static String firstKeyAlias(KeyStore store) throws GeneralSecurityException, ServiceException {
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias))
				return alias;
		}
		throw new ServiceException(404, "The key store holds no key");
	}

	/**
	 * Signs for a sign unit (see {@link SignUnit#sign}): PKCS#1 v1.5 over the DigestInfo
	 * (encodeDigestInfo) or over the bare hash, or RSASSA-PSS with MGF1 over the same digest and a
	 * salt as long as the hash.
	 */
	public byte[] sign(byte[] inFile, byte[] hash, HashAlgorithm alg, boolean encodeDigestInfo, boolean usePSS,
			String filename, boolean supportBatchSigning) throws CertificateException2 {
		if (null == privateKey)
			throw new CertificateException2(false, "No key loaded");
		byte[] digest = hash;
		if (null == digest) {
			alg.reset();
			alg.update(inFile);
			digest = alg.digest();
		}
		try {
			if (!usePSS) {
				Signature signature = Signature.getInstance("NONEwithRSA");
				signature.initSign(privateKey);
				signature.update(encodeDigestInfo ? DigestEncoder.encodeDigestInfo(digest, alg) : digest);
				return signature.sign();
			}
			int modulusBits = ((RSAKey) privateKey).getModulus().bitLength();
			byte[] salt = new byte[alg.getSaltLength()];
			new java.security.SecureRandom().nextBytes(salt);
			byte[] em = DigestEncoder.encodePss(digest, alg, (modulusBits + 6) / 8, salt);
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, privateKey);
			return rsa.doFinal(em);
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new CertificateException2(false, "Signing " + (null == filename ? "" : filename + " ") + "failed: " + e.getMessage(), e);
		}
	}

	/** The signer's certificate first, then its chain. */
	public X509Cert[] getAuthCerts() {
		return authCerts;
	}

	/** Forgets the key; the signer cannot sign afterwards. */
	public void close() {
		privateKey = null;
		keyStore = null;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/** The loaded key, e.g. for TLS client authentication with it; null when none is loaded. */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The key's certificate; a soft key signs and authenticates with the same key. */
	@Override
	public byte[] getSignCertBytes() throws ServiceException {
		if (null == authCerts || 0 == authCerts.length) {
			throw new ServiceException("The soft key holds no certificate.");
		}
		return authCerts[0].getEncoded();
	}

	@Override
	public byte[] getAuthCertBytes() throws ServiceException {
		return getSignCertBytes();
	}

	/** Whether the key has been opened with its password and not closed since. */
	@Override
	public boolean isPinVerified() {
		return null != privateKey;
	}

	/** A soft key is opened with its key store password; there is no PIN retry counter to run out. */
	@Override
	public boolean isSignaturePinBlocked() {
		return false;
	}

	@Override
	public String getTypeName() {
		return "soft key";
	}
}

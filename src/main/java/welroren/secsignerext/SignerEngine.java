package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The signing engine of the desktop signer: the soft keys (PKCS#12) it holds as sign units, the one
 * chosen to sign with, and its state. A key becomes ready to sign once its certificate has passed the
 * application's checks: no pseudonym or EC key unless allowed, and a chain up to the trusted
 * certificates, for which a newer certificate stack may be downloaded first.
 */
public class SignerEngine {

	/** The state of the signer the engine signs with. */
	public enum Status {
		/** No key is chosen. */
		NO_SIGNER,
		/** A key is chosen but not checked yet. */
		KEY_LOADED,
		/** The key's certificate was checked; the engine signs with it. */
		READY,
		/** The key's certificate did not pass the checks. */
		REJECTED
	}

	/** The name of the key store {@link #saveKeyStore(byte[])} writes in the configuration folder. */
	public static final String KEY_STORE_FILE = "SecSignerKeyStore.p12";

	private final File configDir;
	private final SecureRandom random = new SecureRandom();
	private final List<SignerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<SignUnit> keyRecords = new ArrayList<>();
	private int keyIndex = -1;
	private Status status = Status.NO_SIGNER;
	private SignerCallback callback;
	private ExceptionHandler exceptionHandler;
	private boolean certStackLoaded;

	/**
	 * @param configDir the configuration folder, where the key store is saved.
	 */
	public SignerEngine(File configDir) {
		this.configDir = configDir;
	}

	public void addListener(SignerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SignerListener listener) {
		listeners.remove(listener);
	}

	private void setStatus(Status newStatus) {
		status = newStatus;
		for (SignerListener listener : listeners) {
			listener.signerChanged(this, newStatus);
		}
	}

	public Status getSignerStatus() {
		return status;
	}

	/** Sets the signer back to unchecked, or to none when no key is chosen. */
	public void resetStatus() {
		setStatus(hasSigner() ? Status.KEY_LOADED : Status.NO_SIGNER);
	}

	/** Whether a key is chosen. */
	public boolean hasSigner() {
		return 0 <= keyIndex && keyIndex < keyRecords.size();
	}

	/** Whether the chosen key passed its checks, so the engine signs with it. */
	public boolean isSignerReady() {
		return Status.READY == status;
	}

	/** Whether a certificate stack can be downloaded, as the application says. */
	public boolean isCertStackAvailable() {
		return null != exceptionHandler && exceptionHandler.isCertStackAvailable();
	}

	/** Whether a newer certificate stack was downloaded and loaded while checking a key. */
	public boolean isCertStackLoaded() {
		return certStackLoaded;
	}

	/**
	 * Opens a soft key with its password and adds it to the keys; it becomes the chosen key, not
	 * checked yet.
	 */
	public void importKey(SoftSignUnit key, String password, SignOptions options, SignerCallback callback)
			throws CertificateException2 {
		final String label = null == options || null == options.getLabel() ? key.getCertName() : options.getLabel();
		try {
			addKey(new SignUnit(key.getId(), label, new NamedSignUnit(null, key.getId(), key.getPrivateKey(),
					key.getCertificate(), label, password, null, false)));
		} catch (ServiceException x) {
			throw new CertificateException2(true, "Cannot open the soft key " + label + ": " + x.getMessage(), x);
		}
		this.callback = callback;
	}

	private void addKey(SignUnit unit) {
		keyRecords.add(unit);
		keyIndex = keyRecords.size() - 1;
		Logger.info("Key " + unit + " added to the signer.");
		setStatus(Status.KEY_LOADED);
	}

	/**
	 * Opens the key with the alias from the key files of the input, adds it as the chosen key and
	 * checks it.
	 *
	 * @param input where the key store files lie.
	 * @param requireKeyStore whether a missing key file is an error; otherwise the chosen key is
	 *          checked.
	 * @param alias the alias of the key in the key store.
	 * @param certStackUpdate whether a newer certificate stack may be downloaded when the chain fails.
	 * @param allowPseudonym whether a certificate with a pseudonym is accepted.
	 * @param allowEcc whether a certificate of an EC key is accepted.
	 * @param unusedFlag passed on by the application, which never sets it; it decides nothing.
	 * @param interactive whether the user may be asked, e.g. before downloading a certificate stack.
	 * @param provider supplies the validator of certificate chains.
	 */
	public void initSigner(SoftKeySigner.KeyFileSource input, boolean requireKeyStore, String alias, boolean certStackUpdate,
			boolean allowPseudonym, boolean allowEcc, boolean unusedFlag, boolean interactive, SignerCallback callback,
			SignOptions options, ExceptionHandler exceptionHandler, ProcessorProvider provider) throws ServiceException, IOException {
		this.callback = callback;
		this.exceptionHandler = exceptionHandler;
		if (null != input && null != input.getKeyFileName(0)) {
			final String label = null == options || null == options.getLabel() ? alias : options.getLabel();
			addKey(new SignUnit(null, label,
					new NamedSignUnit(input, alias, label, null == options ? null : options.getPassword())));
		} else if (requireKeyStore) {
			throw new IOException("No key store file is given to open the key " + alias + ".");
		}
		check(certStackUpdate, allowPseudonym, allowEcc, interactive, provider);
	}

	/**
	 * Chooses the first key and checks it, with pseudonyms and EC keys accepted.
	 *
	 * @param stageDefault whether a newer certificate stack may be downloaded when the chain fails.
	 */
	public void initDefaultSigner(boolean stageDefault, boolean interactive, SignerCallback callback,
			ExceptionHandler exceptionHandler, ProcessorProvider provider) throws ServiceException, IOException {
		this.callback = callback;
		this.exceptionHandler = exceptionHandler;
		if (keyRecords.isEmpty()) {
			throw new ServiceException("The signer holds no key.");
		}
		keyIndex = 0;
		check(stageDefault, true, true, interactive, provider);
	}

	private void check(boolean certStackUpdate, boolean allowPseudonym, boolean allowEcc, boolean interactive,
			ProcessorProvider provider) throws ServiceException {
		final X509Cert cert;
		try {
			cert = getSignCert();
		} catch (CertificateException2 x) {
			throw new ServiceException(x.getMessage(), x);
		}
		if (!allowPseudonym && 0 < X500Name.getInstance(cert.toX509Certificate().getSubjectX500Principal().getEncoded())
				.getRDNs(BCStyle.PSEUDONYM).length) {
			setStatus(Status.REJECTED);
			throw new ServiceException("Zertifikate mit Pseudonym werden nicht angenommen: " + cert.getSubject().getName());
		}
		if (!allowEcc && "EC".equals(cert.getPublicKey().getAlgorithm())) {
			setStatus(Status.REJECTED);
			throw new ServiceException("Zertifikate von EC-Schlüsseln werden nicht angenommen: " + cert.getSubject().getName());
		}
		final List<String> errors = new ArrayList<>();
		if (null != callback) {
			callback.showProgress("Das Zertifikat von " + getSignerLabel() + " wird geprüft...");
		}
		try {
			boolean valid = ChainValidator.VALID == validate(provider, cert, errors);
			if (!valid && certStackUpdate && interactive && isCertStackAvailable() && exceptionHandler.downloadCertStack()) {
				certStackLoaded = true;
				errors.clear();
				valid = ChainValidator.VALID == validate(provider, cert, errors);
			}
			if (!valid) {
				setStatus(Status.REJECTED);
				throw new ServiceException("Das Zertifikat " + cert.getSubject().getName() + " ist nicht gültig: " + errors);
			}
		} finally {
			if (null != callback) {
				callback.hideProgress();
			}
		}
		setStatus(Status.READY);
	}

	private static int validate(ProcessorProvider provider, X509Cert cert, List<String> errors) {
		return provider.getProcessor(null, null).validate(cert, new Date(), errors, new ArrayList<>(), true, true, false, false);
	}

	/** The keys of the signer. */
	public SignUnit[] getKeyRecords() {
		return keyRecords.toArray(new SignUnit[0]);
	}

	public SignUnit getKeyRecord(int index) {
		return keyRecords.get(index);
	}

	/** Chooses the key to sign with; it is not checked yet. */
	public void setKeyIndex(int index) {
		if (index < 0 || index >= keyRecords.size()) {
			throw new IndexOutOfBoundsException("No key " + index + " among " + keyRecords.size() + " keys.");
		}
		keyIndex = index;
		setStatus(Status.KEY_LOADED);
	}

	private SignUnit current() throws CertificateException2 {
		if (!hasSigner()) {
			throw new CertificateException2(true, "No key is chosen to sign with.");
		}
		return keyRecords.get(keyIndex);
	}

	/** The label of the chosen key, or null when none is chosen. */
	public String getSignerLabel() {
		if (!hasSigner()) {
			return null;
		}
		final SignUnit unit = keyRecords.get(keyIndex);
		if (null != unit.getName()) {
			return unit.getName();
		}
		return null == unit.getSubject() ? null : unit.getSubject().getCommonName();
	}

	/** The certificates of the keys, in the order of the keys. */
	public X509Cert[] getCertificates() throws ServiceException {
		final X509Cert[] certs = new X509Cert[keyRecords.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = getCertificateInfo(i);
		}
		return certs;
	}

	/** The certificate of the key with the index. */
	public X509Cert getCertificateInfo(int index) throws ServiceException {
		if (index < 0 || index >= keyRecords.size()) {
			throw new ServiceException("No key " + index + " among " + keyRecords.size() + " keys.");
		}
		final X509Cert cert = keyRecords.get(index).getCertificate();
		if (null == cert) {
			throw new ServiceException("The key " + keyRecords.get(index) + " holds no certificate.");
		}
		return cert;
	}

	/** The encoded certificates of the keys, in the order of the keys. */
	public List<byte[]> getCertBytesList() {
		final List<byte[]> list = new ArrayList<>();
		for (SignUnit unit : keyRecords) {
			if (null != unit.getCertificate()) {
				list.add(unit.getCertificate().getEncoded());
			}
		}
		return list;
	}

	/** The card (soft key) holding the chosen key. */
	public SignCard getCertRequest() throws ServiceException {
		try {
			return current().getSignCard();
		} catch (CertificateException2 x) {
			throw new ServiceException(x.getMessage(), x);
		}
	}

	/** The certificate of the chosen key. */
	public X509Cert getSignCert() throws CertificateException2 {
		final X509Cert cert = current().getCertificate();
		if (null == cert) {
			throw new CertificateException2(true, "The key " + current() + " holds no certificate.");
		}
		return cert;
	}

	/** The certificate the chosen key decrypts with: its encryption certificate, else its signing certificate. */
	public X509Cert getEncryptCert() throws CertificateException2 {
		try {
			final X509Cert cert = current().getEncryptionCert();
			return null == cert ? getSignCert() : cert;
		} catch (ServiceException | java.text.ParseException x) {
			throw new CertificateException2(false, "Cannot read the encryption certificate: " + x.getMessage(), x);
		}
	}

	/** The authentication certificate of the card holding the chosen key. */
	public X509Cert getAltCert() throws CertificateException2 {
		try {
			return new X509Cert(current().getSignCard().getAuthCertBytes());
		} catch (CardException | ServiceException | java.text.ParseException x) {
			throw new CertificateException2(false, "Cannot read the authentication certificate: " + x.getMessage(), x);
		}
	}

	private SoftKeySigner softKey() throws ServiceException {
		final SignCard card = getCertRequest();
		if (!(card instanceof SoftKeySigner)) {
			throw new ServiceException("The chosen key is not a soft key.");
		}
		return (SoftKeySigner) card;
	}

	/** The key store of the chosen soft key. */
	public KeyStore getKeyStore() throws ServiceException {
		return softKey().getKeyStore();
	}

	/** Writes the key store of the chosen soft key, protected by the password, to {@link #KEY_STORE_FILE}. */
	public void saveKeyStore(byte[] password) throws ServiceException {
		final KeyStore store = getKeyStore();
		final File file = new File(configDir, KEY_STORE_FILE);
		configDir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, new String(password, StandardCharsets.UTF_8).toCharArray());
			Logger.info("Key store saved to " + file.getAbsolutePath());
		} catch (IOException | GeneralSecurityException x) {
			throw new ServiceException("Cannot save the key store to " + file.getAbsolutePath() + ": " + x.getMessage(), x);
		}
	}

	/**
	 * Decrypts RSA encrypted data (PKCS#1 v1.5, or OAEP with SHA-256) with the chosen soft key.
	 */
	public byte[] decryptData(byte[] data, boolean oaep) throws ServiceException {
		final PrivateKey key = softKey().getPrivateKey();
		if (null == key) {
			throw new ServiceException("The chosen key is not open.");
		}
		try {
			final Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException x) {
			throw new ServiceException("Cannot decrypt the data: " + x.getMessage(), x);
		}
	}

	/**
	 * Signs the data (PKCS#1 v1.5 over the bytes as given) with the chosen key, once it is ready.
	 *
	 * @param createSignerId whether the signature is to carry an identifier of the signer; a soft key
	 *          has none.
	 */
	public byte[] sign(byte[] data, boolean createSignerId) throws ServiceException {
		if (!isSignerReady()) {
			throw new ServiceException("The signer is not ready: " + status);
		}
		try {
			return current().sign(null, data, new HashUtils(), false, false, null, false);
		} catch (CertificateException2 x) {
			throw new ServiceException(x.getMessage(), x);
		}
	}

	public Random getRandom() {
		return random;
	}

	/** Closes the keys and forgets them and the listeners. */
	public void dispose() {
		for (SignUnit unit : keyRecords) {
			unit.close();
		}
		keyRecords.clear();
		keyIndex = -1;
		setStatus(Status.NO_SIGNER);
		listeners.clear();
	}
}

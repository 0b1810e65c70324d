package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts keys with their certificate chains into a password-protected PKCS#12 key store: the key
 * under its alias (or "key") with its certificate chain and the CA certificates, and optionally an
 * encryption key under "encryption" with its own chain.
 */
public class Pkcs12Reader {

	private final X509Cert[] certificates;

	private final X509Cert[] caCertificates;

	private final String alias;

	private final PrivateKeyHolder privateKey;

	private final X509Cert[] encryptionCertificates;

	private final PrivateKeyHolder encryptionKey;

	/**
	 * @param certificates the certificate of the key first, then its chain.
	 * @param caCertificates further CA certificates to append to the chain, or null.
	 * @param alias the alias of the key, or null for "key".
	 * @param privateKey the key.
	 * @param encryptionCertificates the chain of the encryption key, or null.
	 * @param encryptionKey an encryption key, or null for none.
	 */
	public Pkcs12Reader(X509Cert[] certificates, X509Cert[] caCertificates, String alias, PrivateKeyHolder privateKey,
			X509Cert[] encryptionCertificates, PrivateKeyHolder encryptionKey) {
		this.certificates = certificates;
		this.caCertificates = caCertificates;
		this.alias = alias;
		this.privateKey = privateKey;
		this.encryptionCertificates = encryptionCertificates;
		this.encryptionKey = encryptionKey;
	}

	/**
	 * The PKCS#12 key store, the store and its keys protected with the password.
	 *
	 * @throws CryptoException when there is no certificate for the key or the store cannot be made.
	 */
	public byte[] toPkcs12(String password) throws CryptoException {
		if (null == this.certificates || 0 == this.certificates.length) {
			throw new CryptoException("No certificate for the key to put into the PKCS#12 key store.");
		}
		char[] pw = null == password ? new char[0] : password.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(null == this.alias ? "key" : this.alias, this.privateKey.getKey(), pw,
					toChain(this.certificates, this.caCertificates));
			if (null != this.encryptionKey) {
				if (null == this.encryptionCertificates || 0 == this.encryptionCertificates.length) {
					throw new CryptoException("No certificate for the encryption key to put into the PKCS#12 key store.");
				}
				ks.setKeyEntry("encryption", this.encryptionKey.getKey(), pw, toChain(this.encryptionCertificates, this.caCertificates));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, pw);
			return out.toByteArray();
		} catch (IOException | GeneralSecurityException e) {
			throw new CryptoException("Cannot create the PKCS#12 key store: " + e.getMessage(), e);
		}
	}

	private static Certificate[] toChain(X509Cert[] certs, X509Cert[] caCerts) throws GeneralSecurityException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<Certificate> chain = new ArrayList<>();
		for (X509Cert cert : certs) {
			chain.add(factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
		}
		if (null != caCerts) {
			for (X509Cert cert : caCerts) {
				chain.add(factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
			}
		}
		return chain.toArray(new Certificate[0]);
	}
}

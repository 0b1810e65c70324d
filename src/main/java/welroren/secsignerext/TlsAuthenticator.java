package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The key and certificate the TLS server ports authenticate with when an ACME server issued them
 * (see AcmeCertificateRequestor), and the tls-alpn-01 challenge certificate (RFC 8737) shown
 * during an ACME validation: a handshake that negotiates the application protocol
 * {@value #ACME_TLS_PROTOCOL} while a challenge is pending gets the challenge certificate, every
 * other handshake the server certificate.
 */
public class TlsAuthenticator {

	/** The ALPN protocol of tls-alpn-01 validations. */
	public static final String ACME_TLS_PROTOCOL = "acme-tls/1";

	private static final String ALIAS = "server";

	private static final String CHALLENGE_ALIAS = "acme-tls-alpn-01";

	/** The installed server key and chain, or null while none is installed. */
	private volatile KeyStore keyStore;

	private volatile String keyPassword;

	private volatile PrivateKey challengeKey;

	private volatile X509Certificate[] challengeChain;

	/** The DNS name whose challenge is being validated, or null. */
	private volatile String pendingChallenge;

	/**
	 * Installs a key and its certificate chain. A certificate with the critical acmeIdentifier
	 * extension becomes the tls-alpn-01 challenge certificate; any other becomes the server
	 * certificate of the TLS ports from their next connection on.
	 *
	 * @param encryptedPkcs8 the encrypted PKCS#8 private key.
	 * @param chain the DER certificates, the key's certificate first.
	 * @param password the password the key is encrypted with.
	 * @throws ServiceException when the key or a certificate cannot be read.
	 */
	public void installCertificate(byte[] encryptedPkcs8, byte[][] chain, String password) throws ServiceException {
		final PrivateKey key;
		final X509Certificate[] certificates = new X509Certificate[chain.length];
		try {
			key = KeyParser.readPkcs8(new ByteArrayInputStream(encryptedPkcs8), password);
			final CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < chain.length; i++)
				certificates[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[i]));
		} catch (CryptoException | IOException | GeneralSecurityException e) {
			throw new ServiceException("Cannot read the TLS key or certificate to install: " + e.getMessage(), e);
		}
		if (null != certificates[0].getCriticalExtensionOIDs()
				&& certificates[0].getCriticalExtensionOIDs().contains(SubjectKeyIdentifier.ACME_IDENTIFIER.getId())) {
			synchronized (this) {
				this.challengeChain = certificates;
				this.challengeKey = key;
			}
			Logger.logInfo("Installed the tls-alpn-01 challenge certificate " + certificates[0].getSubjectX500Principal().getName());
			return;
		}
		try {
			final KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(ALIAS, key, password.toCharArray(), certificates);
			this.keyPassword = password;
			this.keyStore = store;
		} catch (GeneralSecurityException | IOException e) {
			throw new ServiceException("Cannot put the TLS key into a key store: " + e.getMessage(), e);
		}
		Logger.logInfo("Installed the TLS server certificate " + certificates[0].getSubjectX500Principal().getName()
				+ ", valid until " + certificates[0].getNotAfter());
	}

	/**
	 * Marks the DNS name whose tls-alpn-01 challenge the ACME server is about to validate; null
	 * when no challenge is pending any more, which also drops the challenge certificate.
	 */
	public void setPendingChallenge(String dnsName) {
		this.pendingChallenge = dnsName;
		if (null == dnsName) {
			synchronized (this) {
				this.challengeKey = null;
				this.challengeChain = null;
			}
		}
	}

	/** The key store with the installed server key, or null while none is installed. */
	KeyStore getKeyStore() {
		return keyStore;
	}

	String getKeyPassword() {
		return keyPassword;
	}

	/**
	 * Chooses the application protocol of a handshake: {@value #ACME_TLS_PROTOCOL} when the client
	 * offers it and a challenge is pending, else none. A client offering only
	 * {@value #ACME_TLS_PROTOCOL} while no challenge is pending gets a no_application_protocol
	 * alert.
	 */
	String selectApplicationProtocol(List<String> offered) {
		if (offered.contains(ACME_TLS_PROTOCOL)) {
			if (null != pendingChallenge && null != challengeChain) {
				Logger.logNotice("TLS handshake of an ACME tls-alpn-01 validation for " + pendingChallenge);
				return ACME_TLS_PROTOCOL;
			}
			if (1 == offered.size())
				return null;
		}
		return "";
	}

	/** The key manager of the TLS ports: the challenge key for acme-tls/1 handshakes, else the given one. */
	X509ExtendedKeyManager wrap(X509KeyManager serverKeys) {
		return new ChallengeKeyManager(serverKeys);
	}

	private final class ChallengeKeyManager extends X509ExtendedKeyManager {

		private final X509KeyManager serverKeys;

		ChallengeKeyManager(X509KeyManager serverKeys) {
			this.serverKeys = serverKeys;
		}

		private boolean isChallenge(String protocol) {
			return ACME_TLS_PROTOCOL.equals(protocol) && null != challengeChain;
		}

		private String challengeAlias(String keyType) {
			synchronized (TlsAuthenticator.this) {
				return null != challengeChain && null != challengeKey && keyType.equals(challengeKey.getAlgorithm()) ? CHALLENGE_ALIAS : null;
			}
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			if (socket instanceof SSLSocket && isChallenge(((SSLSocket) socket).getHandshakeApplicationProtocol()))
				return challengeAlias(keyType);
			return serverKeys.chooseServerAlias(keyType, issuers, socket);
		}

		@Override
		public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
			if (null != engine && isChallenge(engine.getHandshakeApplicationProtocol()))
				return challengeAlias(keyType);
			return serverKeys instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager) serverKeys).chooseEngineServerAlias(keyType, issuers, engine) : null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return CHALLENGE_ALIAS.equals(alias) ? challengeChain : serverKeys.getCertificateChain(alias);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return CHALLENGE_ALIAS.equals(alias) ? challengeKey : serverKeys.getPrivateKey(alias);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return serverKeys.getServerAliases(keyType, issuers);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return serverKeys.getClientAliases(keyType, issuers);
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return serverKeys.chooseClientAlias(keyType, issuers, socket);
		}
	}
}

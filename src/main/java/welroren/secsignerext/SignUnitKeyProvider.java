/*
 * Exposes one sign unit to the JDK's TLS stack as a client-only key manager under a single fixed
 * alias. Every client alias choice runs through chooseClientAlias, which asks getPrivateKey and
 * getCertificateChain for that alias. It offers the alias only when both return a value and the
 * key's algorithm matches a requested key type, or when no types are given. The chain is rebuilt
 * from the unit's certificates on each call.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The key of a sign unit as a TLS client key: a client that the server asks for a certificate
 * authenticates with the unit's key and certificate chain (see
 * {@link HttpClientConfig#setKeyProvider(SignUnitKeyProvider)}). Only a unit whose key is loaded in
 * this process (a soft key) can authenticate.
 */
public class SignUnitKeyProvider extends X509ExtendedKeyManager {

	private static final String ALIAS = "signunit";

	private final SignUnit signUnit;

	public SignUnitKeyProvider(SignUnit signUnit) {
		this.signUnit = signUnit;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		PrivateKey key = getPrivateKey(ALIAS);
		// A null from either lookup, such as a card that is not a SoftKeySigner or a unit without
		// certificates, means no client certificate is sent.
		if (null == key || null == getCertificateChain(ALIAS)) {
			Logger.logWarning("The sign unit " + this.signUnit + " holds no key to authenticate the TLS client with.");
			return null;
		}
		// A null keyTypes array skips the check, but an empty array matches nothing and returns
		// null.
		if (null != keyTypes) {
			for (String keyType : keyTypes) {
				if (key.getAlgorithm().equalsIgnoreCase(keyType)) {
					return ALIAS;
				}
			}
			Logger.logWarning("The server accepts no " + key.getAlgorithm() + " client key; the sign unit " + this.signUnit + " cannot authenticate.");
			return null;
		}
		return ALIAS;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		// The engine is not passed on, since chooseClientAlias never uses its socket argument.
		return chooseClientAlias(keyTypes, issuers, null);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// Wraps the single type so the same checks apply; the result is null or a one-element
		// array.
		String alias = chooseClientAlias(new String[] { keyType }, issuers, null);
		return null == alias ? null : new String[] { alias };
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Cert[] certs = this.signUnit.getCertificates();
		if (!ALIAS.equals(alias) || null == certs || 0 == certs.length) {
			return null;
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate[] chain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				// Each certificate is re-parsed from its encoding, keeping the unit's order; one
				// unreadable certificate makes the whole chain null.
				chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
			}
			return chain;
		} catch (GeneralSecurityException e) {
			Logger.logWarning("The certificates of the sign unit " + this.signUnit + " cannot be read: " + e.getMessage());
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		SignCard card = this.signUnit.getSignCard();
		return ALIAS.equals(alias) && card instanceof SoftKeySigner ? ((SoftKeySigner) card).getPrivateKey() : null;
	}

	/**
	 * Client-only: no alias is ever offered for server use.
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}
}

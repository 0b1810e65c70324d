package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a server's certificate chain and host name against the public root CAs: the CA list of
 * the Java runtime (its cacerts, taken from the Mozilla CA list), used when no trusted
 * certificates are configured for a connection.
 */
public class MozillaCaListLoader extends TrustedCertValidator {

	public MozillaCaListLoader() {
		super(loadRootCertificates());
	}

	/**
	 * Loads the root CAs of the Java runtime into a chain validator.
	 *
	 * @return the chain validator over the root CAs, or null when they cannot be read.
	 */
	public static ChainValidator load() {
		final List<byte[]> roots = loadRootCertificates();
		if (roots.isEmpty()) {
			return null;
		}
		return new TrustedCertValidator(roots).getChainValidator();
	}

	/** The encoded root certificates the Java runtime trusts by default. */
	private static List<byte[]> loadRootCertificates() {
		final List<byte[]> roots = new ArrayList<>();
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					for (X509Certificate root : ((X509TrustManager) manager).getAcceptedIssuers()) {
						roots.add(root.getEncoded());
					}
				}
			}
		} catch (GeneralSecurityException e) {
			Logger.logStackTraceWithMessage(e, "Cannot read the root CAs of the Java runtime");
		}
		return roots;
	}
}

package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * Checks the certificates of the SecPKI servers a client connects to: against the CA certificate file named in the
 * options ({@code welroren.secappserver.cacert}), loaded through the client, and against the trusted certificates of
 * the configuration archive.
 */
public class ConnectionHelper {

	private final SecPkiClientConfig config;
	private final SecPkiApiOptions options;
	private final ImageResources configSource;

	/** The check of the server certificates, created on first use. */
	private TrustValidator validator;

	/**
	 * @param config loads the CA certificate file.
	 * @param options the client options.
	 * @param configSource the configuration archive with the trusted certificates, or null.
	 */
	public ConnectionHelper(SecPkiClientConfig config, SecPkiApiOptions options, ImageResources configSource) {
		this.config = config;
		this.options = options;
		this.configSource = configSource;
	}

	/**
	 * Checks the certificate chain and the host name of a SecPKI server.
	 *
	 * @param serverCerts the chain the server sent, its own certificate first.
	 * @param hostName the name the server was reached by.
	 * @throws IOException if the server is not trusted.
	 */
	public void checkServerCertificates(X509Cert[] serverCerts, String hostName) throws IOException {
		getValidator().checkServerCertificates(serverCerts, hostName);
	}

	private synchronized TrustValidator getValidator() throws IOException {
		if (null == validator) {
			final List<byte[]> trusted = new ArrayList<>();
			final String caPath = options.getSecAppServerCaCert();
			if (null != caPath) {
				try {
					for (X509Cert cert : CertificateUtil.parseCertificates(config.loadFile(caPath))) {
						trusted.add(cert.getEncoded());
					}
				} catch (ParseException e) {
					throw new IOException("Cannot read the CA certificate of the SecPKI servers " + caPath + ": " + e.getMessage(), e);
				}
			}
			if (null != configSource) {
				for (X509Cert cert : new CertPathBuilder(configSource).getValidationParams().getTrustedCerts()) {
					trusted.add(cert.getEncoded());
				}
			}
			validator = new TrustedCertValidator(trusted);
		}
		return validator;
	}
}

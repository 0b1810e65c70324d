package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Date;

/**
 * Makes the self-signed "Lets Encrypt Dummy Cert" for the Let's Encrypt domains of the configuration and installs it
 * at a TLS authenticator that has no key yet, so that the TLS port can answer until Let's Encrypt issued the real
 * certificate. ConnectionTestHandler.checkCertificateChain recognizes the certificate by its common name.
 */
public class DummyCertificateJob implements Runnable {

	/** The common name of the dummy certificate. */
	public static final String COMMON_NAME = "Lets Encrypt Dummy Cert";

	/** The context whose configuration names the domains. */
	private final RequestContext context;

	/** The context whose TLS authenticator gets the certificate. */
	private final RequestContext target;

	/** The port the certificate is made for; for the log. */
	private final int port;

	public DummyCertificateJob(RequestContext context, RequestContext target, int port) {
		this.context = context;
		this.target = target;
		this.port = port;
	}

	@Override
	public void run() {
		final TlsAuthenticator authenticator = target.getTlsAuthenticator();
		if (null != authenticator.getKeyStore()) {
			Logger.logInfo("A TLS certificate is installed for port " + port + ", no Lets Encrypt dummy certificate needed.");
			return;
		}
		try {
			install(authenticator);
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Cannot make the Lets Encrypt dummy certificate for port " + port);
		}
	}

	/**
	 * Makes the key and the self-signed certificate and installs them.
	 */
	private void install(TlsAuthenticator authenticator) throws Exception {
		final String[] domains = context.getServerConfig().getLetsEncryptDomains();
		final X509Cert cert = new X509Cert(new HashUtils());
		final DistinguishedName subject = new DistinguishedName();
		subject.setCommonName(COMMON_NAME);
		cert.setSubject(subject);
		cert.setIssuer(subject);
		final Date notBefore = DateUtils.addDays(-1);
		final Date notAfter = DateUtils.addDays(90);
		cert.setNotBefore(notBefore);
		cert.setNotAfter(notAfter);
		final RsaKeyPair keys = new RsaKeyGenerator(3072, RequestContext.getSecureRandom()).generate();
		final PrivateKeyHolder privateKey = keys.getPrivateKey();
		final RsaPublicKey publicKey = keys.getPublicKey();
		cert.setPublicKey(publicKey.getModulus().toByteArray(), publicKey.getExponent().toByteArray());
		cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		if (null != domains && domains.length > 0) {
			cert.addSubjectAltNames(new SubjectAltNames(domains, (byte[][]) null, null, null));
		}
		final int length = privateKey.getModulus().bitLength() / 8;
		final byte[] signature = ArrayUtils.padTo(privateKey.sign(
				DigestEncoder.pkcs1Pad(DigestEncoder.encodeDigestInfo(cert.getTbs()), length, (byte) 1)), length);
		cert.setSignature(signature);
		final byte[] certDer = cert.encode();

		final RequestContext.RandomSource random = RequestContext.getSecureRandom();
		final String keyPassword = Base64Util.encode(random.randomBytes(18));
		final byte[] encryptedKey = KeyParser.encryptPrivateKey(privateKey, keyPassword, random.randomBytes(8), 1 << 11);
		authenticator.installCertificate(encryptedKey, new byte[][] { certDer }, keyPassword);
		Logger.logInfo("Installed the Lets Encrypt dummy certificate for port " + port + ", valid until " + notAfter);
	}
}

package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The connection test's dummy certificate job makes a self-signed "Lets Encrypt Dummy Cert" for the configured
 * Let's Encrypt domains, installs it at a TLS authenticator without a key, and the connection test accepts it.
 */
class DummyCertificateJobTest {

	@Test
	void installsTheDummyCertificateOnce() throws Exception {
		PropertyUtil props = new PropertyUtil();
		props.setProperty("letsEncryptDomains", "test.example.org, www.example.org");
		RequestContext context = new RequestContext(new ServerConfig(props));

		new DummyCertificateJob(context, context, 8443).run();

		KeyStore store = context.getTlsAuthenticator().getKeyStore();
		assertNotNull(store);
		String alias = store.aliases().nextElement();
		X509Certificate cert = (X509Certificate) store.getCertificate(alias);
		assertEquals("CN=Lets Encrypt Dummy Cert", cert.getSubjectX500Principal().getName());
		cert.verify(cert.getPublicKey());
		assertEquals(2, cert.getSubjectAlternativeNames().size());

		// An installed key is kept.
		new DummyCertificateJob(context, context, 8443).run();
		assertSame(store, context.getTlsAuthenticator().getKeyStore());
	}
}

/*
 * Makes three certificates once: a root, a pki.example.test server certificate signed by that
 * root, and a certificate with the same subject, key and host signed by an unrelated key. The
 * tests check that the validator accepts a chain to a configured root for the right host, and
 * accepts a server certificate that is itself configured. They also check that it rejects another
 * host, a foreign issuer and an empty trust list, and that wildcard names match only below the
 * base domain.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server certificate checks of outbound TLS against configured trusted certificates. */
class TrustedCertValidatorTest {

	private static byte[] root;
	private static X509Cert server;
	private static X509Cert foreign;

	@BeforeAll
	static void makeCerts() throws Exception {
		KeyPair rootKey = TestCerts.rsaKey();
		KeyPair serverKey = TestCerts.rsaKey();
		KeyPair otherKey = TestCerts.rsaKey();
		// The root is self-issued, with its own key as both subject key and signer.
		root = TestCerts.issue("CN=Test Root", rootKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), true, 1, 30);
		server = new X509Cert(TestCerts.issue("CN=pki.example.test", serverKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), false, 2, 10,
				"pki.example.test"));
		// It reuses the server's public key, so only the issuing key differs from the server
		// certificate.
		foreign = new X509Cert(TestCerts.issue("CN=pki.example.test", serverKey.getPublic(), "CN=Other Root", otherKey.getPrivate(), false, 3, 10,
				"pki.example.test"));
	}

	@Test
	void acceptsAServerCertifiedByATrustedRootForItsHost() {
		TrustedCertValidator validator = new TrustedCertValidator(List.of(root));
		assertDoesNotThrow(() -> validator.checkServerCertificates(new X509Cert[] { server }, "pki.example.test"));
		// With the server's own certificate as the trusted entry, even "any.host" passes, so no
		// host name is checked in that case.
		assertDoesNotThrow(() -> new TrustedCertValidator(List.of(server.getEncoded())).checkServerCertificates(new X509Cert[] { server }, "any.host"));
	}

	@Test
	void rejectsOtherHostsForeignIssuersAndEmptyTrustLists() {
		TrustedCertValidator validator = new TrustedCertValidator(List.of(root));
		assertThrows(IOException.class, () -> validator.checkServerCertificates(new X509Cert[] { server }, "other.example.test"));
		assertThrows(IOException.class, () -> validator.checkServerCertificates(new X509Cert[] { foreign }, "pki.example.test"));
		// An empty list trusts nothing, so even a correct chain and host are refused.
		assertThrows(IOException.class, () -> new TrustedCertValidator(List.of()).checkServerCertificates(new X509Cert[] { server }, "pki.example.test"));
	}

	@Test
	void wildcardsMatchSubdomainsOnly() {
		// The wildcard matches here although "a.b" spans two labels.
		assertTrue(TrustedCertValidator.matchesHostName("a.b.example.com", "*.example.com"));
		// The bare base domain is not matched by its own wildcard.
		assertFalse(TrustedCertValidator.matchesHostName("example.com", "*.example.com"));
		// A wildcard directly over a one-label name such as "com" matches nothing.
		assertFalse(TrustedCertValidator.matchesHostName("a.com", "*.com"));
	}
}

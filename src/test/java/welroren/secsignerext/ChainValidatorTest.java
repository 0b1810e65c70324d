/*
 * Builds a root, an intermediate CA, a leaf issued by that CA and a leaf from an unknown CA, then
 * checks ChainValidator results. A complete chain up to the trusted root is valid, while a missing
 * intermediate, a foreign issuer, a date after expiry or an empty trust store give INVALID. It
 * also checks that DefaultSecPkiProvider trusts the roots in its configuration zip and that
 * validateChain fills the chain list only for a valid result.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

class ChainValidatorTest {

	/**
	 * Created once in makeChain and reused by every test; no test modifies them.
	 */
	private static X509Cert root;
	private static X509Cert intermediate;
	private static X509Cert leaf;
	private static X509Cert foreignLeaf;

	@BeforeAll
	static void makeChain() throws Exception {
		KeyPair rootKey = TestCerts.rsaKey();
		KeyPair caKey = TestCerts.rsaKey();
		KeyPair leafKey = TestCerts.rsaKey();
		KeyPair otherKey = TestCerts.rsaKey();
		root = new X509Cert(TestCerts.issue("CN=Test Root", rootKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), true, 1, 3650));
		intermediate = new X509Cert(TestCerts.issue("CN=Test CA", caKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), true, 2, 1000));
		// Valid for 90 days, so a date 100 days ahead falls after its expiry.
		leaf = new X509Cert(TestCerts.issue("CN=server.example.com", leafKey.getPublic(), "CN=Test CA", caKey.getPrivate(), false, 3, 90,
				"server.example.com"));
		// Same subject and key as leaf, but signed by a CA that no test makes known.
		foreignLeaf = new X509Cert(TestCerts.issue("CN=server.example.com", leafKey.getPublic(), "CN=Other CA", otherKey.getPrivate(),
				false, 4, 90));
	}

	/**
	 * Only the root is trusted; intermediates must be added per test.
	 */
	private static ChainValidator trustingRoot() {
		Hashtable<String, X509Cert> trusted = new Hashtable<>();
		trusted.put("root", root);
		return new ChainValidator(new ValidationParams(trusted, null, null));
	}

	private static int validate(ChainValidator v, X509Cert cert, Date date, List<String> errors) {
		// Fixes the remaining flags so that tests vary only the certificate, the date and the
		// error list.
		return v.validate(cert, date, errors, new ArrayList<>(), false, true, false, false);
	}

	@Test
	void acceptsAChainUpToTheTrustedRoot() {
		ChainValidator v = trustingRoot();
		v.setIntermediateCerts(new X509Cert[] { intermediate });
		List<String> errors = new ArrayList<>();
		assertEquals(ChainValidator.VALID, validate(v, leaf, new Date(), errors), errors.toString());
		assertTrue(errors.isEmpty());
		assertTrue(leaf.isIssuedBy(intermediate));
		assertFalse(leaf.isIssuedBy(root));
	}

	@Test
	void rejectsAMissingIntermediateAForeignIssuerAndAnExpiredChain() {
		ChainValidator v = trustingRoot();
		List<String> errors = new ArrayList<>();
		// Without the intermediate there is no path to the root: INVALID with one error.
		assertEquals(ChainValidator.INVALID, validate(v, leaf, new Date(), errors));
		assertEquals(1, errors.size());

		v.addCertificates(new X509Cert[] { intermediate });
		// errors keeps filling across these calls, so the final count of 3 sums the errors of the
		// three INVALID results; the valid call uses a fresh list.
		assertEquals(ChainValidator.INVALID, validate(v, foreignLeaf, new Date(), errors));
		assertEquals(ChainValidator.VALID, validate(v, leaf, new Date(), new ArrayList<>()));
		Date afterLeafExpiry = new Date(System.currentTimeMillis() + 100 * TestCerts.DAY);
		assertEquals(ChainValidator.INVALID, validate(v, leaf, afterLeafExpiry, errors));
		assertEquals(3, errors.size());
	}

	@Test
	void defaultProviderValidatesAgainstTheRootsOfItsConfigurationArchive() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The archive holds the root under trusted/, which the provider reads as its trusted
			// certificates.
			out.putNextEntry(new ZipEntry("trusted/root.cer"));
			out.write(root.getEncoded());
		}
		DefaultSecPkiProvider provider = new DefaultSecPkiProvider(new ImageResources(zip.toByteArray()), null,
				new GeneralOptions(new PropertyUtil()));
		ChainValidator v = provider.getProcessor(1L, null);
		// The intermediate is issued directly by the root, so it validates without further
		// certificates.
		assertEquals(ChainValidator.VALID, validate(v, intermediate, new Date(), new ArrayList<>()));
		assertEquals(ChainValidator.INVALID, validate(v, foreignLeaf, new Date(), new ArrayList<>()));
	}

	@Test
	void handsOutTheChainWithTheCertificateAndTheRoot() {
		ChainValidator v = trustingRoot();
		v.addCertificates(new X509Cert[] { intermediate });
		List<AbstractCertificate> chain = new ArrayList<>();
		// With the first two flags true, the chain lists leaf, intermediate and root; with them
		// false, only the intermediate.
		assertEquals(ChainValidator.VALID, v.validateChain(leaf, new Date(), null, null, chain, null, true, true, false, false));
		assertEquals(List.of(leaf, intermediate, root), chain);
		chain.clear();
		assertEquals(ChainValidator.VALID, v.validateChain(leaf, new Date(), null, null, chain, null, false, false, false, false));
		assertEquals(List.of(intermediate), chain);
		chain.clear();
		// An invalid result leaves the chain list empty.
		assertEquals(ChainValidator.INVALID, v.validateChain(foreignLeaf, new Date(), null, null, chain, null, true, true, false, false));
		assertTrue(chain.isEmpty());
	}

	@Test
	void rejectsEverythingWithoutTrustedCertificates() {
		ChainValidator v = new ChainValidator(new ValidationParams(new Hashtable<>(), null, null));
		List<String> errors = new ArrayList<>();
		// Even the self-signed root is invalid when nothing is trusted.
		assertEquals(ChainValidator.INVALID, validate(v, root, new Date(), errors));
		assertTrue(errors.get(0).contains("No trusted certificate"));
	}
}

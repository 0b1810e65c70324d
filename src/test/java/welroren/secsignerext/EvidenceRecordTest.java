/*
 * Tests the round trip of an evidence record. A two-level hash tree is built and its root hash is
 * time-stamped with a self-signed TSA certificate made during the test. The tree and its
 * time-stamp are written into an evidence record, which EvidenceRecordImport parses back. The test
 * then compares root hashes, checks the first leaf, and verifies the time-stamp against two trust
 * sets: one holding the TSA certificate and one holding only an unrelated CA.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;

/**
 * An evidence record over a hash tree, written as the hash archive exports it and read back as it
 * imports it: the tree root survives the round trip, and the archive time-stamp is accepted only
 * from a trusted authority.
 */
class EvidenceRecordTest {

	/**
	 * One algorithm identifier used for every node of the tree.
	 */
	private static final OidRegistry SHA256 = OidRegistry.fromBytes(OidRegistry.SHA256);

	private static byte[] hash(String s) {
		return HashUtils.hash(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void exportsAndImportsTheArchiveTimeStampOfATree() throws Exception {
		// The lower branch holds the signature and document hashes; the root holds that branch
		// plus one more leaf, so the tree has two levels.
		HashTreeBranch lowest = new HashTreeBranch(List.of(new HashTreeLeaf(hash("signature"), null, SHA256),
				new HashTreeLeaf(hash("document"), null, SHA256)), null, SHA256);
		HashTreeBranch root = new HashTreeBranch(List.of(lowest, new HashTreeLeaf(hash("other group"), null, SHA256)), null, SHA256);

		KeyPair kp = TestCerts.rsaKey();
		// Valid from one day ago for 30 days, so the current time, used for the token, lies inside
		// the validity period.
		Date from = new Date(System.currentTimeMillis() - TestCerts.DAY);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Archive TSA"), BigInteger.ONE, from,
				new Date(from.getTime() + 30 * TestCerts.DAY), new X500Name("CN=Archive TSA"), kp.getPublic());
		// The critical time-stamping key purpose marks the certificate as a TSA certificate.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509CertificateHolder tsaCert = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		// The SHA-1 digest calculator is the one the generator uses for its signing-certificate
		// reference; the hashed data is SHA-256, as set in the request below.
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), new X509Cert(tsaCert.getEncoded()).toX509Certificate()),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new org.bouncycastle.asn1.ASN1ObjectIdentifier(TimestampFactory.POLICY_OID));
		// The TSA certificate is embedded in the token, so the importer can find it without a
		// separate store.
		gen.addCertificates(new JcaCertStore(List.of(tsaCert)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// Requests that the certificate be included in the response token.
		request.setCertReq(true);
		// The message imprint is the tree's root hash, with serial number 2 and the current time.
		byte[] token = gen.generate(request.generate(TSPAlgorithms.SHA256, root.getRootHash()), BigInteger.TWO, new Date()).getEncoded();

		ArchiveTimeStamp stamp = new ArchiveTimeStamp(new ByteArrayInputStream(token));
		// The record holds a single entry pairing the tree with its time-stamp; verify below
		// addresses it as index 0.
		byte[] record = new EvidenceRecord(new ArchiveTimeStampEntry[] { new ArchiveTimeStampEntry(root, stamp) }).getEncoded();

		EvidenceRecordImport imported = new EvidenceRecordImport(record, 1);
		HashTreeNode tree = imported.getArchiveTimeStamps()[0].getHashTree();
		assertArrayEquals(root.getRootHash(), tree.getNodeHash());
		// The casts follow the tree's shape: child 0 of the root is the lower branch, and its
		// child 0 is the signature leaf.
		HashTreeLeaf first = (HashTreeLeaf) ((HashTreeBranch) ((HashTreeBranch) tree).getChildren().get(0)).getChildren().get(0);
		assertTrue(first.isSignedDocHashLeaf());

		Hashtable<Object, Object> trusted = new Hashtable<>();
		trusted.put("tsa", new X509Cert(tsaCert.getEncoded()));
		// Trusting the TSA's own certificate, verification of entry 0 passes.
		assertDoesNotThrow(() -> imported.verify(0, new ChainValidator(new ValidationParams(trusted, null, null)), 5));

		KeyPair other = TestCerts.rsaKey();
		Hashtable<Object, Object> foreign = new Hashtable<>();
		// A self-signed CA with a different key, so the TSA certificate does not chain to it and
		// verification must throw ServiceException.
		foreign.put("ca", new X509Cert(TestCerts.issue("CN=Other CA", other.getPublic(), "CN=Other CA", other.getPrivate(), true, 3, 30)));
		assertThrows(ServiceException.class, () -> imported.verify(0, new ChainValidator(new ValidationParams(foreign, null, null)), 5));
	}
}

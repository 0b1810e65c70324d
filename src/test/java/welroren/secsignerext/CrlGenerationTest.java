/*
 * Turns a fresh RSA key into a PKCS#12 file, loads it as a temporary soft sign unit, and signs a
 * CRL with number 42 that is valid for seven days starting one day ago. The result is checked both
 * by the project's own decoder and by the JDK's X.509 CRL parser, and then once more after one bit
 * is flipped. Both signatures are made before the unit is closed.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CRL as CrlRestHandler generates it: signed by a temporary sign unit of the soft sign unit
 * service on an uploaded PKCS#12 key, then decoded and verified.
 */
class CrlGenerationTest {

	@TempDir
	Path dir;

	@Test
	void signsACrlWithAnUploadedSoftKey() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, key, "crl-pin", "crl").toPath());
		SignUnit unit = new SoftSignUnitService().uploadTemporarySignUnit(p12, "crl-pin", null);
		X509Cert signingCert = unit.getCertificate();

		HashAlgorithm sha256 = HashAlgorithmRegistry.lookupHashAlgorithm("SHA-256");
		// The algorithm identifier pairs the SHA-RSA OID with the SHA-256 hash algorithm as its
		// parameter.
		SignatureAlgorithmId alg = new SignatureAlgorithmId(OidRegistry.fromBytes(OidRegistry.SHA_RSA_OID),
				new Asn1AlgorithmIdentifier(sha256.getOid(), sha256.getParams()));
		// Starting one day back makes the CRL already current; nextUpdate is thisUpdate plus 7
		// days.
		Date thisUpdate = new Date(System.currentTimeMillis() - TestCerts.DAY);
		CrlResponse crl = new CrlResponse(alg, signingCert.getIssuer(), thisUpdate, new Date(thisUpdate.getTime() + 7 * TestCerts.DAY),
				BigInteger.valueOf(42));
		byte[] tbs = crl.getTbsBytes();
		// The stored signature is made from the DigestEncoder encoding of the TBS bytes. The
		// second call passes no encoded digest and true as its fifth argument; its result is only
		// checked as RSA-PSS over tbs and is not stored.
		crl.setSignature(unit.sign(tbs, DigestEncoder.encode(tbs, sha256), sha256, true, false, null, false));
		assertTrue(TestCerts.verifiesAsPss(unit.sign(tbs, null, sha256, false, true, null, false), tbs, key.getPublic()));
		unit.close();
		byte[] der = crl.getEncoded();

		List<String> messages = new ArrayList<>();
		CrlResponse decoded = new CrlResponse((Asn1Sequence) Asn1Decoder.decode(der));
		// verify appends its findings to messages, which become the failure text if it returns
		// false.
		assertTrue(decoded.verify(signingCert, null, true, messages), messages.toString());
		assertEquals(BigInteger.valueOf(42), decoded.getCrlNumber());

		// An independent check: the JDK parses the same DER, verifies it with the public key, and
		// resolves the algorithm identifier to SHA256withRSA.
		X509CRL jdkCrl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
		jdkCrl.verify(key.getPublic());
		assertEquals("SHA256withRSA", jdkCrl.getSigAlgName());

		// A DER CRL ends with its signature BIT STRING, so flipping the lowest bit of the last
		// byte changes only the signature. Verification must then fail; messages is reused here
		// and not checked.
		der[der.length - 1] ^= 1;
		assertFalse(new CrlResponse((Asn1Sequence) Asn1Decoder.decode(der)).verify(signingCert, null, false, messages));
	}
}

package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class HashAlgorithmTest {

	private static final byte[] DOCUMENT = "The document to sign, with umlauts: \u00e4\u00f6\u00fc".getBytes(StandardCharsets.UTF_8);

	@Test
	void hashesADocumentWithEachOfferedAlgorithm() throws Exception {
		String[][] offered = { { "SHA-1", "1.3.14.3.2.26" }, { "SHA-224", "2.16.840.1.101.3.4.2.4" },
				{ "sha256", "2.16.840.1.101.3.4.2.1" }, { "SHA-384", "2.16.840.1.101.3.4.2.2" },
				{ "SHA512", "2.16.840.1.101.3.4.2.3" }, { "SHA3-256", "2.16.840.1.101.3.4.2.8" },
				{ "SHA3-384", "2.16.840.1.101.3.4.2.9" }, { "sha3-512", "2.16.840.1.101.3.4.2.10" } };
		for (String[] alg : offered) {
			HashAlgorithm h = HashAlgorithmRegistry.lookupHashAlgorithm(alg[0]);
			h.update(DOCUMENT, 0, 10);
			h.update(java.util.Arrays.copyOfRange(DOCUMENT, 10, DOCUMENT.length));
			byte[] expected = MessageDigest.getInstance(h.getName()).digest(DOCUMENT);
			assertArrayEquals(expected, h.digest(), alg[0]);
			assertEquals(expected.length, h.getDigestLength());
			assertEquals(alg[1], h.getOid().getOid(), alg[0]);
			assertArrayEquals(expected, DigestEncoder.encode(DOCUMENT, h), alg[0]);
		}
	}

	@Test
	void defaultHashIsSha256() {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				HashUtils.toHex(HashUtils.hash("abc".getBytes(StandardCharsets.US_ASCII))));
		assertArrayEquals(HashUtils.hash(DOCUMENT), DigestEncoder.encode(DOCUMENT));
		assertEquals("SHA-384", new Rs384Signer().getName());
		assertEquals(64, new Rs512Signer().getDigestLength());
	}

	@Test
	void unknownAlgorithmIsRejected() {
		assertThrows(NoSuchAlgorithmException.class, () -> HashAlgorithmRegistry.lookupHashAlgorithm("MD5"));
		assertThrows(NoSuchAlgorithmException.class, () -> HashAlgorithmRegistry.lookupHashAlgorithm(null));
	}

	@Test
	void digestInfoRoundTripsAndChecksTheAlgorithm() throws Exception {
		byte[] hash = HashUtils.hash(DOCUMENT);
		byte[] der = DigestEncoder.encodeDigestInfo(hash);
		// The DER prefix of a SHA-256 DigestInfo is fixed (RFC 8017, 9.2).
		assertEquals("3031300d060960864801650304020105000420", HexFormat.of().formatHex(der, 0, 19));
		DigestInfo di = DigestEncoder.parseDigestInfo(der, new HashUtils());
		assertArrayEquals(hash, di.getDigest());
		assertThrows(java.text.ParseException.class, () -> DigestEncoder.parseDigestInfo(der, new Rs512Signer()));
		assertThrows(java.text.ParseException.class, () -> DigestEncoder.parseDigestInfo(hash, null));
	}

	@Test
	void pssEncodingVerifiesAsRsaPss() throws Exception {
		KeyPair kp = TestCerts.rsaKey();
		byte[] hash = HashUtils.hash(DOCUMENT);
		byte[] salt = new byte[32];
		new java.security.SecureRandom().nextBytes(salt);
		PrivateKeyHolder key = new PrivateKeyHolder((RSAPrivateKey) kp.getPrivate());
		byte[] signature = key.sign(DigestEncoder.encodePss(hash, new HashUtils(), 256, salt));
		Signature verifier = Signature.getInstance("RSASSA-PSS");
		verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		verifier.initVerify(kp.getPublic());
		verifier.update(DOCUMENT);
		assertTrue(verifier.verify(signature));
	}
}

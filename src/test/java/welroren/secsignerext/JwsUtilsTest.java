/*
 * Builds JWS tokens with JwsUtils and verifies them with the JDK's own Signature and Mac classes,
 * so a token passes only if its third part signs the ASCII bytes of header.payload. The RSA path
 * uses a private key that KeyParser encrypts under a password and EncryptedRsaKey decrypts again.
 * The HMAC path uses a hashed secret. The other tests check that a wrong password or a missing key
 * fails, and how an RSA public key becomes a JWK map.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JwsUtilsTest {

	/**
	 * The LinkedHashMap keeps sub before iat, and each call returns a new map, so no serialization
	 * shares state with another.
	 */
	private static Map<String, Object> claims() {
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("sub", "jane.doe");
		claims.put("iat", 1700000000L);
		return claims;
	}

	@Test
	void buildsAnRs256JwsThatVerifies() throws Exception {
		KeyPair kp = TestCerts.rsaKey();
		// The key is encrypted under key-pass and must be decrypted with the same password;
		// needsAKeyOrASecretAndTheRightPassword shows that another password throws
		// CryptoException.
		byte[] encrypted = KeyParser.encryptPrivateKey(new PrivateKeyHolder((RSAPrivateKey) kp.getPrivate()), "key-pass", new byte[8], 2048);
		EncryptedRsaKey key = new EncryptedRsaKey(encrypted, "key-pass", new AppConfig());
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("alg", "RS256");

		String jws = JwsUtils.compactSerialization(header, claims(), false, key, null, true);

		// The compact form is three base64url parts joined by dots; split takes a regex, hence the
		// escaped dot.
		String[] parts = jws.split("\\.");
		assertEquals(3, parts.length);
		assertTrue(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8).contains("\"RS256\""));
		assertTrue(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).contains("\"jane.doe\""));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(kp.getPublic());
		// The signing input is the first two parts exactly as encoded, not the decoded JSON, so
		// this check also fixes their encoding.
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));

		// The flattened form must carry the same protected and payload strings that the compact
		// form produced for the same input.
		Map<String, Object> flat = JwsUtils.flattenedSerialization(header, claims(), false, key, null, true);
		assertEquals(parts[0], flat.get("protected"));
		assertEquals(parts[1], flat.get("payload"));
	}

	@Test
	void buildsAnHs256JwsThatVerifies() throws Exception {
		// The HMAC key is the hash of a fixed phrase, so the test has fixed key bytes to recompute
		// HmacSHA256 with.
		byte[] secret = HashUtils.hash("client secret".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("alg", "HS256");

		// No RSA key is passed here, so only the secret can sign.
		String[] parts = JwsUtils.compactSerialization(header, claims(), false, null, secret, false).split("\\.");

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII)),
				Base64.getUrlDecoder().decode(parts[2]));
	}

	@Test
	void needsAKeyOrASecretAndTheRightPassword() throws Exception {
		// An empty header with neither a key nor a secret ends in NullPointerException.
		assertThrows(NullPointerException.class, () -> JwsUtils.compactSerialization(new LinkedHashMap<>(), claims(), false, null, null, false));
		KeyPair kp = TestCerts.rsaKey();
		byte[] encrypted = KeyParser.encryptPrivateKey(new PrivateKeyHolder((RSAPrivateKey) kp.getPrivate()), "key-pass", new byte[8], 2048);
		assertThrows(CryptoException.class, () -> new EncryptedRsaKey(encrypted, "wrong", new AppConfig()));
	}

	@Test
	void publicKeyBecomesAJwk() throws Exception {
		KeyPair kp = TestCerts.rsaKey();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		// With the last flag false the kid k1 is kept; the final assertion shows that with true it
		// is left out.
		Map<String, Object> jwk = JwsUtils.toJwk(new RsaPublicKey(pub.getModulus(), pub.getPublicExponent()), "sig", "k1", false);
		assertEquals("RSA", jwk.get("kty"));
		assertEquals("k1", jwk.get("kid"));
		assertEquals("RS256", jwk.get("alg"));
		// The modulus and exponent are only checked for presence, not for their values.
		assertTrue(jwk.containsKey("n") && jwk.containsKey("e"));
		assertFalse(JwsUtils.toJwk(new RsaPublicKey(pub.getModulus(), pub.getPublicExponent()), "sig", "k1", true).containsKey("kid"));
	}
}

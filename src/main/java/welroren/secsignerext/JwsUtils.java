package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helper methods for JSON Web Signatures.
 */
public class JwsUtils {

	/**
	 * Computes a JSON Web Signature using the JWS Compact Serialization.
	 * 
	 * @param a_header       The header.
	 * @param a_claims       The claim set.
	 * @param a_relaxedJson  Whether to serialize the JSON relaxed or compactly.
	 * @param a_signingKey   The key used to sign the hash of the JWS signing
	 *                       input.
	 * @param a_hmacSecret   The secret used for HMAC signatures.
	 * @param a_paddingCheck Whether to check the padding.
	 * @return The JWS in compact serialization.
	 * @throws ParseException On signing error.
	 */
	public static String compactSerialization(Map<String, Object> a_header, Map<String, Object> a_claims,
			boolean a_relaxedJson, KeyDecryptor a_signingKey, byte[] a_hmacSecret, boolean a_paddingCheck)
			throws ParseException {
		/* Compute the base64URL encoded header and claims. */
		Triple<String, String, String> headerAndClaims = buildSignedParts(a_header, a_claims, a_relaxedJson, a_signingKey,
				a_hmacSecret, a_paddingCheck);
		/* Return the compact serialization. */
		return headerAndClaims.getFirst() + "." + headerAndClaims.getSecond() + '.' + headerAndClaims.getThird();
	}

	/**
	 * Computes a JSON Web Signature using the JWS Flattened JSON Serialization.
	 * 
	 * @param a_header       The header.
	 * @param a_claims       The claim set.
	 * @param a_relaxedJson  Whether to serialize the JSON relaxed or compactly.
	 * @param a_signingKey   The RSA key used to sign the hash of the JWS signing
	 *                       input.
	 * @param a_hmacSecret   The secret used for HMAC signatures.
	 * @param a_paddingCheck Whether to check the padding.
	 * @return As a JSON object the base64URL encoded header, claims and signature.
	 * @throws ParseException On signing error.
	 */
	public static Map<String, Object> flattenedSerialization(Map<String, Object> a_header,
			Map<String, Object> a_claims, boolean a_relaxedJson, KeyDecryptor a_signingKey, byte[] a_hmacSecret,
			boolean a_paddingCheck) throws ParseException {
		/* Compute the base64URL encoded header and claims. */
		Triple<String, String, String> headerAndClaims = buildSignedParts(a_header, a_claims, a_relaxedJson, a_signingKey,
				a_hmacSecret, a_paddingCheck);
		/* Return the JSON object serialization. */
		Map<String, Object> map = new HashMap<>();
		// The parts are the same Base64URL strings that were signed, so a verifier can rebuild the
		// signing input as protected + "." + payload. IdToken(JsonObject) reads exactly these
		// three member names.
		map.put("payload", headerAndClaims.getSecond());
		map.put("protected", headerAndClaims.getFirst());
		map.put("signature", headerAndClaims.getThird());
		return map;
	}

	/**
	 * Computes the JWS Signing Input and its signature.
	 * 
	 * @param a_header       The header.
	 * @param a_claims       The claim set.
	 * @param a_relaxedJson  Whether to serialize the JSON relaxed or compactly.
	 * @param a_signingKey   The RSA key used to sign the hash of the JWS signing
	 *                       input.
	 * @param a_hmacSecret   The secret used for HMAC signatures.
	 * @param a_paddingCheck Whether to check the padding.
	 * @return The base64URL encoded header, claims and signature.
	 * @throws ParseException On signing error.
	 */
	private static Triple<String, String, String> buildSignedParts(Map<String, Object> a_header,
			Map<String, Object> a_claims, boolean a_relaxedJson, KeyDecryptor a_signingKey, byte[] a_hmacSecret,
			boolean a_paddingCheck) throws ParseException {
		/* Compute the base64URL encoded header and claims. */
		byte[] tHeader;
		// The signature covers the bytes produced here. The receiver must check the Base64URL text
		// as received, not JSON re-serialized by another writer.
		if (a_relaxedJson) {
			tHeader = JsonWriter.writeRelaxed(a_header).getBytes(StandardCharsets.UTF_8);
		} else {
			tHeader = JsonWriter.write(a_header, true, true).getBytes(StandardCharsets.UTF_8);
		}
		String tHeaderBase64URL = Base64Util.encodeUrl(tHeader);
		byte[] tClaims;
		// No claims give the empty payload of an ACME POST-as-GET request (RFC 8555, 6.3).
		if (null == a_claims) {
			tClaims = new byte[0];
		} else if (a_relaxedJson) {
			tClaims = JsonWriter.writeRelaxed(a_claims).getBytes(StandardCharsets.UTF_8);
		} else {
			tClaims = JsonWriter.write(a_claims, true, true).getBytes(StandardCharsets.UTF_8);
		}
		String tClaimsBase64URL = Base64Util.encodeUrl(tClaims);
		// The signing input is the two Base64URL strings joined by a dot. It is all ASCII, so a
		// 4-character header and 8-character claims give 13 bytes.
		byte[] tSigningInput = (tHeaderBase64URL + "." + tClaimsBase64URL).getBytes(StandardCharsets.UTF_8);
		byte[] tSignature;
		// A signing key takes precedence: when both a key and an HMAC secret are given, the secret
		// is ignored.
		if (null != a_signingKey) {
			try {
				// ECC keys are rejected before any hashing. A ServiceException from this check is
				// also reported as ParseException with offset 0, since no input position applies.
				if (a_signingKey.isEcc()) {
					String tError = "JWS signing with ECC key not supported yet.";
					throw new ParseException(tError, 0);
				}
			} catch (ServiceException a_e) {
				Logger.logStackTrace(a_e);
				String tError = "Could not determine whether the JWS signing key uses ECC: " + a_e.getMessage();
				throw new ParseException(tError, 0);
			}
			// Only the digest of the signing input goes to the key, together with its
			// DigestEncoder encoding. The same HashUtils instance tells sign which hash was used.
			HashUtils tHashAlgo = new HashUtils();
			tHashAlgo.update(tSigningInput);
			byte[] tSigningInputHash = tHashAlgo.digest();
			try {
				byte[] tEmsaPKCS1v15 = DigestEncoder.encodeDigestInfo(tSigningInputHash, tHashAlgo);
				tSignature = a_signingKey.sign(tSigningInputHash, tEmsaPKCS1v15, tHashAlgo, a_paddingCheck, false);
			} catch (Exception a_e) {
				// Any failure in encoding or signing, checked or not, surfaces as ParseException,
				// so callers handle one checked type.
				Logger.logStackTrace(a_e);
				String tError = "Padding failed in JWS private key signature: " + a_e;
				throw new ParseException(tError, 0);
			}
		} else if (null != a_hmacSecret) {
			// The HMAC is computed over the signing input itself, not over a digest.
			HmacSha256 tHMAC = new HmacSha256(new HashUtils());
			tSignature = tHMAC.compute(tSigningInput, a_hmacSecret);
		} else {
			// Having neither a key nor a secret is an unchecked NullPointerException, not the
			// declared ParseException.
			String tError = "Must set either a private key or an HMAC secret to compute a JSON Web Signature (JWS).";
			throw new NullPointerException(tError);
		}
		String tSignatureBase64URL = Base64Util.encodeUrl(tSignature);
		/* Return the result. */
		return new Triple<>(tHeaderBase64URL, tClaimsBase64URL, tSignatureBase64URL);
	}

	/**
	 * Creates a JSON Web Key (JWK) from an RSA public key.
	 * 
	 * @param a_key           The RSA public key.
	 * @param a_keyUse        Identifies the intended use of the public key.
	 * @param a_keyId         The key id.
	 * @param a_suppressMetaData True if meta data about key (use, kid, alg) should be suppressed
	 * @return The JWK as a JSON object.
	 */
	public static Map<String, Object> toJwk(RsaPublicKey a_key, String a_keyUse, String a_keyId,
			boolean a_suppressMetaData) {
		// TreeMap keeps the members in name order (alg, e, kid, kty, n, use), so equal keys
		// serialize identically.
		Map<String, Object> tRsaJwk = new TreeMap<>();
		// With a_suppressMetaData only e, kty and n are written. kid and use are also left out
		// whenever they are null.
		if (!a_suppressMetaData) {
			/* The family of cryptographic algorithms. */
			tRsaJwk.put("alg", "RS256");
		}
		// BigInteger.toByteArray is two's complement and adds a leading 0x00 when the top bit is
		// set, e.g. a 2048-bit modulus yields 257 bytes. Both e and n pass through encodeUnsigned
		// with this signed form.
		tRsaJwk.put("e", ArrayUtils.encodeUnsigned(a_key.getExponent().toByteArray()));
		if (!a_suppressMetaData) {
			/* A hint for the sender to choose the key to decrypt a message. */
			if (null != a_keyId) {
				tRsaJwk.put("kid", a_keyId);
			}
		}
		tRsaJwk.put("kty", "RSA");
		tRsaJwk.put("n", ArrayUtils.encodeUnsigned(a_key.getModulus().toByteArray()));
		if (!a_suppressMetaData) {
			/* The role of the key. */
			if (null != a_keyUse) {
				tRsaJwk.put("use", a_keyUse);
			}
		}
		/* Return the result. */
		return tRsaJwk;
	}

}

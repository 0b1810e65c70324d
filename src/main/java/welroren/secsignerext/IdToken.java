package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents an OpenID Token. It parses the given JWT (Json Web token) and makes its parts (header,
 * claims) available. The idToken can be validated against the jWks.
 */
public class IdToken {

	/** The exact bytes of the JWS signing input (header and payload part of the JWT). */
	private byte[] header;
	/** The header part of the JWT. */
	private JsonObject signedBytes;
	/** The signature algorithm given in the header. */
	private String algorithm;
	/** The Id of the key used to sign this JWT. */
	private String keyId;
	/** The claim part of the JWT. */
	private JsonObject claims;
	/** The signature part of the JWT. */
	private byte[] signature;

	/**
	 * Parses the given JWT.
	 *
	 * @param jwt The JWT to check.
	 * @throws ParseException On any parsing error.
	 */
	public IdToken(String jwt) throws ParseException {
		// split drops trailing empty strings, so "a.b." gives two parts and is rejected. "a..c"
		// gives three parts with an empty payload.
		Objects.requireNonNull(jwt, "jwt token is null");
		String[] parts = jwt.split("\\.");
		if (parts.length != 3) {
			throw new ParseException("jwt token contains " + parts.length + " parts, but should contain three.", 0);
		}
		parseParts(parts[0], parts[1], parts[2]);
	}

	/**
	 * Parses the given JWT as JSON rather than its compact form.
	 *
	 * @param jwt The JWT to check.
	 * @throws ParseException On any parsing error.
	 */
	public IdToken(JsonObject jwt) throws ParseException {
		// A member missing from the JSON ends in the null checks of parseParts.
		String head = jwt.getString("protected");
		String signature = jwt.getString("signature");
		parseParts(head, jwt.getString("payload"), signature);
	}

	/**
	 * Fills every field from the three Base64URL parts. On any failure it throws, so no instance
	 * is constructed.
	 */
	private final void parseParts(String header, String payload, String signature) throws ParseException {
		Objects.requireNonNull(header, "The JWT does not contain the 'protected' element.");
		Objects.requireNonNull(signature, "The JWT does not contain the 'signature' element.");
		Objects.requireNonNull(payload, "The JWT does not contain the 'payload' element.");
		try {
			signedBytes = JsonParser.parseObject(Base64Util.decodeBytes(Base64Util.toBase64(header)));
			// An empty payload, as in "h..s", yields an empty claims object instead of a parse
			// error.
			claims = StringUtil.isNullOrEmpty(payload) ? new JsonObject(null)
					: JsonParser.parseObject(Base64Util.decodeBytes(Base64Util.toBase64(payload)));
			this.signature = Base64Util.decodeBytes(Base64Util.toBase64(signature));
			// The signing input keeps the parts exactly as received, never re-encoded from parsed
			// JSON. The field header holds these bytes; signedBytes holds the parsed header JSON.
			this.header = (header + "." + payload).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Can't parse JSON or decode Base64 in jwt token");
			throw new ParseException("Can't parse JSON or decode Base64 in jwt token: " + e.getMessage(), 0);
		}

		// alg is mandatory; kid may stay null.
		algorithm = signedBytes.getString("alg");
		if (algorithm == null) {
			throw new ParseException("alg in header of idToken is missing", 0);
		}
		keyId = signedBytes.getString("kid");
	}

	/**
	 * @param algValuesSupportedByIdp The id_token_signing_alg_values_supported from the discovery endpoint.
	 * @param jwks                    The jwks from the discovery endpoint to verify the signature.
	 * @return True, iff verification of ID Token is successful.
	 */
	public boolean verifyWithJwks(List<String> algValuesSupportedByIdp, JsonArray jwks) {
		// The algorithm must be one the provider announces, before any key lookup or signature
		// check.
		if (!algValuesSupportedByIdp.contains(algorithm)) {
			Logger.logError("idToken uses alg:'" + algorithm
					+ "' but id_token_signing_alg_values_supported from the discovery endpoint doesn't include this "
					+ algValuesSupportedByIdp + ".");
			return false;
		}
		JsonObject jwk = null;
		// The first JWK whose kid equals the token's kid is used. An empty jwks leaves jwk null. A
		// token without kid makes keyId.equals throw, which the catch turns into false.
		for (int i = 0; i < jwks.size(); i++) {
			try {
				JsonObject e = jwks.getObject(i);
				String kid = e.getString("kid");
				if (keyId.equals(kid)) {
					jwk = e;
					break;
				}
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "error getting element " + i + " in the jwks");
				return false;
			}
		}
		if (jwk == null) {
			Logger.logError(
					"idToken uses kid:'" + keyId + "' but the jwks from the discovery endpoint doesn't include this: "
							+ jwks);
			return false;
		}
		// No HMAC secret is passed, so on this path only the RS algorithms can verify; HS tokens
		// fail in verifySignature.
		if (!verifySignature(jwk, null)) {
			return false;
		}
		// Claim checks run only after the signature is valid. iss, sub, aud and iat are required;
		// exp is optional.
		if (claims.getString("iss") == null) {
			Logger.logError("iss claim is missing.");
			return false;
		}
		if (claims.getString("sub") == null) {
			Logger.logError("sub claim is missing.");
			return false;
		}
		if (claims.getString("aud") == null) {
			Logger.logError("aud claim is missing.");
			return false;
		}
		String exp = claims.getString("exp");
		if (exp != null) {
			try {
				// exp is seconds since the epoch and Date wants milliseconds, e.g. 1700000000
				// becomes 1700000000000. A value that is not a decimal long fails the token.
				long time = Long.parseLong(exp);
				Date date = new Date(time * 1000);
				Date now = new Date();
				// A token expiring exactly now still passes, since before is strict.
				if (date.before(now)) {
					Logger.logError("The expiration time (" + date + ") is before the current time (" + now + ").");
					return false;
				}
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e, "Can't parse the exp claim: " + exp);
				return false;
			}
		}
		if (claims.getString("iat") == null) {
			Logger.logError("iat claim is missing.");
			return false;
		}
		return true;
	}

	/**
	 * Verifies the signature of this JWT with an RSA key from a JWK or an HMAC secret.
	 *
	 * @param publicKeyFromJwk The JWK holding the RSA public key, or null.
	 * @param secret           The HMAC secret, or null.
	 * @return True, iff the signature is valid.
	 */
	public boolean verifySignature(JsonObject publicKeyFromJwk, byte[] secret) {
		RsaPublicKey key = null;
		// Without a JWK the key stays null, which only the HS algorithms tolerate.
		if (null != publicKeyFromJwk) {
			String use = publicKeyFromJwk.getString("use");
			// An absent use member is accepted; only an explicit value other than "sig" is
			// rejected.
			if (use != null && !use.equals("sig")) {
				Logger.logError(
						"Public Key Use of the key '" + keyId + "' is not 'sig' as expected but '" + use + "'");
				return false;
			}
			String keyTypeCommon = publicKeyFromJwk.getString("kty");
			if (keyTypeCommon == null) {
				Logger.logError("kty of the key '" + keyId + "' is missing.");
				return false;
			}
			if (!keyTypeCommon.equals("RSA")) {
				Logger.logError("kty of the key '" + keyId + "' is not 'RSA' as expected but '" + keyTypeCommon
						+ "', which is currently not supported.");
				return false;
			}
			String modulus = publicKeyFromJwk.getString("n");
			String exponent = publicKeyFromJwk.getString("e");
			if (modulus == null || exponent == null) {
				Logger.logError("RSA modulus or exponent of the key '" + keyId + "' is missing: "
						+ publicKeyFromJwk);
				return false;
			}
			try {
				byte[] modulusBytes = Base64Util.decodeBytes(modulus);
				byte[] exponentBytes = Base64Util.decodeBytes(exponent);
				// padLeft adds one leading zero byte so BigInteger reads the modulus as positive.
				// A modulus whose first byte is 0x80 or higher would otherwise be negative.
				byte[] modulusPadded = ArrayUtils.padLeft(modulusBytes, modulusBytes.length + 1);
				if (modulusPadded == null || exponentBytes == null) {
					Logger.logError("modulus or exponent of the key '" + keyId + "' is null.");
					return false;
				}
				key = new RsaPublicKey(
						new BigInteger(modulusPadded),
						new BigInteger(exponentBytes));
			} catch (Exception e) {
				Logger.logStackTraceWithMessage(e,
						"Can't decode Base64 RSA modulus and exponent from key '" + keyId + "'");
				return false;
			}
		}

		HashAlgorithm hash;
		boolean isPublicKeyNeeded = true;
		// algorithm is never null here, since parseParts rejects a missing alg. The HS variants
		// share the hash classes of the RS variants and differ only in isPublicKeyNeeded.
		switch (algorithm) {
			case "RS256":
				hash = new HashUtils();
				break;
			case "RS384":
				hash = new Rs384Signer();
				break;
			case "RS512":
				hash = new Rs512Signer();
				break;
			case "HS256":
				hash = new HashUtils();
				isPublicKeyNeeded = false;
				break;
			case "HS384":
				hash = new Rs384Signer();
				isPublicKeyNeeded = false;
				break;
			case "HS512":
				hash = new Rs512Signer();
				isPublicKeyNeeded = false;
				break;
			default:
				Logger.logError("JWT signature algorithm '" + algorithm + "' found, which is currently not supported.");
				return false;
		}
		// The digest is used only by the RSA branch; the HMAC branch works on signedBytes
		// directly.
		byte[] signedBytes = getSignedBytes();
		hash.update(signedBytes);
		byte[] hashBytes = hash.digest();
		boolean verified;
		if (isPublicKeyNeeded) {
			if (key == null) {
				Logger.logError("Cannot validate the JWT RSA signature since the given public key is null.");
				return false;
			}
			verified = RsaSignatureVerifier.verify(signature, hashBytes, 0, hash.getAlgorithm(), key);
		} else {
			if (secret == null) {
				Logger.logError("Cannot validate the JWT HMCA signature since the given HMAC secret is null.");
				return false;
			}
			// The HMAC uses the hash chosen above, so HS384 and HS512 run HmacSha256 with the 384
			// and 512 hash objects.
			HmacSha256 hmacSha256 = new HmacSha256(hash);
			byte[] signatureFromBytes = hmacSha256.compute(signedBytes, secret);
			// MessageDigest.isEqual does not stop at the first differing byte. A null signature
			// counts as invalid.
			verified = signature != null && MessageDigest.isEqual(signatureFromBytes, signature);
		}
		if (!verified) {
			Logger.logError("The signature of the JWT is not valid.");
		}
		return verified;
	}

	/**
	 * @param claim The name of the claim to get the value of.
	 * @return The String value of the given claim, if the claim exists. Else null.
	 */
	public String getClaim(String claim) {
		if (claims == null) {
			Logger.logError("idToken needs to be verified before getting claims");
			return null;
		}
		return claims.getString(claim);
	}

	/**
	 * @param claim The name of the claim to get the value of.
	 * @return The values of the given claim as a list, an empty list if the claim does not exist, or null on error.
	 */
	public List<String> getClaimList(String claim) {
		if (claims == null) {
			Logger.logError("idToken needs to be verified before getting claims");
			return null;
		}
		try {
			JsonArray jsonArray = claims.getArray(claim);
			// An absent claim gives an empty list; a claim that cannot be read as an array gives
			// null.
			if (jsonArray == null) {
				return Collections.emptyList();
			}
			return jsonArray.toStringList();
		} catch (JsonException e) {
			Logger.logStackTraceWithMessage(e, "Can't parse the claim: " + claim);
			return null;
		}
	}

	/**
	 * Returns the claims as JSON.
	 *
	 * @return The JSON as String.
	 */
	public String getClaimsJson() {
		return claims.toString();
	}

	@NotNull
	public JsonObject getClaims() {
		return claims;

	}

	@NotNull
	public JsonObject getHeader() {
		return signedBytes;

	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[] getSignedBytes() {
		return header;
	}
}

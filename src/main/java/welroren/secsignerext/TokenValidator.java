package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

/**
 * Checks tokens this server issued itself (e.g. the password tokens the SecSign ID SDK sends back):
 * they must be signed RS256 with the server's token signing key ({@link RandomBytes#getSigningKey()})
 * under its key id, and must not have expired.
 */
public final class TokenValidator {

	private TokenValidator() {
	}

	/**
	 * Whether the token is signed with the server's token signing key and, when it names an expiry
	 * (exp), has not expired yet.
	 *
	 * @throws ParseException when the exp claim is no number of seconds.
	 */
	public static boolean validate(IdToken token) throws ParseException {
		final RandomBytes config = RandomBytes.getConfig();
		final String algorithm = token.getHeader().getString("alg");
		if (!"RS256".equals(algorithm)) {
			Logger.logError("The token is signed with '" + algorithm + "', not with RS256 as the tokens of this server.");
			return false;
		}
		final String keyId = token.getHeader().getString("kid");
		if (!config.getKeyId().equals(keyId)) {
			Logger.logError("The token is signed with the key '" + keyId + "', not with the token signing key '" + config.getKeyId()
					+ "' of this server.");
			return false;
		}
		final RsaPublicKey publicKey;
		try {
			publicKey = config.getSigningKey().getPublicKey();
		} catch (IllegalStateException e) {
			Logger.logError("Cannot check the token: " + e.getMessage());
			return false;
		}
		final HashUtils hash = new HashUtils();
		hash.update(token.getSignedBytes());
		if (!RsaSignatureVerifier.verify(token.getSignature(), hash.digest(), 0, hash.getAlgorithm(), publicKey)) {
			Logger.logError("The signature of the token is not valid.");
			return false;
		}
		final String exp = token.getClaim("exp");
		if (exp != null) {
			final long expSeconds;
			try {
				expSeconds = Long.parseLong(exp);
			} catch (NumberFormatException e) {
				throw new ParseException("The exp claim of the token is no number of seconds: " + exp, 0);
			}
			final Date expiry = new Date(expSeconds * 1000);
			final Date now = new Date();
			if (expiry.before(now)) {
				Logger.logError("The token expired at " + expiry + " (now " + now + ").");
				return false;
			}
		}
		return true;
	}
}

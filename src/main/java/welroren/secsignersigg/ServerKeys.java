package welroren.secsignersigg;

import java.util.Map;

import welroren.secsignerext.JwsUtils;
import welroren.secsignerext.RandomBytes;

/**
 * The server's token signing key as published to clients.
 */
public final class ServerKeys {

	private ServerKeys() {
	}

	/**
	 * The public part of the RS256 key the server signs its tokens with, as a JWK with use "sig" and
	 * the configured key ID, so a client can verify the tokens.
	 */
	public static Map<String, Object> getPublicJwk() {
		return JwsUtils.toJwk(RandomBytes.getConfig().getSigningKey().getPublicKey(), "sig",
				RandomBytes.getConfig().getKeyId(), false);
	}
}

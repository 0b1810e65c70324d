package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords of RFC 6238 with HMAC-SHA1, as authenticator apps make them.
 */
public final class TotpGenerator {

	private TotpGenerator() {
	}

	/**
	 * The code of the shared secret for a time step (seconds since the epoch / 30), left-padded
	 * with zeros to the number of digits.
	 */
	public static String generate(final byte[] secret, final long timestep, final int digits) {
		final byte[] counter = new byte[8];
		for (int i = 7, v = 0; i >= 0; i--, v += 8)
			counter[i] = (byte) (timestep >>> v);
		final byte[] hash;
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			hash = mac.doFinal(counter);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HMAC-SHA1 is not available: " + e.getMessage(), e);
		}
		final int offset = hash[hash.length - 1] & 0x0f;
		final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		final String code = Long.toString(binary % (long) Math.pow(10, digits));
		final StringBuilder sb = new StringBuilder(digits);
		for (int i = code.length(); i < digits; i++)
			sb.append('0');
		return sb.append(code).toString();
	}
}

package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over the digest of the given hash algorithm: HMAC-SHA256 for {@link HashUtils},
 * HMAC-SHA384 or HMAC-SHA512 for those digests.
 */
public class HmacSha256 {

	private final String macName;

	public HmacSha256(HashAlgorithm hash) {
		// JCA digest names such as "SHA-256" become the MAC names such as "HmacSHA256".
		this.macName = "Hmac" + hash.getName().replace("-", "");
	}

	/**
	 * Computes the HMAC of the data with the key.
	 */
	public byte[] compute(byte[] data, byte[] key) {
		try {
			Mac mac = Mac.getInstance(macName);
			mac.init(new SecretKeySpec(key, macName));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot compute " + macName + ": " + e.getMessage(), e);
		}
	}
}

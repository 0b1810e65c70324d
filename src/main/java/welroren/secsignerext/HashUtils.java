package welroren.secsignerext;

/**
 * The default digest, SHA-256.
 */
public class HashUtils extends HashAlgorithm {

	public HashUtils() {
		super("SHA-256", OidRegistry.SHA256, OidRegistry.ECDSA_SHA256);
	}

	/** Returns the SHA-256 hash of the data. */
	public static byte[] hash(byte[] data) {
		HashUtils h = new HashUtils();
		h.update(data);
		return h.digest();
	}

	/** Returns the bytes as lower case hex digits. */
	public static String toHex(byte[] data) {
		return java.util.HexFormat.of().formatHex(data);
	}
}

package welroren.secsignerext;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Finds the digests the signing code offers by name.
 */
public final class HashAlgorithmRegistry {

	private HashAlgorithmRegistry() {
	}

	/**
	 * Returns a new digest for the name. The name may be written with or without the dash and in
	 * any case, e.g. "SHA-256", "sha256" or "SHA3-512".
	 * @throws NoSuchAlgorithmException if no such digest is offered.
	 */
	public static HashAlgorithm lookupHashAlgorithm(String name) throws NoSuchAlgorithmException {
		String key = name == null ? "" : name.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
		switch (key) {
			case "SHA1": return new HashAlgorithm("SHA-1", OidRegistry.SHA1, OidRegistry.ECDSA_SHA1);
			case "SHA224": return new HashAlgorithm("SHA-224", OidRegistry.SHA224, OidRegistry.ECDSA_SHA224);
			case "SHA256": return new HashUtils();
			case "SHA384": return new Rs384Signer();
			case "SHA512": return new Rs512Signer();
			case "SHA3256": return new HashAlgorithm("SHA3-256", OidRegistry.SHA3_256, OidRegistry.ECDSA_SHA3_256);
			case "SHA3384": return new HashAlgorithm("SHA3-384", OidRegistry.SHA3_384, OidRegistry.ECDSA_SHA3_384);
			case "SHA3512": return new HashAlgorithm("SHA3-512", OidRegistry.SHA3_512, OidRegistry.ECDSA_SHA3_512);
			default: throw new NoSuchAlgorithmException("Unknown hash algorithm: " + name);
		}
	}
}

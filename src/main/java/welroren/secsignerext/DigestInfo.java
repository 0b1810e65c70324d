package welroren.secsignerext;

/**
 * A hash together with the identifier of its algorithm, as PKCS#1 signatures carry it.
 */
public class DigestInfo {

	private final OidRegistry algorithm;
	private final byte[] digest;

	public DigestInfo(OidRegistry algorithm, byte[] digest) {
		this.algorithm = algorithm;
		this.digest = digest;
	}

	public OidRegistry getAlgorithm() {
		return algorithm;
	}

	public byte[] getDigest() {
		return digest;
	}
}

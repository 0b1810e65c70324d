package welroren.secsignerext;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The TLS settings of a listening port: the TLS versions it accepts, as the minor numbers of their
 * record version 3.x (1 = TLS 1.0 ... 4 = TLS 1.3), and the random source of its handshakes.
 */
public class TlsConfig {

	private final int minVersionMinor;

	private final int maxVersionMinor;

	private final Random random;

	/**
	 * @param minVersionMinor the lowest TLS version accepted, e.g. 3 for TLS 1.2.
	 * @param maxVersionMinor the highest TLS version accepted, e.g. 4 for TLS 1.3.
	 * @param random the random source of the handshakes, e.g. RequestContext.getSecureRandom().
	 */
	public TlsConfig(int minVersionMinor, int maxVersionMinor, Random random) {
		this.minVersionMinor = minVersionMinor;
		this.maxVersionMinor = maxVersionMinor;
		this.random = random;
	}

	/**
	 * The JSSE names of the accepted TLS versions, e.g. "TLSv1.2", "TLSv1.3".
	 */
	public String[] getProtocols() {
		List<String> protocols = new ArrayList<>();
		for (int minor = Math.max(1, this.minVersionMinor); minor <= Math.min(4, this.maxVersionMinor); minor++) {
			protocols.add(1 == minor ? "TLSv1" : "TLSv1." + (minor - 1));
		}
		return protocols.toArray(new String[0]);
	}

	/**
	 * The random source of the handshakes.
	 */
	public SecureRandom getRandom() {
		return AppConfig.toSecureRandom(this.random);
	}
}

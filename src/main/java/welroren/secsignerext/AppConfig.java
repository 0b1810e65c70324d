package welroren.secsignerext;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The server's source of random numbers. By default it draws from a SecureRandom; it may wrap
 * another source, and subclasses may back it by a hardware generator.
 */
public class AppConfig extends Random {

	private static final long serialVersionUID = 1L;

	private final Random source;

	/** Draws from a new SecureRandom. */
	public AppConfig() {
		this(new SecureRandom());
	}

	/** Draws from the given source. */
	public AppConfig(Random source) {
		this.source = source;
	}

	@Override
	protected int next(int bits) {
		return source.nextInt() >>> (32 - bits);
	}

	@Override
	public void nextBytes(byte[] bytes) {
		source.nextBytes(bytes);
	}

	/**
	 * Returns a SecureRandom seeded from the given source in addition to its own seeding, for
	 * APIs that take a SecureRandom.
	 */
	public static SecureRandom toSecureRandom(Random random) {
		if (random instanceof SecureRandom) return (SecureRandom) random;
		SecureRandom secure = new SecureRandom();
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		secure.setSeed(seed);
		return secure;
	}
}

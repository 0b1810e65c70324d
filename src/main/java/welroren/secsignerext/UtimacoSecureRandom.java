package welroren.secsignerext;

/** A secure random byte source using the Utimaco HSM random generator. */
public final class UtimacoSecureRandom extends AppConfig {

	/* (non-Javadoc)
	 * @see java.util.Random#next(int)
	 */
	@Override
	protected int next(int bits) {
		// Each call costs one HSM request for 4 bytes, and only the high-order bits that bits
		// asks for are returned.
		byte[] b;
		try {
			b = UtimacoSigner.getInstance().generateRandomBytes(4);
		} catch (CertificateException2 ce) {
			// Overrides of Random methods cannot throw checked exceptions, so HSM failures become
			// unchecked.
			throw new RuntimeException("Utimaco HSM random number generation failed for next().", ce); 
		}
		return ArrayUtils.readInt(b, 0) >>> (32 - bits);
	} // protected int next(int bits)

	/* (non-Javadoc)
	 * @see java.util.Random#nextBytes(byte[])
	 */
	@Override
	public void nextBytes(byte[] result) {
		byte[] b;
		try {
			b = UtimacoSigner.getInstance().generateRandomBytes(result.length);
		} catch (CertificateException2 ce) {
			throw new RuntimeException("Utimaco HSM random number generation failed.", ce); 
		}
		// This throws if the HSM returns fewer bytes than requested.
		System.arraycopy(b, 0, result, 0, result.length);
	} // public void nextBytes(byte[] result)
	
} // class UtimacoSecureRandom

package welroren.secsignerext;

/**
 * Options of a {@link FlateEncoder}: the CCITT coding level of the bilevel image data and the
 * flate and predictor flags of the image stream.
 */
public class FlateOptions {

	/** Group 3 two-dimensional coding (K &gt; 0), as the types of {@link CcittDecoder}. */
	public static final int GROUP3_2D = 2;
	/** Group 3 one-dimensional coding (K = 0). */
	public static final int GROUP3_1D = 3;
	/** Group 4 coding (K &lt; 0). */
	public static final int GROUP4 = 4;

	private boolean predictorEnabled;
	private boolean flate;
	private int level = GROUP4;

	public boolean isPredictorEnabled() {
		return predictorEnabled;
	}

	public void setPredictorEnabled(boolean predictorEnabled) {
		this.predictorEnabled = predictorEnabled;
	}

	public boolean isFlate() {
		return flate;
	}

	public void setFlate(boolean flate) {
		this.flate = flate;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * @param level the coding level: 2 (Group 3 2-D), 3 (Group 3 1-D) or 4 (Group 4)
	 * @throws IllegalArgumentException for any other level; the current level is kept
	 */
	public void setLevel(int level) {
		if (level < GROUP3_2D || level > GROUP4) {
			throw new IllegalArgumentException("Unsupported CCITT coding level " + level + ", expected 2, 3 or 4.");
		}
		this.level = level;
	}
}

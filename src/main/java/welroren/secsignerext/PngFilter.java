package welroren.secsignerext;

/**
 * Reverses the PNG row filters on one row in place; byte additions wrap modulo 256, as PNG
 * arithmetic requires.
 */
enum PngFilter {
	NONE {
		@Override
		final void applyFilter(byte [] prevRow, byte [] row, int bpp) {
			// nothing changes
		}
	},

	SUB {
		@Override
		final void applyFilter(byte [] prevRow, byte [] row, int bpp) {
			// Starts at bpp because the first pixel has no left neighbour, which counts as zero.
			// It runs left to right, so row[i - bpp] is already reconstructed.
			for (int i = bpp; i < row.length; i++) {
				row[i] += row[i - bpp];
			}
		}
	},

	UP {
		@Override
		final void applyFilter(byte [] prevRow, byte [] row, int bpp) {
			// Bounded by prevRow, so prevRow must not be longer than row.
			for (int i = 0; i < prevRow.length; i++) {
				row[i] += prevRow[i];
			}
		}
	},

	AVERAGE {
		@Override
		final void applyFilter(byte [] prevRow, byte [] row, int bpp) {
			for (int i = 0; i < bpp; i++) {
				row[i] += (byte)(Byte.toUnsignedInt ( prevRow[i] ) / 2);
			}
			// Summing in int keeps the average exact: upper 200 and left 100 give 150. A byte sum
			// would wrap.
			for (int i = bpp; i < row.length; i++) {
				int a = Byte.toUnsignedInt ( prevRow[i] );
				int b = Byte.toUnsignedInt ( row[i - bpp] );
				row[i] += (byte)((a + b) / 2);
			}
		}
	},

	PAETH {
		@Override
		final void applyFilter(byte [] prevRow, byte [] row, int bpp) {
			for (int i = 0; i < bpp; ++i) {
				int prevRaw = 0;
				int a = 0;
				// Steps by bpp, so each neighbour is the same channel of the adjacent pixel. Here
				// a is the reconstructed left byte, raw the upper byte and prevRaw the upper left
				// byte.
				for (int j = i; j < row.length; j += bpp) {
					int raw = Byte.toUnsignedInt ( prevRow[j] );
					int p = a - prevRaw;
					int pr = raw - prevRaw;
					int paeth = Math.abs ( p + pr );
					// pa is |left - upperLeft| and pb is |upper - upperLeft|.
					int pa = Math.abs ( p );
					int pb = Math.abs ( pr );
					// The left byte stays the predictor unless the upper or upper left byte is closer.
					if (pb > pa || pb > paeth) {
						if (pa <= paeth) {
							a = raw;
						} else {
							a = prevRaw;
						}
					}
					row[j] += (byte)a;
					// The reconstructed byte becomes the left byte for the next step.
					a = Byte.toUnsignedInt ( row[j] );
					prevRaw = raw;
				}
			}
		}
	};

	/**
	 * @param  prev Previous row of bytes
	 * @param  row  Current row of bytes
	 * @param  bpp  Bytes per pixel
	 */
	abstract void applyFilter(byte [] prev, byte [] row, int bpp);

	/**
	 * Return the filter that corresponds to the given key value.
	 *
	 * @param  key Filter key value
	 *
	 * @return     Corresponding filter
	 */
	static PngFilter fromKey(byte key) {
		// Keys follow the PDF Predictor values: 1 means no prediction, and 10 to 14 select the PNG
		// filter named by the case.
		switch (key) {
			case 1:
			case 10:
				return NONE;
			case 11:
				return SUB;
			case 12:
				return UP;
			case 13:
				return AVERAGE;
			case 14:
				return PAETH;
			default:
				throw new IllegalArgumentException ( "Unknown key for predictor found " + key );
		}
	}
}

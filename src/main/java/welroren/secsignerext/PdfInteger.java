/*
 * Immutable PDF integer value stored as a long, with a static factory that hands out shared
 * instances for small values and a helper that reads decimal digits straight from a byte buffer.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PdfInteger extends AbstractPdfNumber {
    // Shared instances for values from -257 to 256
    private static final PdfInteger[] CACHE = new PdfInteger[514];
    private final long value;
    private static final int[] POWERS_OF_TEN;

    static {
        for(int i = 0; i < CACHE.length; ++i) {
            CACHE[i] = new PdfInteger((long)(i - 257));
        }

        POWERS_OF_TEN = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    }

    /**
     * The index is the value plus 257, so -257 maps to slot 0 and 256 to slot 513. Cached
     * instances are shared by every caller, while copy always creates a new instance.
     */
    public static PdfInteger valueOf(long value) {
        return value >= -257L && value <= 256L ? CACHE[(int)value + 257] : new PdfInteger(value);
    }

    private PdfInteger(long value) {
        this.value = value;
    }

    /**
     * Keeps only the low 32 bits for values outside the int range.
     */
    @Override
    public int intValue() {
        return (int)this.value;
    }

    @Override
    public double doubleValue() {
        return (double)this.value;
    }

    @Override
    public String toString() {
        return Long.toString(this.value);
    }

    /**
     * Compares values only, so cached and newly created instances with the same value are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PdfInteger)) {
            return false;
        } else {
            PdfInteger other = (PdfInteger)obj;
            return this.value == other.value;
        }
    }

    @Override
    public void writeTo(OutputStream stream, PdfCipher cipher) throws IOException {
        stream.write(this.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PdfInteger copy() {
        PdfInteger result = new PdfInteger(this.value);
        result.setReference(this.objectNumber, this.generation);
        return result;
    }

    // Parses length ASCII decimal digits beginning at start
    public static int parseDigits(byte[] data, int start, int length) {
        // start is moved back one so the loop walks from the last digit to the first, multiplying
        // by rising powers of ten: "305" at start 0 with length 3 gives 5 + 0*10 + 3*100 = 305.
        // Bytes are not checked to be digits, and a length above 10 runs past the powers table.
        int result = 0;
        int pos = 0;
        --start;

        for(int i = start + length; i > start; --i) {
            result += (data[i] - 48) * POWERS_OF_TEN[pos];
            ++pos;
        }

        return result;
    }
}

package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams up to a length.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /** Copies at most maxBytes bytes (all when maxBytes is negative); returns the number copied. */
    public static long copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
        if (maxBytes < 0) {
            return in.transferTo(out);
        }
        byte[] buffer = new byte[8192];
        long total = 0;
        while (total < maxBytes) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - total));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}

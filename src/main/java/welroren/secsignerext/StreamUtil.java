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
        return StreamCopier.copy(in, out, maxBytes, false, null);
    }
}

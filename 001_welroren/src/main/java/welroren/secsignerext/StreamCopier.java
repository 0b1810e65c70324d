package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class StreamCopier {

    private StreamCopier() {
    }

    /** Copies all bytes of in to out; returns their number. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}

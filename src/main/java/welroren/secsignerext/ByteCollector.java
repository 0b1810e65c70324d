package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growing byte buffer for a request body whose size is known or estimated in advance.
 */
public class ByteCollector extends ByteArrayOutputStream {

    public ByteCollector(int expectedSize) {
        super(Math.max(expectedSize, 32));
    }

    /** The collected bytes: the buffer itself when it is exactly full, else a copy of its used part. */
    public synchronized byte[] getBuffer() {
        return count == buf.length ? buf : Arrays.copyOf(buf, count);
    }
}

package welroren.secsignerext;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte array attribute of a business object that the database keeps as Base64 text.
 */
public class ByteArrayValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    public ByteArrayValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayValue && Arrays.equals(bytes, ((ByteArrayValue) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

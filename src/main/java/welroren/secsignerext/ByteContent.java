package welroren.secsignerext;

/**
 * Binary data a remote signature provider returned, e.g. an OCSP response.
 */
public class ByteContent {

    private final byte[] bytes;

    public ByteContent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}

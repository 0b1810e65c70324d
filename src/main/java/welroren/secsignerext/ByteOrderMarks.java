package welroren.secsignerext;

/**
 * The byte order marks that start Unicode text.
 */
public final class ByteOrderMarks {

    public static final byte[] UTF_8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    public static final byte[] UTF_16BE_BOM = { (byte) 0xFE, (byte) 0xFF };

    private ByteOrderMarks() {
    }
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

/**
 * Flate encoder for compression via java.util.zip.
 * 
 */
public final class FlateEncoder {

    /**
     * Flate Compression for byte stream.
     * @param data uncompressed data
     * @return compressed data
     * @throws ParseException if writing the compressed data fails
     */
    public static byte[] compress(byte[] data) throws ParseException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Compress the bytes
        DeflaterOutputStream dos = new DeflaterOutputStream(result);
        try {
            dos.write(data);
            dos.flush();
            dos.close();
        } catch (IOException e) {
            throw new ParseException("Compress error: " + e, 0);
        }
        return result.toByteArray();
    }
}

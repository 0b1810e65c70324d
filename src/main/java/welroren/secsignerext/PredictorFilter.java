/*
 * Decodes LZW-compressed stream data and, when a predictor above 1 and a positive width are set,
 * undoes the PNG or TIFF prediction by handing the LZW output to PredictorDecoder. The stream
 * overload decodes code by code against a string table of up to 4096 entries. The array overload
 * collects that output, applies the predictor and copies as much as fits into the caller's buffer.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * LZWDecode with the PDF default EarlyChange 1, followed by the PNG or TIFF predictor of the
 * stream when one is given.
 */
public class PredictorFilter {

    private final int width;
    private final int height;
    private final int predictor;
    private final int bitsPerComponent;

    public PredictorFilter(int width, int height, int predictor, int bitsPerComponent) {
        this.width = width;
        this.height = height;
        this.predictor = predictor;
        this.bitsPerComponent = bitsPerComponent;
    }

    /** Decodes LZW data into out. */
    public void decode(byte[] data, OutputStream out) throws IOException {
        // Byte strings indexed by code; 4096 entries match the 12-bit code limit.
        byte[][] table = new byte[4096][];
        // Codes 0 to 255 are single bytes, 256 clears and 257 ends the data, so new entries start
        // at 258.
        int size = resetTable(table);
        int codeLength = 9;
        int bitBuffer = 0;
        int bitCount = 0;
        byte[] previous = null;
        for (byte b : data) {
            // Bits are read most significant first; at most 19 bits are pending here, so high bits
            // lost to the int shift are never read.
            bitBuffer = (bitBuffer << 8) | (b & 0xff);
            bitCount += 8;
            while (bitCount >= codeLength) {
                // Takes the oldest unread codeLength bits, e.g. 9-bit codes with 16 bits buffered
                // shift right by 7 and mask with 0x1FF.
                int code = (bitBuffer >> (bitCount - codeLength)) & ((1 << codeLength) - 1);
                bitCount -= codeLength;
                if (code == 256) {
                    size = resetTable(table);
                    codeLength = 9;
                    previous = null;
                    continue;
                }
                if (code == 257) {
                    return;
                }
                byte[] entry;
                if (code < size && table[code] != null) {
                    entry = table[code];
                } else if (previous != null) {
                    entry = concat(previous, previous[0]);
                } else {
                    // An unknown code with no previous string ends decoding quietly.
                    return;
                }
                out.write(entry);
                // Every code after the first adds previous plus the first byte of the current
                // string, until the table holds 4096 entries.
                if (previous != null && size < 4096) {
                    table[size++] = concat(previous, entry[0]);
                }
                previous = entry;
                // EarlyChange 1 widens codes one entry early, e.g. at size 511 codes become 10
                // bits.
                if (size >= (1 << codeLength) - 1 && codeLength < 12) {
                    codeLength++;
                }
            }
        }
    }

    /** Decodes LZW data and applies the predictor; the result is copied into output as far as it fits. */
    public void decode(byte[] data, byte[] output) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decode(data, bos);
            byte[] decoded = bos.toByteArray();
            if (predictor > 1 && width > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("Columns", String.valueOf(width));
                params.put("BitsPerComponent", String.valueOf(bitsPerComponent));
                decoded = new PredictorDecoder(decoded, predictor, params).decode();
            }
            // Extra decoded bytes are dropped; a short result leaves the rest of output as it was.
            System.arraycopy(decoded, 0, output, 0, Math.min(decoded.length, output.length));
        } catch (IOException | PdfParseException e) {
            Logger.logWarning("LZW data could not be decoded: " + e.getMessage());
        }
    }

    private static int resetTable(byte[][] table) {
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[] {(byte) i};
        }
        return 258;
    }

    private static byte[] concat(byte[] head, byte tail) {
        byte[] result = new byte[head.length + 1];
        System.arraycopy(head, 0, result, 0, head.length);
        result[head.length] = tail;
        return result;
    }
}

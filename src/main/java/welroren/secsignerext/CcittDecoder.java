package welroren.secsignerext;

import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * CCITTFaxDecode: wraps the fax data in a one-strip TIFF and lets the JDK TIFF reader decode it.
 * type 4 is Group 4 (K &lt; 0), 3 is Group 3 one-dimensional (K = 0), 2 is Group 3
 * two-dimensional (K &gt; 0). The output has one bit per pixel, rows padded to whole bytes, 1 for
 * black (StreamFilters turns it round for the PDF default BlackIs1 false).
 */
public class CcittDecoder {

    private final int width;
    private final int height;
    private final int type;

    public CcittDecoder(int width, int height, int bitsPerSample, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public void decode(byte[] data, byte[] output) throws IOException {
        byte[] tiff = wrap(data);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext()) {
            throw new IOException("No TIFF reader available for CCITT data");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            reader.setInput(in);
            Raster raster = reader.read(0).getRaster();
            byte[] bits = ((DataBufferByte) raster.getDataBuffer()).getData();
            for (int i = 0; i < Math.min(bits.length, output.length); i++) {
                output[i] = (byte) ~bits[i];
            }
        } finally {
            reader.dispose();
        }
    }

    private byte[] wrap(byte[] data) {
        short[][] tags = {
            {256, 4}, {257, 4}, {258, 3}, {259, 3}, {262, 3}, {273, 4}, {277, 3}, {278, 4}, {279, 4}, {292, 4}};
        long[] values = {width, height, 1, type == 4 ? 4 : 3, 0, 0, 1, height, data.length, type == 2 ? 1 : 0};
        int ifdSize = 2 + tags.length * 12 + 4;
        int dataOffset = 8 + ifdSize;
        values[5] = dataOffset;
        ByteBuffer buf = ByteBuffer.allocate(dataOffset + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        buf.putShort((short) tags.length);
        for (int i = 0; i < tags.length; i++) {
            buf.putShort(tags[i][0]).putShort(tags[i][1]).putInt(1);
            if (tags[i][1] == 3) {
                buf.putShort((short) values[i]).putShort((short) 0);
            } else {
                buf.putInt((int) values[i]);
            }
        }
        buf.putInt(0);
        buf.put(data);
        return buf.array();
    }
}

package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Flate encoder for compression via java.util.zip.
 * 
 */
public final class FlateEncoder {

    private final FlateOptions options;

    /**
     * An encoder of bilevel image data with the CCITT coding level of the options.
     */
    public FlateEncoder(FlateOptions options) {
        this.options = options;
    }

    /**
     * Encodes the image as bilevel CCITT fax data (CCITTFaxDecode with Columns = width and Rows =
     * height, BlackIs1 false, no byte alignment). A pixel is black when it is at least half opaque
     * and darker than middle grey; transparent pixels are white. The JDK TIFF writer does the
     * coding into a single strip, whose bytes are the result, as the JDK TIFF reader does the
     * decoding in {@link CcittDecoder}.
     *
     * @return one buffer, the coded image data
     */
    public byte[][] encode(RenderedImage image) throws IOException {
        BufferedImage bilevel = toBilevel(image);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext()) {
            throw new IOException("No TIFF writer available for CCITT data");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(options.getLevel() == FlateOptions.GROUP4 ? "CCITT T.6" : "CCITT T.4");
            // One strip for the whole image, so the coded rows form one stream.
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bilevel), param);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
            directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP),
                    TIFFTag.TIFF_LONG, 1, new long[] {bilevel.getHeight()}));
            if (options.getLevel() != FlateOptions.GROUP4) {
                // T4Options bit 0: two-dimensional coding
                directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS),
                        TIFFTag.TIFF_LONG, 1, new long[] {options.getLevel() == FlateOptions.GROUP3_2D ? 1 : 0}));
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(bilevel, null, directory.getAsMetadata()), param);
        } finally {
            writer.dispose();
        }
        return new byte[][] {readStrip(tiff.toByteArray())};
    }

    /**
     * The bytes of the single strip of a TIFF file.
     */
    private static byte[] readStrip(byte[] tiff) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            reader.setInput(in);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            int offset = directory.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS).getAsInt(0);
            int length = directory.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS).getAsInt(0);
            byte[] strip = new byte[length];
            System.arraycopy(tiff, offset, strip, 0, length);
            return strip;
        } finally {
            reader.dispose();
        }
    }

    private static BufferedImage toBilevel(RenderedImage image) {
        BufferedImage bilevel = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Raster raster = image.getData();
        ColorModel colorModel = image.getColorModel();
        Object pixel = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                pixel = raster.getDataElements(raster.getMinX() + x, raster.getMinY() + y, pixel);
                int argb = colorModel.getRGB(pixel);
                int alpha = argb >>> 24;
                int luminance = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
                bilevel.setRGB(x, y, alpha >= 128 && luminance < 128 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bilevel;
    }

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

/*
 * Opens image bytes with the first javax.imageio reader that accepts them and returns that reader,
 * bound to its input stream, wrapped in a JAIImage. When no stream can be created or no reader
 * matches, the stream is closed and an IOException is thrown.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Opens image documents (TIFF, PNG, JPEG, ...) with the readers of javax.imageio.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static JAIImage load(byte[] data) throws IOException {
        final ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        final Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
        if (readers == null || !readers.hasNext()) {
            if (in != null) {
                in.close();
            }
            throw new IOException("No reader for this image format.");
        }
        // Only the first matching reader is used, and the stream stays open here because it is now
        // the reader's input.
        final ImageReader reader = readers.next();
        reader.setInput(in);
        return new JAIImage(reader);
    }
}

/*
 * Joins the stored global segments and one stream's page data into a single byte array. The bytes
 * go to the first registered JBIG2 ImageIO reader, and every image read becomes a page of the
 * Jbig2Document returned by getDocument. setGlobalData must come before decode for the globals to
 * apply, and they stay set for later decodes on the same instance.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * JBIG2Decode through an ImageIO reader for the JBIG2 format registered on the class path. The
 * global segments (JBIG2Globals) are put before the page data, as in the embedded organisation.
 */
public class Jbig2Decoder {

    /**
     * An empty array, never null, so decode can copy it without a check; setGlobalData maps null
     * back to empty.
     */
    private byte[] globalData = new byte[0];
    private Jbig2Document document;

    public void setGlobalData(byte[] globalData) {
        this.globalData = globalData == null ? new byte[0] : globalData;
    }

    public void decode(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jbig2");
        if (!readers.hasNext()) {
            throw new IOException("No JBIG2 image reader is registered");
        }
        byte[] all = new byte[globalData.length + data.length];
        System.arraycopy(globalData, 0, all, 0, globalData.length);
        System.arraycopy(data, 0, all, globalData.length, data.length);
        ImageReader reader = readers.next();
        List<Jbig2Page> pages = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(all))) {
            reader.setInput(in);
            // With allowSearch true, the reader may have to scan the whole stream to count the
            // pages.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                pages.add(new Jbig2Page(reader.read(i)));
            }
        } finally {
            // The reader is disposed even when reading fails. document is then left as it was: the
            // previous decode's result, or null.
            reader.dispose();
        }
        document = new Jbig2Document(pages);
    }

    public Jbig2Document getDocument() {
        return document;
    }
}

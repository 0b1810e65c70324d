package welroren.secsignerext;

import java.io.OutputStream;
import java.util.function.BiConsumer;

/**
 * Content written straight into the response stream when it is sent: a zip archive built on the
 * fly, whose length is not known beforehand.
 */
public class StreamedFile extends HttpContent {

    private final BiConsumer<OutputStream, Boolean> writer;

    /**
     * @param writer writes the content to the stream; its second argument says whether it is to
     *               close the stream when done
     */
    public StreamedFile(BiConsumer<OutputStream, Boolean> writer, String fileName) {
        super(null, null, null, fileName, "application/zip", null);
        this.writer = writer;
    }

    /** Writes the content to the stream. */
    public void accept(OutputStream os, boolean closeStream) {
        writer.accept(os, closeStream);
    }

    @Override
    public boolean isZipped() {
        return true;
    }
}

/*
 * Wraps an open input stream and a caller-given length as HTTP content, handing the stream out
 * unread through two getters and closing it when the content is released.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content that is read from a stream when it is sent, for files too large to hold in memory; it
 * has no bytes in memory.
 */
public class DownloadableFile extends HttpContent {

    private final InputStream stream;
    private final long length;

    public DownloadableFile(InputStream stream, long length, String mimeType) {
        this(stream, length, null, null, null, mimeType, null);
    }

    public DownloadableFile(InputStream stream, long length, String charset, String fileName) {
        this(stream, length, null, charset, fileName, null, null);
    }

    public DownloadableFile(InputStream stream, long length, Long lastModified, String charset, String fileName,
                            String mimeType, X509Cert[] certificates) {
        // No bytes go to the superclass, so getLength must report the length passed in here rather
        // than any content size.
        super(null, lastModified, charset, fileName, mimeType, certificates);
        this.stream = stream;
        this.length = length;
    }

    public InputStream getInputStream() {
        return stream;
    }

    public InputStream getStream() {
        return stream;
    }

    @Override
    public long getLength() {
        return length;
    }

    /**
     * A failing close is only logged, so release never throws.
     */
    @Override
    public void release() {
        try {
            stream.close();
        } catch (IOException e) {
            Logger.logWarning("Could not close the stream of the downloadable file " + getFileName() + ": " + e.getMessage());
        }
    }
}

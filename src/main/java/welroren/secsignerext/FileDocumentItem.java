package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * An uploaded file whose content was streamed into a temporary file instead of memory. The bytes
 * are read from the file when asked for.
 */
public class FileDocumentItem extends HttpContent {

    private final File tempFile;
    private final long length;
    private final boolean renameAllowed;

    /**
     * @param tempFile      the file holding the (possibly encrypted) content
     * @param length        the length of the content as uploaded
     * @param renameAllowed whether the store may move the file instead of copying it
     * @param paramName     the name of the request parameter
     * @param fileName      the name of the uploaded file
     * @param hash          the hash of the content as uploaded (the part keeps it)
     * @param hashAlgorithm the algorithm of the hash
     */
    public FileDocumentItem(File tempFile, long length, boolean renameAllowed, String paramName, String fileName,
                            byte[] hash, HashAlgorithm hashAlgorithm) {
        super(null, Long.valueOf(tempFile.lastModified()), null, fileName, null, null);
        this.tempFile = tempFile;
        this.length = length;
        this.renameAllowed = renameAllowed;
    }

    public File getTempFile() {
        return tempFile;
    }

    public File getFile() {
        return tempFile;
    }

    public boolean isRenameAllowed() {
        return renameAllowed;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public byte[] getBytes() {
        try {
            return Files.readAllBytes(tempFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the uploaded file " + tempFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
}

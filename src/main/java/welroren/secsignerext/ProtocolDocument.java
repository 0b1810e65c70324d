package welroren.secsignerext;

/**
 * A built workflow protocol: the PDF and the file name it is stored or downloaded under.
 */
public class ProtocolDocument {

    private final String fileName;
    private final byte[] content;

    public ProtocolDocument(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}

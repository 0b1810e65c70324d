package welroren.secsignerext;

/**
 * Content sent or received over HTTP: the bytes of a file, a page or an upload, with its file
 * name, charset, MIME type, last-modified time and, for downloads, the server's certificates.
 * Subclasses hold content that lives in a stream or a file instead of memory.
 */
public class HttpContent {

    private byte[] data;
    private final Long lastModified;
    private final String charset;
    private final String fileName;
    private String mimeType;
    private final X509Cert[] certificates;

    public HttpContent(byte[] data, String fileName) {
        this(data, null, null, fileName, null, null);
    }

    public HttpContent(byte[] data, String charset, String fileName) {
        this(data, null, charset, fileName, null, null);
    }

    public HttpContent(byte[] data, Long lastModified, String charset, String fileName, String mimeType,
                       X509Cert[] certificates) {
        this.data = data;
        this.lastModified = lastModified;
        this.charset = charset;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.certificates = certificates;
    }

    public byte[] getBytes() {
        return data;
    }

    public byte[] getData() {
        return getBytes();
    }

    public byte[] getContent() {
        return getBytes();
    }

    /** The bytes of a received HTTP body; the same as {@link #getBytes()}. */
    public byte[] getBody() {
        return getBytes();
    }

    /** The length of the content in bytes. */
    public long getLength() {
        return data == null ? 0 : data.length;
    }

    public long getSize() {
        return getLength();
    }

    public Long getLastModified() {
        return lastModified;
    }

    public String getCharset() {
        return charset;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return getFileName();
    }

    /** The MIME type set, else the one of the file name, else null. */
    public String getMimeType() {
        if (mimeType == null && fileName != null) {
            return MimeUtil.getMimeType(fileName);
        }
        return mimeType;
    }

    public String getContentType() {
        return getMimeType();
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContentType(String contentType) {
        setMimeType(contentType);
    }

    /** The signature file type the file name's extension names (e.g. ".xml" XML), else AUTO. */
    public SignatureFileType getFileType() {
        String suffix = FileNameUtils.getExtension(fileName, true).toLowerCase(java.util.Locale.ROOT);
        for (SignatureFileType type : SignatureFileType.values()) {
            if (suffix.equals(type.getFileSuffix())) {
                return type;
            }
        }
        return SignatureFileType.AUTO;
    }

    public X509Cert[] getCertificates() {
        return certificates;
    }

    /** Whether the content is sent packed into a ZIP file named like the content; never for content in memory. */
    public boolean isZipped() {
        return false;
    }

    /** Frees the content once it has been sent. */
    public void release() {
        data = null;
    }
}

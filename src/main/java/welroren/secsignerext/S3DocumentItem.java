package welroren.secsignerext;

/**
 * An uploaded file whose encrypted content was streamed into a temporary Amazon S3 object.
 */
public class S3DocumentItem extends HttpContent {

    private final String objectKey;
    private final long length;

    /**
     * @param objectKey     the key of the temporary object holding the encrypted content
     * @param length        the length of the content as uploaded
     * @param renameAllowed whether the store may move the object (always, for uploads)
     * @param paramName     the name of the request parameter
     * @param fileName      the name of the uploaded file
     * @param hash          the hash of the content as uploaded (the part keeps it)
     * @param hashAlgorithm the algorithm of the hash
     */
    public S3DocumentItem(String objectKey, long length, boolean renameAllowed, String paramName, String fileName,
                          byte[] hash, HashAlgorithm hashAlgorithm) {
        super(null, fileName);
        this.objectKey = objectKey;
        this.length = length;
    }

    public String getObjectKey() {
        return objectKey;
    }

    @Override
    public long getLength() {
        return length;
    }
}

package welroren.secsignerext;

/**
 * A stored document with its signature: the part of a workflow document or template document that
 * document information, verification and archiving read.
 */
public interface BaseDocument {

    /** A sign document seen as a base document. */
    static BaseDocument of(SignDocument document) {
        return document;
    }

    static BaseDocument create(SignDocument document) {
        return of(document);
    }

    Long getId();

    /** The id of the document record; the business object's id unless overridden. */
    default Long getIdValue() {
        return getId();
    }

    default Long getDocumentId() {
        return getIdValue();
    }

    String getDocumentName();

    byte[] getDocumentBytes();

    /** The bytes to hand on: the document's own bytes unless overridden. */
    default byte[] getDataBytes() {
        return getDocumentBytes();
    }

    String getSignatureName();

    byte[] getSignatureBytes();

    String getDocStoredFileName();

    Long getFormId();

    /** The document's name with its bytes. */
    default Pair<String, byte[]> getDocumentData() {
        return Pair.of(getDocumentName(), getDataBytes());
    }

    /** The signed file: the signature when there is one, else the document. */
    default Pair<String, byte[]> getSignedFile() {
        return getSignatureBytes() != null ? Pair.of(getSignatureName(), getSignatureBytes()) : getDocumentData();
    }

    /** Whether the signature is kept apart from the document it signs; unless overridden, it is not. */
    default boolean isAugmented() {
        return false;
    }

    /** The data of the separate signature. */
    default byte[] getAugmentedData() {
        return getSignatureBytes();
    }

    default String getAugmentedFileName() {
        return getSignatureName();
    }

    /** The data of the signed original. */
    default byte[] getOriginalData() {
        return getDocumentBytes();
    }

    default String getOriginalFileName() {
        return getDocumentName();
    }
}

package welroren.secsignerext;

import java.util.Objects;

/**
 * Reference to a document by name and id
 */
public class DocumentReferenceTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20250225001L;

    /**
     * The name of the document
     */
    private String documentName;

    /**
     * The document id for this document
     */
    private Long documentId;

    /**
     * Returns the document name
     *
     * @return document name
     */
    public String getDocumentName() {

        return documentName;
    }

    /**
     * Sets the document name
     *
     * @param documentName the name of the document
     */
    public void setDocumentName(final String documentName) {

        this.documentName = documentName;
    }

    /**
     * Returns the document ID
     *
     * @return Document id
     */
    public Long getDocumentId() {

        return documentId;
    }

    /**
     * Sets the document ID
     *
     * @param documentId Document id to set
     */
    public void setDocumentId(final Long documentId) {

        this.documentId = documentId;
    }

    @Override
    public int hashCode() {

        // Hashes the same two fields that equals compares, so equal references hash alike.
        return Objects.hash(documentId, documentName);
    }


    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance can compare equal to this class.
        if (!(o instanceof DocumentReferenceTO)) {
            return false;
        }
        final DocumentReferenceTO that = (DocumentReferenceTO) o;
        // Strict equality: both id and name must match. matches is the looser test.
        return Objects.equals(documentId, that.documentId) && Objects.equals(documentName, that.documentName);
    }

    /**
     * Checks whether both references match by document id or by document name
     *
     * @param o the o to check
     * @return true if these objects match, else false
     */
    public boolean matches(final DocumentReferenceTO o) {

        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // A null id on this side never matches, even when the other id is null too.
        if (documentId != null && Objects.equals(documentId, o.documentId)) {
            return true;
        }
        // Falls back to the name, e.g. ids 5 and 7 with the same name still match.
        if (documentName != null && Objects.equals(documentName, o.documentName)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {

        return "DocumentReferenceTO [documentName=" + documentName + ", documentId=" + documentId + "]";
    }
}

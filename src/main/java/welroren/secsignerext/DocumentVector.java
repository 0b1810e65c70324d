package welroren.secsignerext;

/**
 * A document as the AI server stored it for classification: the id of the document, the id of
 * its vector on the AI server, its extracted text, its name and, when known, its document type.
 */
public class DocumentVector {

    private Long documentId;
    private Long documentVectorId;
    private String documentText;
    private String documentName;
    private String documentType;

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public Long getDocumentVectorId() {
        return documentVectorId;
    }

    public void setDocumentVectorId(Long documentVectorId) {
        this.documentVectorId = documentVectorId;
    }

    public String getDocumentText() {
        return documentText;
    }

    public void setDocumentText(String documentText) {
        this.documentText = documentText;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }
}

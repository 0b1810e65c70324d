package welroren.secsignerext;

/**
 * One filled form field as posted for a form instance: the field is named by its sequence number
 * or its field name (optionally with the document name), and carries the value to write.
 */
public class MailRecipient {

    private String docName;
    private String fieldName;
    private Long sequence;
    private String fieldValue;

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        return "MailRecipient [docName=" + docName + ", fieldName=" + fieldName + ", sequence=" + sequence + "]";
    }
}

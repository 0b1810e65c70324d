package welroren.secsignerext;

/**
 * A form field assigned to a workflow step as posted: the form (by form id, or by the id or name of
 * its document), the field (by sequence number or field name) and whether the step must fill it.
 */
public class WorkflowStepForm {

    private Long docId;
    private Long formId;
    private Long sequence;
    private String docName;
    private String fieldName;
    private boolean required;

    public WorkflowStepForm() {
    }

    /**
     * The fields of the named document at the given sequence (zero or less: all fields).
     */
    public WorkflowStepForm(String docName, long sequence) {
        this.docName = docName;
        this.sequence = Long.valueOf(sequence);
    }

    public WorkflowStepForm(Long formId, Long sequence, boolean required) {
        this.formId = formId;
        this.sequence = sequence;
        this.required = required;
    }

    public Long getDocId() {
        return docId;
    }

    public void setDocId(Long docId) {
        this.docId = docId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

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

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String toString() {
        return "step form [formId=" + formId + ", docId=" + docId + ", docName=" + docName + ", sequence=" + sequence
                + ", fieldName=" + fieldName + ", required=" + required + "]";
    }
}

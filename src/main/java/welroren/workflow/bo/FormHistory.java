/*
 * Records one field change on a form within a workflow history step: the field name, its value
 * before and after, and the form status at that time. validate runs a single else-if chain, so it
 * throws for the first failing rule only. setFormStatus lets callers pass a status catalog entry
 * instead of a raw id.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;
import welroren.secsignerext.StatusCatalog;

public class FormHistory extends BusinessObject {

    private static final long serialVersionUID = 20221230001L;


    private Long workflowHistoryId;
    private Long formId;
    private Long formStatusId;
    private String formFieldName;
    private String fieldValueBefore;
    private String fieldValueAfter;


    /**
     * formId is listed last, though it is declared second.
     */
    private static final String[] attributeNames = 
        { "workflowHistoryId", "formStatusId", "formFieldName", "fieldValueBefore", "fieldValueAfter", "formId" };


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
        // The order decides which error is reported: formId first, then the three 255-character
        // limits, and workflowHistoryId last. For example, a row with a null workflowHistoryId and
        // a 300-character field name reports only TOO_LONG on formFieldName. formStatusId is not
        // checked at all.
        if ( getFormId() == null ) {
            throw new MaxLengthException(this,"formId",BoErrorType.REQUIRED);
        } else if ( formFieldName != null && formFieldName.length() > 255 ) {
            throw new MaxLengthException(this,"formFieldName",BoErrorType.TOO_LONG, 255);
        } else if ( fieldValueBefore != null && fieldValueBefore.length() > 255 ) {
            throw new MaxLengthException(this,"fieldValueBefore",BoErrorType.TOO_LONG, 255);
        } else if ( fieldValueAfter != null && fieldValueAfter.length() > 255 ) {
            throw new MaxLengthException(this,"fieldValueAfter",BoErrorType.TOO_LONG, 255);
        } else if ( getWorkflowHistoryId() == null ) {
            throw new MaxLengthException(this,"workflowHistoryId",BoErrorType.REQUIRED);
        }
    }

    public Long getWorkflowHistoryId() {
        return workflowHistoryId;
    }

    public void setWorkflowHistoryId(Long workflowHistoryId) {
        this.workflowHistoryId = workflowHistoryId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getFormStatusId() {
        return formStatusId;
    }

    public void setFormStatusId(Long formStatusId) {
        this.formStatusId = formStatusId;
    }

    public String getFormFieldName() {
        return formFieldName;
    }

    public void setFormFieldName(String formFieldName) {
        this.formFieldName = formFieldName;
    }

    public String getFieldValueBefore() {
        return fieldValueBefore;
    }

    public void setFieldValueBefore(String fieldValueBefore) {
        this.fieldValueBefore = fieldValueBefore;
    }

    public String getFieldValueAfter() {
        return fieldValueAfter;
    }

    public void setFieldValueAfter(String fieldValueAfter) {
        this.fieldValueAfter = fieldValueAfter;
    }
    
    /**
     * Copies only the id of the given status; a null status throws NullPointerException.
     */
    public void setFormStatus(StatusCatalog.StatusType st) {
        setFormStatusId(st.getId());
    }
}

/*
 * Links a document class template to one signer, given by name, type and action id, with no
 * signature position. validate checks the fields in a fixed order and throws on the first one that
 * fails. extraText and extraNote are not among the reported attributes. toString shows the name
 * and the type, then the action type name looked up through WorkflActionTypeDao.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.WorkflActionTypeDao;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class DocClassTmpSgn extends BusinessObject {

    private static final long serialVersionUID = 20250828001L;

    private static final String[] attributeNames = { "docClassTempId", "signerName", "signerType", "signerActionId" };

    private Long docClassTempId;
    private String signerName;
    private String signerType;
    private Long signerActionId;
    /**
     * Kept on the object only and not listed in attributeNames.
     */
    private String extraText;
    private String extraNote;

    public DocClassTmpSgn() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    @Override
    public boolean isIdentifiable() {
        return false;
    }

    @Override
    public void validate() throws MaxLengthException {
        // The template id must be non-null and at least 1000: 999 fails as BELOW_MINIMUM and 1000
        // passes.
        if (getDocClassTempId() == null) {
            throw new MaxLengthException(this, "docClassTempId", BoErrorType.REQUIRED);
        }
        if (getDocClassTempId() < 1000) {
            throw new MaxLengthException(this, "docClassTempId", BoErrorType.BELOW_MINIMUM);
        }
        if (getSignerName() == null) {
            throw new MaxLengthException(this, "signerName", BoErrorType.REQUIRED);
        }
        // Empty names pass, since only null is rejected. Up to 50 characters are allowed, and 51
        // throws TOO_LONG with the limit 50.
        if (getSignerName().length() > 50) {
            throw new MaxLengthException(this, "signerName", BoErrorType.TOO_LONG, 50);
        }
        if (getSignerType() == null) {
            throw new MaxLengthException(this, "signerType", BoErrorType.REQUIRED);
        }
        if (getSignerType().length() > 50) {
            throw new MaxLengthException(this, "signerType", BoErrorType.TOO_LONG, 50);
        }
        // The action id gets only a null check here, yet toString needs it to fit in an int for
        // Math.toIntExact.
        if (getSignerActionId() == null) {
            throw new MaxLengthException(this, "signerActionId", BoErrorType.REQUIRED);
        }
    }

    public Long getDocClassTempId() {
        return docClassTempId;
    }

    public void setDocClassTempId(Long docClassTempId) {
        this.docClassTempId = docClassTempId;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getSignerType() {
        return signerType;
    }

    public void setSignerType(String signerType) {
        this.signerType = signerType;
    }

    public Long getSignerActionId() {
        return signerActionId;
    }

    public void setSignerActionId(Long signerActionId) {
        this.signerActionId = signerActionId;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getExtraNote() {
        return extraNote;
    }

    public void setExtraNote(String extraNote) {
        this.extraNote = extraNote;
    }

    /**
     * Throws NullPointerException when signerActionId is null and ArithmeticException when it is
     * outside int range.
     */
    @Override
    public String toString() {
        return "" + signerName
                + " (" + signerType
                + ") [" + WorkflActionTypeDao.getActionTypeName(Math.toIntExact(signerActionId)) + ']';
    }
}

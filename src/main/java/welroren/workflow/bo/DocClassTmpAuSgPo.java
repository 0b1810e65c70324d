/*
 * Links a document class template to one automatic signature position and the signer who signs
 * there, given by signer name, type, action id and a position keyword. validate checks the
 * required fields one by one and throws on the first failure, so only one problem is reported per
 * call. auxText and auxNote travel with the object but are not among the reported attributes.
 * toString turns the action id into an action type name through WorkflActionTypeDao.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.WorkflActionTypeDao;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class DocClassTmpAuSgPo extends BusinessObject {

    private static final long serialVersionUID = 20250828001L;

    private static final String[] attributeNames = { "docClassTempId", "autoSigPosId", "signerName", "signerType", "signerActionId", "autoSigPosKeyword" };

    private Long docClassTempId;
    private Long autoSigPosId;
    private String signerName;
    private String signerType;
    private Long signerActionId;
    private String autoSigPosKeyword;

    /**
     * Not listed in attributeNames, so these two fields are not among the reported attributes.
     */
    private String auxText;
    private String auxNote;

    public DocClassTmpAuSgPo() {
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
        // The checks run in this order: template id, position id, signer name, signer type, action
        // id, keyword. A null value fails as REQUIRED. For example, a template id of 999 fails as
        // BELOW_MINIMUM and 1000 passes.
        if (getDocClassTempId() == null) {
            throw new MaxLengthException(this, "docClassTempId", BoErrorType.REQUIRED);
        }
        if (getDocClassTempId() < 1000) {
            throw new MaxLengthException(this, "docClassTempId", BoErrorType.BELOW_MINIMUM);
        }
        if (getAutoSigPosId() == null) {
            throw new MaxLengthException(this, "autoSigPosId", BoErrorType.REQUIRED);
        }
        if (getAutoSigPosId() < 1000) {
            throw new MaxLengthException(this, "autoSigPosId", BoErrorType.BELOW_MINIMUM);
        }
        if (getSignerName() == null) {
            throw new MaxLengthException(this, "signerName", BoErrorType.REQUIRED);
        }
        // Only null and length are checked, so an empty name passes. 50 characters pass and 51
        // fail as TOO_LONG, with the limit passed along.
        if (getSignerName().length() > 50) {
            throw new MaxLengthException(this, "signerName", BoErrorType.TOO_LONG, 50);
        }
        if (getSignerType() == null) {
            throw new MaxLengthException(this, "signerType", BoErrorType.REQUIRED);
        }
        if (getSignerType().length() > 50) {
            throw new MaxLengthException(this, "signerType", BoErrorType.TOO_LONG, 50);
        }
        // The action id gets only a null check, with no range rule.
        if (getSignerActionId() == null) {
            throw new MaxLengthException(this, "signerActionId", BoErrorType.REQUIRED);
        }
        if (getAutoSigPosKeyword() == null) {
            throw new MaxLengthException(this, "autoSigPosKeyword", BoErrorType.REQUIRED);
        }
        if (getAutoSigPosKeyword().length() > 50) {
            throw new MaxLengthException(this, "autoSigPosKeyword", BoErrorType.TOO_LONG, 50);
        }
    }

    public Long getDocClassTempId() {
        return docClassTempId;
    }

    public void setDocClassTempId(Long docClassTempId) {
        this.docClassTempId = docClassTempId;
    }

    public Long getAutoSigPosId() {
        return autoSigPosId;
    }

    public void setAutoSigPosId(Long autoSigPosId) {
        this.autoSigPosId = autoSigPosId;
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

    public String getAutoSigPosKeyword() {
        return autoSigPosKeyword;
    }

    public void setAutoSigPosKeyword(String autoSigPosKeyword) {
        this.autoSigPosKeyword = autoSigPosKeyword;
    }

    public String getAuxText() {
        return auxText;
    }

    public void setAuxText(String auxText) {
        this.auxText = auxText;
    }

    public String getAuxNote() {
        return auxNote;
    }

    public void setAuxNote(String auxNote) {
        this.auxNote = auxNote;
    }

    /**
     * A null signerActionId throws NullPointerException when unboxed. A value outside int range
     * throws ArithmeticException from Math.toIntExact. The result is the keyword, a dash, the
     * signer name, the type in round brackets and the action type name in square brackets.
     */
    @Override
    public String toString() {
        return "" + autoSigPosKeyword
                + " - " + signerName
                + " (" + signerType
                + ") [" + WorkflActionTypeDao.getActionTypeName(Math.toIntExact(signerActionId)) + ']';
    }
}

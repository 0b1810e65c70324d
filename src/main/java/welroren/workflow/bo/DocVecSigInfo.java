/*
 * Records one signature placed on a document vector. It holds who signs (name, first and last
 * name, email, type, action type id) and which signature document is used. It also holds where the
 * signature box sits: page, top, left, width and height. Alongside these it keeps the automatic
 * signature position, the document name, a creation time and an active flag. All eighteen fields
 * are reported as attributes, with no checks added, and isSimpleIdentifiable returns true.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class DocVecSigInfo extends BusinessObject {

    private static final long serialVersionUID = 20250901001L;

    /**
     * defAttributes returns this order, not the field order; actionTypeId comes before signerName
     * here although it is declared after it.
     */
    private static final String[] attributeNames = { "docVectorId", "actionTypeId", "signerName", "signerFirstName", "signerLastName", "signerEmail", "signerType", "signatureDocId", "page", "sigtype", "topPos", "leftPos", "width", "height", "autoSigPosId", "docName", "dateCreated","active"};

     private Long docVectorId;
     private String signerName;
     private Long actionTypeId;
     private String signerFirstName;
     private String signerLastName;
     private String signerEmail;
     private String signerType;
     private String signatureDocId;
     private Long page;
     /**
      * sigtype is a plain number; this class gives no meaning to its values.
      */
     private Long sigtype;
     /**
      * topPos is a String, while leftPos, width and height are Long. So topPos must be converted
      * before it can be compared with or added to the other positions.
      */
     private String topPos;
     private Long leftPos;
     private Long width;
     private Long height;
     private Long autoSigPosId;
     private String docName;
     /**
      * dateCreated is a Long, not a Date; this class sets no unit for it.
      */
     private Long dateCreated;
     private Boolean active;

     /**
      * No constructor is declared, so the default one leaves every field null.
      */
     @Override
     public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return true;
    }

    public Long getDocVectorId() {
        return docVectorId;
    }

    public void setDocVectorId(Long docVectorId) {
        this.docVectorId = docVectorId;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public Long getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(Long actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public String getSignerFirstName() {
        return signerFirstName;
    }

    public void setSignerFirstName(String signerFirstName) {
        this.signerFirstName = signerFirstName;
    }

    public String getSignerLastName() {
        return signerLastName;
    }

    public void setSignerLastName(String signerLastName) {
        this.signerLastName = signerLastName;
    }

    public String getSignerEmail() {
        return signerEmail;
    }

    public void setSignerEmail(String signerEmail) {
        this.signerEmail = signerEmail;
    }

    public String getSignerType() {
        return signerType;
    }

    public void setSignerType(String signerType) {
        this.signerType = signerType;
    }
    public String getSignatureDocId() {
        return signatureDocId;
    }
    public void setSignatureDocId(String signatureDocId) {
        this.signatureDocId = signatureDocId;
    }
    public Long getPage() {
        return page;
    }
    public void setPage(Long page) {
        this.page = page;
    }
    public Long getSigtype() {
        return sigtype;
    }
    public void setSigtype(Long sigtype) {
        this.sigtype = sigtype;
    }
    public String getTopPos() {
        return topPos;
    }
    public void setTopPos(String topPos) {
        this.topPos = topPos;
    }
    public Long getLeftPos() {
        return leftPos;
    }
    public void setLeftPos(Long leftPos) {
        this.leftPos = leftPos;
    }
    public Long getWidth() {
        return width;
    }

    public void setWidth(Long width) {
        this.width = width;
    }

    public Long getHeight() {
        return height;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

    public Long getAutoSigPosId() {
        return autoSigPosId;
    }

    public void setAutoSigPosId(Long autoSigPosId) {
        this.autoSigPosId = autoSigPosId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}

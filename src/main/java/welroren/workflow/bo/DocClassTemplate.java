/*
 * Holds one document template of an organisation as a plain bean. It keeps the template file as
 * raw bytes with its name, a type number, flags for the invoice tool and for being active, and its
 * document class type, signers and automatic signature positions. defAttributes reports the stored
 * attribute names and isSimpleIdentifiable returns true. Every other method just reads or writes
 * one field, with no checks.
 */
package welroren.workflow.bo;

import java.util.List;

import welroren.secsignerext.BusinessObject;

public class DocClassTemplate extends BusinessObject {

    private static final long serialVersionUID = 20251201001L;

    private Long organisationId;
    private String templateName;
    private Long templateType;
    private byte[] document;
    private String documentName;
    private Boolean useForInvoiceTool;
    private Boolean active;
    private DocClassType docClassType;
    private List<DocClassTmpSgn> signers;
    private List<DocClassTmpAuSgPo> autoSigPositions;

    /**
     * Eight names are listed here. The related docClassType, signers and autoSigPositions are not
     * among them, and "description" has no field declared in this class.
     */
    private static final String[] attributeNames = { "organisationId", "templateName", "templateType", "document", "documentName", "description", "useForInvoiceTool", "active" };

    public DocClassTemplate() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;	
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return true;
    }

    public Long getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(Long organisationId) {
        this.organisationId = organisationId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Long getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Long templateType) {
        this.templateType = templateType;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * Returns the held array itself, not a copy, so a change made by the caller shows in this
     * template.
     */
    public byte[] getDocument() {
        return document;
    }

    /**
     * Keeps the caller's array as is, so later writes to that array change the stored document.
     */
    public void setDocument(byte[] document) {
        this.document = document;
    }

    public Boolean getUseForInvoiceTool() {
        return useForInvoiceTool;
    }

    public void setUseForInvoiceTool(Boolean useForInvoiceTool) {
        this.useForInvoiceTool = useForInvoiceTool;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public DocClassType getDocClassType() {
        return docClassType;
    }

    public void setDocClassType(DocClassType docClassType) {
        this.docClassType = docClassType;
    }

    /**
     * Returns the list as it was set, or null if setSigners was never called.
     */
    public List<DocClassTmpSgn> getSigners() {
        return signers;
    }

    public void setSigners(List<DocClassTmpSgn> signers) {
        this.signers = signers;
    }

    public List<DocClassTmpAuSgPo> getAutoSigPositions() {
        return autoSigPositions;
    }

    public void setAutoSigPositions(List<DocClassTmpAuSgPo> autoSigPositions) {
        this.autoSigPositions = autoSigPositions;
    }
}

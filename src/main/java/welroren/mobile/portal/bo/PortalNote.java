/*
 * Carries one note as raw bytes, attached through portalDocumentId or portalFolderId, together
 * with the creating and modifying user ids. defAttributes names the columns, and the class does
 * not override validate.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;

public class PortalNote extends BusinessObject {
    private static final long serialVersionUID = 202501060001L;

    private Long portalDocumentId;
    private Long portalFolderId;
    private byte[] noteContent;
    private Long createdBy;
    private Long modifiedBy;

    /**
     * Column names in the order defAttributes returns them. The two date columns have no field
     * declared in this class.
     */
    private static final String[] attributeNames = {
        "noteContent",
        "portalDocumentId",
        "portalFolderId",
        "dateCreated",
        "createdBy",
        "dateChanged",
        "modifiedBy"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPortalDocumentId() {
        return portalDocumentId;
    }

    public void setPortalDocumentId(Long portalDocumentId) {
        this.portalDocumentId = portalDocumentId;
    }

    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public void setPortalFolderId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    public byte[] getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(byte[] noteContent) {
        // Stores the caller's byte array itself, so later writes to that array change the note
        // content returned here.
        this.noteContent = noteContent;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}

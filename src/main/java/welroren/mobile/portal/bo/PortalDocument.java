/*
 * Holds one stored document's column values together with relations loaded beside them.
 * defAttributes hands out the column names, and validate checks orgId, name, contentLength,
 * labelTypeId and docStorageTypeId. The inherited created date, modified date, ref id and batch id
 * are backed by dateCreated, dateChanged, portalFolderId and messageId. Notes, the note count,
 * status history and shared accesses are not among the listed attributes and are filled through
 * their own setters.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.CollectionUtils;
import welroren.secsignerext.MaxLengthException;

/**
 * Encapsulates a document stored in the Portal.
 */
public class PortalDocument extends BusinessObject {
    private static final long serialVersionUID = 20260102001L;

    private String name;
    private String description;
    private Date dateCreated;
    private Long portalFolderId;
    private Date dateChanged;
    private Long messageId;
    private Long orgId;
    private Long createdBy;
    private Long modifiedBy;
    private Date dateDeleted;
    private Boolean deleted;
    private Long docStorageTypeId;
    private Long contentLength;
    private Integer labelTypeId;
    private Long basePortalDocId;

    /**
     * Loaded relations kept beside the columns; the names in attributeNames cover none of these
     * four fields.
     */
    private List<PortalNote> notes;
    /**
     * Kept apart from the notes list: setNotes recomputes it and setNoteCount overwrites it, so
     * whichever of the two runs last decides the value.
     */
    private int noteCount;
    private List<DocStatusHstry> statusHistory;
    private List<SharedAccess> sharedAccesses;

    /**
     * Raw content bytes, listed as the document attribute. contentLength is a separate field, and
     * nothing here keeps it equal to this array's length.
     */
    private byte[] document;

    /**
     * Column names in the order defAttributes returns them; every instance gets back this same
     * static array.
     */
    private static final String[] attributeNames = {
        "orgId",
        "name",
        "description",
        "portalFolderId",
        "messageId",
        "dateCreated",
        "createdBy",
        "dateChanged",
        "modifiedBy",
        "dateDeleted",
        "deleted",
        "docStorageTypeId",
        "document",
        "contentLength",
        "LabelTypeId",
        "basePortalDocId"
    };

    @Override
    public void validate() throws MaxLengthException {
        // The checks run in this order, so when one throws, the later fields are never reached.
        // name goes through checkRequiredLength with a limit of 255, while description,
        // portalFolderId and messageId are not checked at all.
        checkNotNull("orgId", getOrgId());
        checkRequiredLength("name", getName(), 255);
        checkNotNull("contentLength", getContentLength());
        checkNotNull("labelTypeId", getLabelTypeId());
        checkNotNull("docStorageTypeId", getDocStorageTypeId());
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreatedDate() {
        return dateCreated;
    }

    @Override
    public void setCreatedDate(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Long getRefId() {
        // Backed by portalFolderId: after setRefId(7L), getPortalFolderId() returns 7, and the
        // reverse holds as well.
        return portalFolderId;
    }

    @Override
    public void setRefId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    @Override
    public Date getModifiedDate() {
        return dateChanged;
    }

    @Override
    public void setModifiedDate(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    @Override
    public Long getBatchId() {
        // Backed by messageId, so a batch id set here is the same value that getMessageId returns.
        return messageId;
    }

    @Override
    public void setBatchId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    /**
     * The columns portalFolderId, messageId, dateCreated and dateChanged are read and written
     * through these accessors; the inherited ref id, batch id and created/modified accessors above
     * share their fields.
     */
    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public void setPortalFolderId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public Long getDocStorageTypeId() {
        return docStorageTypeId;
    }

    public void setDocStorageTypeId(Long docStorageTypeId) {
        this.docStorageTypeId = docStorageTypeId;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public Integer getLabelTypeId() {
        return labelTypeId;
    }

    public void setLabelTypeId(Integer labelTypeId) {
        this.labelTypeId = labelTypeId;
    }

    public Long getBasePortalDocId() {
        return basePortalDocId;
    }

    public void setBasePortalDocId(Long basePortalDocId) {
        this.basePortalDocId = basePortalDocId;
    }

    public List<PortalNote> getNotes() {
        return notes;
    }

    public void setNotes(List<PortalNote> notes) {
        this.notes = notes;
        // The count follows the list only at this moment. Adding to the list later does not change
        // it, and a later setNoteCount call can set a count that no longer matches the list.
        noteCount = CollectionUtils.size(notes);
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public List<SharedAccess> getSharedAccesses() {
        return sharedAccesses;
    }

    public void setSharedAccesses(List<SharedAccess> sharedAccesses) {
        this.sharedAccesses = sharedAccesses;
    }

    public List<DocStatusHstry> getStatusHistory() {
        return statusHistory;
    }

    public void setStatusHistory(List<DocStatusHstry> statusHistory) {
        this.statusHistory = statusHistory;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        // Stores the caller's array itself, not a copy, so later writes to that array show through
        // getDocument.
        this.document = document;
    }
}

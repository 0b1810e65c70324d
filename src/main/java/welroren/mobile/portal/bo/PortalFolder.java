/*
 * Holds one folder's column values and the tree built around it. Parent links go through
 * parentFolderId, which also backs the inherited parent id. The inherited created and modified
 * dates map to dateCreated and dateChanged, while the inherited ref id and batch id are backed by
 * createdBy and modifiedBy. validate checks orgId, Owner, name, SortTypeId and LabelTypeId.
 * Documents, subfolders, notes, status history and shared accesses are set through their own
 * setters, and addSubFolder grows the subfolder list one entry at a time.
 */
package welroren.mobile.portal.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.CollectionUtils;
import welroren.secsignerext.MaxLengthException;

/**
 * Encapsulates a folder in the Portal.
 */
public class PortalFolder extends BusinessObject {
    private static final long serialVersionUID = 202507210001L;

    /**
     * Protected fields can be read and written directly by subclasses and by classes in the same
     * package, bypassing the setters below.
     */
    protected String name;
    private String description;
    protected Long orgId;
    protected Date dateCreated;
    protected Long createdBy;
    protected Date dateChanged;
    protected Long modifiedBy;
    private Long parentFolderId;
    private Long owner;
    private Boolean globalFolder;
    private Date dateDeleted;
    private Boolean deleted;
    private Long sortTypeId;
    private Long sortOrderTypeId;
    protected Integer labelTypeId;
    private Boolean restricted;
    private Long folderType;
    private Long accessLevel;
    private Integer version;

    private List<PortalNote> notes;
    /**
     * Set from the list size by setNotes or directly by setNoteCount; whichever runs last decides
     * the value.
     */
    private int noteCount;
    protected List<PortalDocument> documents;
    private List<PortalFolder> subFolders;
    private List<FolderStatusHstry> statusHistory;
    private List<SharedAccess> sharedAccesses;

    /**
     * Column names as defAttributes returns them; one static array is shared by every instance.
     */
    private static final String[] attributeNames = {
        "name",
        "description",
        "orgId",
        "owner",
        "parentFolderId",
        "dateCreated",
        "createdBy",
        "dateChanged",
        "modifiedBy",
        "globalFolder",
        "dateDeleted",
        "deleted",
        "SortTypeId",
        "SortOrderTypeId",
        "LabelTypeId",
        "Attribute",
        "restricted",
        "folderType",
        "accessLevel",
        "version"
    };

    @Override
    public void validate() throws MaxLengthException {
        // The checks run in this order, and the first argument is the attribute name passed to
        // each check. A later check is reached only if the earlier ones return normally. name is
        // limited to 255 characters.
        checkNotNull("orgId", getOrgId());
        checkNotNull("Owner", getOwner());
        checkRequiredLength("name", getName(), 255);
        checkNotNull("SortTypeId", getSortTypeId());
        checkNotNull("LabelTypeId", getLabelTypeId());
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public Date getCreatedDate() {
        return dateCreated;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        dateCreated = createdDate;
    }

    @Override
    public Long getRefId() {
        // Backed by createdBy: setRefId(5L) makes getCreatedBy() return 5, and setCreatedBy
        // changes the ref id as well.
        return createdBy;
    }

    @Override
    public void setRefId(Long refId) {
        createdBy = refId;
    }

    @Override
    public Date getModifiedDate() {
        return dateChanged;
    }

    @Override
    public void setModifiedDate(Date modifiedDate) {
        dateChanged = modifiedDate;
    }

    @Override
    public Long getBatchId() {
        // Backed by modifiedBy, so getBatchId and getModifiedBy always return the same value.
        return modifiedBy;
    }

    @Override
    public void setBatchId(Long batchId) {
        modifiedBy = batchId;
    }

    public Long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(Long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    @Override
    public Long getParentId() {
        // Parent id and parentFolderId are one field, so setParentId(3L) makes getParentFolderId()
        // return 3.
        return getParentFolderId();
    }

    @Override
    public void setParentId(Long parentId) {
        setParentFolderId(parentId);
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public void setGlobalFolder(Boolean globalFolder) {
        this.globalFolder = globalFolder;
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
     * The columns dateCreated, createdBy, dateChanged and modifiedBy are read and written through
     * these accessors; the inherited created/modified accessors above share their fields.
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getSortTypeId() {
        return sortTypeId;
    }

    public void setSortTypeId(Long sortTypeId) {
        this.sortTypeId = sortTypeId;
    }

    public void setSortOrderTypeId(Long sortOrderTypeId) {
        this.sortOrderTypeId = sortOrderTypeId;
    }

    public Integer getLabelTypeId() {
        return labelTypeId;
    }

    public void setLabelTypeId(Integer labelTypeId) {
        this.labelTypeId = labelTypeId;
    }

    /** Whether the folder is restricted; restricted folders are left out where only unrestricted ones are asked for. */
    public Boolean getRestricted() {
        return restricted;
    }

    public void setRestricted(Boolean restricted) {
        this.restricted = restricted;
    }

    public Long getFolderType() {
        return folderType;
    }

    public void setFolderType(Long folderType) {
        this.folderType = folderType;
    }

    public Long getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Long accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<PortalNote> getNotes() {
        return notes;
    }

    public void setNotes(List<PortalNote> notes) {
        this.notes = notes;
        // noteCount matches the list only at this moment; adding to the list afterwards leaves the
        // count unchanged.
        noteCount = CollectionUtils.size(notes);
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public List<PortalDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<PortalDocument> documents) {
        // Stores the given list reference itself, so the caller and this folder share one list.
        this.documents = documents;
    }

    public List<PortalFolder> getSubFolders() {
        return subFolders;
    }

    public void setSubFolders(List<PortalFolder> subFolders) {
        this.subFolders = subFolders;
    }

    public void addSubFolder(@NotNull PortalFolder subFolder) {
        // The list is created on first use, so a folder with no subfolders keeps subFolders null
        // until this runs. After setSubFolders, the new entry goes into the caller's own list, and
        // the call fails if that list does not support add.
        if (subFolders == null) {
            subFolders = new ArrayList<>();
        }
        subFolders.add(subFolder);
    }

    public List<FolderStatusHstry> getStatusHistory() {
        return statusHistory;
    }

    public void setStatusHistory(List<FolderStatusHstry> statusHistory) {
        this.statusHistory = statusHistory;
    }

    public List<SharedAccess> getSharedAccesses() {
        return sharedAccesses;
    }

    public void setSharedAccesses(List<SharedAccess> sharedAccesses) {
        this.sharedAccesses = sharedAccesses;
    }

    /**
     * Returns a string representation of this folder, combining its name, ID and the parent's ID.
     */
    @Override
    public String toString() {
        // With name Reports, id 12 and no parent, this gives Reports(id:12, pid:null), because
        // string concatenation prints a null reference as the word null.
        return getName() + "(id:" + getId() + ", pid:" + getParentFolderId() + ")";
    }
}

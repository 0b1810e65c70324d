/*
 * Describes one grant of access to a folder or a document. It holds the target ids or the loaded
 * PortalFolder and PortalDocument objects, a user id or group id, link, secret, password hash,
 * permission flags, retention period and expiry date. defAttributes lists the columns and validate
 * checks nothing. The inherited ref id is backed by createdBy, and userIdId and userId share one
 * field.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Encapsulates shared access to a folder or document in the Portal.
 */
public class SharedAccess extends BusinessObject {
    private static final long serialVersionUID = 20250923001L;

    /**
     * Shared by all instances. The loaded portalFolder and portalDocument objects are not listed,
     * so only their ids appear among these names.
     */
    private static final String[] attributeNames = {
        "createdBy",
        "dateCreated",
        "orgId",
        "dateChanged",
        "modifiedBy",
        "portalFolderId",
        "portalDocumentId",
        "userIdId",
        "genericUserGroupId",
        "externalUser",
        "link",
        "secret",
        "accessTypeId",
        "passwordHash",
        "canRead",
        "canWrite",
        "canDelete",
        "canUpload",
        "canDownload",
        "canInvite",
        "retentionPeriod",
        "expiryDate",
        "accessorFirstName",
        "accessorLastName",
        "accessorTitle",
        "accessorCompany",
        "emailAddress",
        "mobilePhoneNr"
    };

    private Long orgId;
    private Long portalFolderId;
    private Long portalDocumentId;
    private Long userId;
    private Long genericUserGroupId;
    private Long createdBy;
    private String link;
    private String secret;
    private Integer accessTypeId;
    private String passwordHash;
    private String emailAddress;
    private Integer retentionPeriod;
    private Date expiryDate;
    /**
     * The permission flags are Boolean objects, so each can be true, false or null. Reading one
     * into a primitive boolean unboxes it, and a null value then throws NullPointerException.
     */
    private Boolean canRead;
    private Boolean canWrite;
    private Boolean canDelete;
    private Boolean canUpload;
    private Boolean canDownload;
    private Boolean canInvite;
    /**
     * Loaded objects kept beside portalFolderId and portalDocumentId. Their setters do not touch
     * the ids, so a caller that sets one side must set the other to keep them matching.
     */
    private PortalFolder portalFolder;
    private PortalDocument portalDocument;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Empty body: no field is checked here, so even an object whose values are all null passes
     * this method.
     */
    @Override
    public void validate() throws MaxLengthException {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The column userIdId is read and written through these accessors; they share the field of
     * getUserId and setUserId.
     */
    public Long getUserIdId() {
        return userId;
    }

    public void setUserIdId(Long userIdId) {
        this.userId = userIdId;
    }

    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public void setCanRead(Boolean canRead) {
        this.canRead = canRead;
    }

    public void setExpiryDate(Date expiryDate) {
        // Stores the Date reference itself, so later changes to that Date object show through
        // getExpiryDate.
        this.expiryDate = expiryDate;
    }

    public void setAccessTypeId(Integer accessTypeId) {
        this.accessTypeId = accessTypeId;
    }

    public void setPortalFolderId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    public void setPortalDocument(PortalDocument portalDocument) {
        this.portalDocument = portalDocument;
    }

    public void setPortalFolder(PortalFolder portalFolder) {
        this.portalFolder = portalFolder;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Long getPortalDocumentId() {
        return portalDocumentId;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public void setPortalDocumentId(Long portalDocumentId) {
        this.portalDocumentId = portalDocumentId;
    }

    public Boolean getCanWrite() {
        return canWrite;
    }

    public void setCanWrite(Boolean canWrite) {
        this.canWrite = canWrite;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public Boolean getCanUpload() {
        return canUpload;
    }

    public Boolean getCanDownload() {
        return canDownload;
    }

    public Boolean getCanInvite() {
        return canInvite;
    }

    public PortalFolder getPortalFolder() {
        return portalFolder;
    }

    public PortalDocument getPortalDocument() {
        return portalDocument;
    }

    public void setCanDelete(Boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setUserId(Long userId) {
        // Writes the same field as setUserIdId, so setUserId(9L) makes getUserIdId() return 9.
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setCanUpload(Boolean canUpload) {
        this.canUpload = canUpload;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public void setCanDownload(Boolean canDownload) {
        this.canDownload = canDownload;
    }

    public void setCreatedBy(Long id) {
        // Also changes getRefId, which reads this same createdBy field.
        this.createdBy = id;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setCanInvite(Boolean canInvite) {
        this.canInvite = canInvite;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    /**
     * The inherited ref id is backed by createdBy, the user who shared the item (its owner).
     */
    @Override
    public Long getRefId() {
        return createdBy;
    }

    @Override
    public void setRefId(Long refId) {
        this.createdBy = refId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSecret() {
        return secret;
    }

    public Integer getAccessTypeId() {
        return accessTypeId;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Boolean getCanRead() {
        return canRead;
    }
}

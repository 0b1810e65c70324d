/*
 * Stores one named value with an optional note for a folder, keyed by the three attributes orgId,
 * portalFolderId and name. validate applies checkNotNull to both ids, a limit of 255 to name and
 * limits of 4000 to value and note.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Encapsulates the folder metadata.
 */
public class PortlFldrMetadata extends BusinessObject {
    private static final long serialVersionUID = 20260102001L;

    private static final String[] attributeNames = {
        "orgId",
        "portalFolderId",
        "dateChanged",
        "modifiedBy",
        "name",
        "value",
        "note"
    };
    
    private Long orgId;
    private Long portalFolderId;
    private String name;
    private String value;
    private String note;

    @Override
    public void validate() throws MaxLengthException {
        checkNotNull("orgId", getOrgId());
        checkNotNull("portalFolderId", getPortalFolderId());
        // The order matters only for which failure surfaces first. A missing orgId is reported
        // before any problem with name, value or note.
        checkRequiredLength("name", getName(), 255);
        checkMaxLength("value", getValue(), 4000);
        checkMaxLength("note", getNote(), 4000);
    }

    /**
     * Both identifiable overrides return false; the key comes from getIdName as a comma-separated
     * list of three attributes.
     */
    @Override
    public boolean isIdentifiable() {
        return false;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    @Override
    public String getIdName() {
        return "orgId,portalFolderId,name";
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public void setPortalFolderId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }
}

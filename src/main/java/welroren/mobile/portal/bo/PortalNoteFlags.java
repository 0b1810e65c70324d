/*
 * Holds one user's read and marked flags for a note. The record is keyed by the pair that
 * getIdName names, not by a single id.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class PortalNoteFlags extends BusinessObject {
    private static final long serialVersionUID = 202501060001L;

    private static final String[] attributeNames = {
        "portalNoteId",
        "userIdId",
        "IsRead",
        "IsMarked"
    };

    private Long portalNoteId;
    private Long userId;
    private Boolean read;
    private Boolean marked;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
        // All four values go to checkNotNull in this order. Each flag is a Boolean object, so a
        // flag that was never set is still null when it reaches this check.
        checkNotNull("portalNoteId", getPortalNoteId());
        checkNotNull("userIdId", getUserId());
        checkNotNull("isRead", getRead());
        checkNotNull("isMarked", getMarked());
    }

    /**
     * Both identifiable overrides return false. getIdName gives the two key attributes as one
     * comma-separated string.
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
        return "portalNoteId,userIdId";
    }

    public Long getPortalNoteId() {
        return portalNoteId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getRead() {
        return read;
    }

    public Boolean getMarked() {
        return marked;
    }
}

/*
 * Both identifiable overrides return false, and validate has an empty body, so nothing here
 * requires sharedAccessId, the user id or accepted to be set. The userIdId accessors and setUserId
 * all write the same userId field.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Holds the acceptance state of a {@code SharedAccess} for one internal or external user.
 */
public class SharedAccessState extends BusinessObject {
    private static final long serialVersionUID = 20250117001L;

    private static final String[] attributeNames = {
        "sharedAccessId",
        "userIdId",
        "externalUser",
        "dateCreated",
        "accepted"
    };

    private Long sharedAccessId;
    private Long userId;
    /**
     * A Boolean object, so apart from true and false it stays null until setAccepted runs.
     * Unboxing a null value throws NullPointerException.
     */
    private Boolean accepted;
    private Date dateCreated;

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    @Override
    public boolean isIdentifiable() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
    }

    public Long getSharedAccessId() {
        return sharedAccessId;
    }

    public void setSharedAccessId(Long sharedAccessId) {
        this.sharedAccessId = sharedAccessId;
    }

    public void setUserId(Long userId) {
        // Same field as setUserIdId: setUserId(4L) followed by getUserIdId() gives 4.
        this.userId = userId;
    }

    /**
     * The column userIdId is read and written through these accessors; they share the field of
     * setUserId.
     */
    public Long getUserIdId() {
        return userId;
    }

    public void setUserIdId(Long userIdId) {
        this.userId = userIdId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }
}

package welroren.secsignerext;

import java.util.List;

/**
 * The transferobject for contact groups
 */
public class ContactGroupTO extends BaseTransferObject {

    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = -1380360206167844690L;

    /**
     * The ID for this contact group
     */
    private Long id;

    /**
     * The ID of the contact group owner
     */
    private Long ownerId;

    /**
     * The name of this contact group
     */
    private String name;

    /**
     * True if the group is active
     */
    private Boolean active;

    /**
     * The member IDs
     */
    private List<Long> memberIds;

    /**
     * The description
     */
    private String description;

    public Long getId() {

        return id;
    }

    /**
     * Null until populated; this class has no setter for the owner id.
     */
    public Long getOwnerId() {

        return ownerId;
    }

    public String getName() {

        return name;
    }

    /**
     * A Boolean rather than a boolean, so null means the flag was never set, as opposed to false.
     */
    public Boolean getActive() {

        return active;
    }

    public List<Long> getMemberIds() {

        // Returns the stored list itself, not a copy. Changes made by the caller show up in this
        // group.
        return memberIds;
    }

    public void setMemberIds(final List<Long> memberIds) {

        // Keeps the caller's list reference, so later changes to that list also change this group.
        // Null is accepted.
        this.memberIds = memberIds;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(final String description) {

        this.description = description;
    }
}

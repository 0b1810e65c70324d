package welroren.secsignerext;

import java.util.List;

/**
 * Everything relevant to deliver all data about a concrete group.
 *
 */
public class GroupTO extends BaseTransferObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 20241009001L;


    /**
     * Holds value of {@code groupId}.
     */
    private Long groupId;

    /**
     * Holds value of {@code groupName}.
     */
    private String groupName;

    /**
     * Holds value of {@code members}.
     */
    private List<UserEntryTO> members;


    /**
     * Get the value of {@code groupId}.
     *
     * @return The value.
     */
    public Long getGroupId() {
        // Null when the value was never set.
        return groupId;
    }


    /**
     * Set the value of {@code groupId}.
     *
     * @param groupId The value.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }


    /**
     * Get the value of {@code groupName}.
     *
     * @return The value.
     */
    public String getGroupName() {
        return groupName;
    }


    /**
     * Set the value of {@code groupName}.
     *
     * @param groupName The value.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }


    /**
     * Get the value of {@code members}.
     *
     * @return The value.
     */
    public List<UserEntryTO> getMembers() {
        // Returns the stored list itself. It is null until setMembers is called.
        return members;
    }


    /**
     * Set the value of {@code members}.
     *
     * @param members The value.
     */
    public void setMembers(List<UserEntryTO> members) {
        // The list is kept by reference, not copied. Null is allowed.
        this.members = members;
    }

}

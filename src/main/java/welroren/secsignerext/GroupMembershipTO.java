package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object for the membership of users in groups.
 */
public class GroupMembershipTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250910001L;


    /**
     * Flag indicating whether to add or remove users to/from groups
     */
    private Boolean add;

    /**
     * Group ids: Used to transport the strings that have to be converted before
     */
    private List<String> groupIds;

    /**
     * List with the ids of the different groups
     */
    private List<Long> groupIdList;

    /**
     * Id of the parent object like an organization or user. Can be used
     * according to the different use-cases.
     */
    private Long parentId;


    /**
     * @return the add
     */
    public Boolean getAdd() {
        return add;
    }



    /**
     * @return the groupIds
     */
    public List<String> getGroupIds() {
        return groupIds;
    }


    /**
     * Get the value of {@code groupIdList}.
     *
     * @return The value.
     */
    public List<Long> getGroupIdList() {
        return groupIdList;
    }


    /**
     * Get the value of {@code parentId}.
     *
     * @return The value.
     */
    public Long getParentId() {
        return parentId;
    }



    /**
     * Set the value of {@code parentId}.
     *
     * @param parentId The value.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object convertValue(String key, Object value, Class<?> cls) {

        // "groupIds" transports the ids as strings that are converted to Long
        if (key.equalsIgnoreCase("groupIds")) {
            // Any value that is not a non-empty List gives an empty list, never null. The key
            // match is case-insensitive.
            List<Long> result = new ArrayList<>();

            if (value instanceof List && !((List<?>) value).isEmpty()) {

                for (Object transferedId : (List<Object>) value) {
                    // Each element is converted through its string form, so both numbers and
                    // numeric strings work. A null or non-numeric element throws
                    // NumberFormatException.
                    result.add(Long.valueOf(String.valueOf(transferedId)));
                }

            }

            return result;
        } else if (key.equalsIgnoreCase("add")) {
            // Only the text "true", in any case, gives TRUE. A null value becomes "null" and
            // therefore FALSE.
            return Boolean.valueOf(String.valueOf(value));
        } else {
            return super.convertValue(key, value, cls);
        }
    }

}

package welroren.secsignerext;

/**
 * Result class holding a group and a flag.
 *
 */
public class GroupHolderTO extends BaseTransferObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 20241008001L;


    /**
     * Holds value of {@code flag}.
     */
    private Boolean flag;

    /**
     * Holds value of {@code group}.
     */
    private GroupTO group;


    /**
     * Set the value of {@code flag}.
     *
     * @param flag The value.
     */
    public void setFlag(Boolean flag) {
        // There is no getter for flag in this class. Null is stored as is.
        this.flag = flag;
    }


    /**
     * Get the value of {@code group}.
     *
     * @return The value.
     */
    public GroupTO getGroup() {
        // Null until setGroup is called.
        return group;
    }


    /**
     * Set the value of {@code group}.
     *
     * @param group The value.
     */
    public void setGroup(GroupTO group) {
        this.group = group;
    }

}

package welroren.secsignerext;

/**
 * User in combination with some other information like active state.
 *
 */
public class UserEntryTO extends BaseTransferObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 20241008001L;

    /**
     * Holds value of {@code name}.
     */
    private String name;

    /**
     * Holds value of {@code userId}.
     */
    private Long userId;

    /**
     * Holds value of {@code email}.
     */
    private String email;

    /**
     * Holds value of {@code active}.
     */
    private Boolean active;


    /**
     * Get the value of {@code name}.
     *
     * @return The value.
     */
    public String getName() {
        // Null when the value was never set.
        return name;
    }


    /**
     * Set the value of {@code name}.
     *
     * @param name The value.
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Set the value of {@code userId}.
     *
     * @param userId The value.
     */
    public void setUserId(Long userId) {
        // There is no getter for userId in this class.
        this.userId = userId;
    }


    /**
     * Set the value of {@code email}.
     *
     * @param email The value.
     */
    public void setEmail(String email) {
        // The value is stored as given. There is no format check.
        this.email = email;
    }


    /**
     * Get the value of {@code active}.
     *
     * @return The value.
     */
    public Boolean isActive() {
        // Boxed, so it returns null rather than false when the value was never set.
        return active;
    }


    /**
     * Set the value of {@code active}.
     *
     * @param active The value.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

}

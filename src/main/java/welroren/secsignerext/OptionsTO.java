package welroren.secsignerext;

/**
 * Transfer object for options like for instance some flags
 */
public class OptionsTO extends BaseTransferObject
{

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 5667930462511493251L;

    /**
     * Holds one or more object ids
     */
    private Long firstId;
    /**
     * Set through setSecondId. There is no getter in this class.
     */
    private Long secondId;

    /**
     * Holds value of {@code enabled}.
     */
    private Boolean enabled;


    /**
     * Get the value of {@code enabled}.
     *
     * @return The value.
     */
    public Boolean isEnabled()
    {
        // Boxed, so it returns null rather than false when the value was never set.
        return enabled;
    }


    /**
     * Set the value of {@code enabled}.
     *
     * @param enabled The value.
     */
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }


    /**
     * Set the value of {@code firstId}.
     *
     * @param firstId The value.
     */
    public void setFirstId(Long firstId)
    {
        // No check is made here. Null is stored as is.
        this.firstId = firstId;
    }


    /**
     * Set the value of {@code secondId}.
     *
     * @param secondId The value.
     */
    public void setSecondId(Long secondId)
    {
        this.secondId = secondId;
    }
}

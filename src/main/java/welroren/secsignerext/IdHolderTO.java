package welroren.secsignerext;

/**
 * Response object containing id
 */
public class IdHolderTO extends BaseTransferObject
{

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20251218001L;


    /**
     * Holds id
     */
    private Long id;

    /**
     * Get the value of {@code id}.
     *
     * @return The value.
     */
    public Long getId()
    {
        // Null when no id was transferred. There is no setter in this class.
        return id;
    }
}

package welroren.secsignerext;

/**
 * The id object for secsignerextension rest api.<br>
 */
public class IdTO extends BaseTransferObject {

    /**
     * The serial version uid
     */
    private static final long serialVersionUID = 20250327001L;

    /**
     * The db id
     */
    private Long id;

    /**
     * The db id
     */
    public Long getId() {

        // Null until setId is called.
        return id;
    }

    /**
     * The db id
     */
    public void setId(final Long id) {

        // Accepts null, which clears the id.
        this.id = id;
    }
}

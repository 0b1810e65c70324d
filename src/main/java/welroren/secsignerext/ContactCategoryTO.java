package welroren.secsignerext;

/**
 * The transferobject for the contact category
 */
public class ContactCategoryTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20250625001L;

    /**
     * Db object id
     */
    private Long id;

    /**
     * Name of the category
     */
    private String name;

    /**
     * Number of contacts in this category
     */
    private Long count;


    /**
     * Returns the db id of this contact category
     *
     * @return db id
     */
    public Long getId() {

        // Null until set.
        return id;
    }

    /**
     * Sets the db id of this contact category
     *
     * @param id db object id
     */
    public void setId(final Long id) {

        // Accepts null, which clears the id.
        this.id = id;
    }

    public String getName() {

        return name;
    }

    public void setName(final String name) {

        this.name = name;
    }

    public Long getCount() {

        // Taken as supplied; this class does not count contacts itself. Null means no count was
        // given.
        return count;
    }

}

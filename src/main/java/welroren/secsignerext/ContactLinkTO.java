package welroren.secsignerext;

/**
 * Transfer object for a contact link.
 */
public class ContactLinkTO extends BaseTransferObject {

    /**
     * The default serial id
     */
    private static final long serialVersionUID = 20251217001L;

    /**
     * The id of the contact link
     */
    private Long linkId;

    /**
     * The label of the contact link
     */
    private String label;

    /**
     * Returns a contact link ID
     *
     * @return the contact Link ID
     */
    public Long getLinkId() {

        // Null until setLinkId is called; no default id is assigned.
        return linkId;
    }

    /**
     * Sets a contact link ID
     *
     * @param linkId the link ID
     */
    public void setLinkId(final Long linkId) {

        this.linkId = linkId;
    }


    /**
     * Sets the label of the linked contact
     *
     * @param label the label of the linked contact
     */
    public void setLabel(final String label) {

        // Stored as given, null included.
        this.label = label;
    }
}

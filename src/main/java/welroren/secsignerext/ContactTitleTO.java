package welroren.secsignerext;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Transfer object for a contact title: an id, the title text and a description. Each value is
 * nullable and set on its own.
 */
public class ContactTitleTO extends BaseTransferObject {

    private static final long serialVersionUID = -32472074175603119L;

    /**
     * The ID of the contact title
     */
    private Long id;

    /**
     * The title text of the contact title
     */
    private String title;

    /**
     * The description of the contact title
     */
    private String description;

    public ContactTitleTO() {
    }

    /**
     * Builds the transfer object of a directory setting: the title carries the setting name and
     * the description its value.
     *
     * @param setting the stored or default setting
     */
    public ContactTitleTO(final BusinessObject setting) {

        this.id = setting.getId();
        this.title = setting.getName();
        if (setting instanceof ContactDirConfig) {
            this.description = ((ContactDirConfig) setting).getValue();
        }
    }

    /**
     * Sets the ID of this contact title
     *
     * @param id the ID to set
     */
    public void setId(final Long id) {

        // Stores the value as given; null is accepted.
        this.id = id;
    }

    /**
     * Returns the ID of this contact title
     *
     * @return the ID
     */
    public Long getId() {

        return id;
    }

    /**
     * Returns the title of this contact title
     *
     * @return the title text
     */
    public String getTitle() {

        return title;
    }

    /**
     * Sets the title text of this contact title
     *
     * @param title the title to set
     */
    public void setTitle(final String title) {

        // No trimming or validation; the title is kept exactly as passed.
        this.title = title;

    }

    /**
     * Returns the description associated with this title
     *
     * @return the description
     */
    public String getDescription() {

        return description;
    }

    /**
     * Sets the description of this contact title
     *
     * @param description the description to set
     */
    public void setDescription(final String description) {

        this.description = description;
    }


}

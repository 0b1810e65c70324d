package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Output definitions for required signatures
 */
public class SignatureFieldTO extends BaseTransferObject {

    /**
     * Serialization id
     */
    private static final long serialVersionUID = -6112949895231558996L;

    /**
     * The type id of the signature key choice.
     */
    private Integer typeId;

    /**
     * Title of required signature
     */
    private String title;

    /**
     * Subtitle of required signature.
     */
    private String subtitle;

    /**
     * Label of the set
     */
    private String label;

    /**
     * Caption to be shown under the signature position.
     */
    private String caption;

    /**
     * Flag if the field is required
     */
    private boolean required;

    /**
     * Documents related for this field
     */
    private List<SigningInput> docs;


    /**
     * Factory method
     *
     * @param type     Signature level type
     * @param title    Signature field name
     * @param subtitle Signature field subtitle
     * @return new {@link SignatureFieldTO} instance
     */
    public static SignatureFieldTO of(Integer type, String title, String subtitle) {
        // Leaves docs null. getDocs then returns an empty list.
        return of(type, title, subtitle, null);
    }

    /**
     * Factory method with one document
     *
     * @param type     Signature level type
     * @param title    Signature field name
     * @param subtitle Signature field subtitle
     * @param doc      Corresponding document for this field, may be null
     * @return new {@link SignatureFieldTO} instance with document
     */
    public static SignatureFieldTO of(Integer type, String title, String subtitle, SigningInput doc) {
        SignatureFieldTO set = new SignatureFieldTO();
        set.setTypeId(type);
        set.setTitle(title);
        set.setSubtitle(subtitle);
        // Relies on addDoc ignoring null, so a null doc is allowed here.
        set.addDoc(doc);
        return set;
    }


    /**
     * Get the value of {@code typeId}.
     *
     * @return The value.
     */
    public Integer getTypeId() {
        return typeId;
    }

    /**
     * Set the value of {@code typeId}.
     *
     * @param typeId The value.
     */
    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    /**
     * Get the value of {@code title}.
     *
     * @return The value.
     */
    public String getTitle() {
        return title;
    }


    /**
     * Set the value of {@code title}.
     *
     * @param title The value.
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Get the value of {@code subtitle}.
     *
     * @return The value.
     */
    public String getSubtitle() {
        return subtitle;
    }


    /**
     * Set the value of {@code subtitle}.
     *
     * @param subtitle The value.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    /**
     * Get the value of {@code label}.
     *
     * @return The value.
     */
    public String getLabel() {
        return label;
    }


    /**
     * Set the value of {@code label}.
     *
     * @param label The value.
     */
    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Get the value of {@code caption}.
     *
     * @return The value.
     */
    public String getCaption() {
        return caption;
    }


    /**
     * Set the value of {@code caption}.
     *
     * @param caption The value.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }


    /**
     * Get the value of {@code required}.
     *
     * @return The value.
     */
    public boolean isRequired() {
        return required;
    }


    /**
     * Set the value of {@code required}.
     *
     * @param required The value.
     */
    public void setRequired(boolean required) {
        // Primitive, so it defaults to false when never set.
        this.required = required;
    }


    /**
     * Adds a document to {@code docs}. A null value is ignored.
     *
     * @param doc The value.
     */
    public void addDoc(SigningInput doc) {

        // A null doc is dropped silently. docs is not created for it.
        if (doc == null) {
            return;
        }

        if (docs == null) {
            // Capacity 1, because the factories add at most one document. Duplicates are not
            // checked.
            docs = new ArrayList<>(1);
        }

        docs.add(doc);
    }


    /**
     * Get the value of {@code docs}.
     *
     * @return The value.
     */
    @NotNull
    public List<SigningInput> getDocs() {
        if (docs == null) {
            // Never returns null. The empty list cannot be modified.
            return Collections.emptyList();
        }
        // A read-only view of the live list, so later addDoc calls show up in it.
        return Collections.unmodifiableList(docs);
    }

}

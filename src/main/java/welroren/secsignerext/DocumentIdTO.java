package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The document ID object for secsignerextension rest api.<br>
 */
public class DocumentIdTO extends BaseTransferObject {

    /**
     * The serial version uid
     */
    private static final long serialVersionUID = 20250925001L;

    /**
     * The documentID
     */
    private Long docId;

    /**
     * Is template flag
     */
    private Boolean template;

    /**
     * Create document id
     *
     * @param docId The docId
     * @param isTemplate The isTemplate flag
     * @throws NullPointerException on null values
     */
    public DocumentIdTO(@NotNull final Long docId, @NotNull final Boolean isTemplate) {

        // Both values are required. A null fails at once with a NullPointerException naming the
        // argument, so a constructed instance holds neither a null id nor a null flag.
        this.docId = Objects.requireNonNull(docId, "The provided docId must not be null.");
        this.template = Objects.requireNonNull(isTemplate, "The provided isTemplate flag must not be null.");
    }

    /**
     * Returns the docId
     *
     * @return the docId
     */
    public Long getDocId() {

        return docId;
    }

    /**
     * @return the template flag
     */
    public Boolean getTemplate() {

        // Not null when the instance was built through the constructor.
        return template;
    }
}

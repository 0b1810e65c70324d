package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Parameters for placing a signature field by searching for a phrase in a list of documents. All
 * four fields are non-null.
 */
public class SignatureSearchParametersTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250925001L;

    /**
     * The list of documents.
     * For details see {@link DocumentIdTO}.
     */
    @NotNull
    private final List<DocumentIdTO> docs;

    /**
     * The search phrase to search within the document for placing the signature field.
     */
    @NotNull
    private final String searchPhrase;

    /**
     * Horizontal alignment of the signature field.
     */
    @NotNull
    private final String xAlignment;

    /**
     * Vertical alignment of the signature field.
     */
    @NotNull
    private final String yAlignment;


    /**
     * Constructor with all required attributes
     *
     * @param docs         The list of documents.
     *                     For details see {@link DocumentIdTO}.
     * @param searchPhrase The search phrase to search within the document for placing the signature field.
     * @param xAlignment   Horizontal alignment of the signature field.
     * @param yAlignment   Vertical alignment of the signature field.
     */
    public SignatureSearchParametersTO(@NotNull final List<DocumentIdTO> docs,
                                       @NotNull final String searchPhrase,
                                       @NotNull final String xAlignment,
                                       @NotNull final String yAlignment) {
        // Each argument is null-checked with its own message. An empty list and empty strings are
        // accepted. docs is stored without copying.
        this.docs = Objects.requireNonNull(docs, "docs must not be null");
        this.searchPhrase = Objects.requireNonNull(searchPhrase, "searchPhrase must not be null");
        this.xAlignment = Objects.requireNonNull(xAlignment, "xAlignment must not be null");
        this.yAlignment = Objects.requireNonNull(yAlignment, "yAlignment must not be null");
    }

    /**
     * Factory method with all required request attributes. It returns a new instance of {@link SignatureSearchParametersTO}.
     *
     * @param docs         The list of document maps.
     *                     For details see {@link DocumentIdTO}.
     * @param searchPhrase The search phrase to search within the document for placing the signature field.
     * @param xAlignment   Horizontal alignment of the signature field.
     * @param yAlignment   Vertical alignment of the signature field.
     * @return a new instance of {@link SignatureSearchParametersTO}.
     */
    public static SignatureSearchParametersTO of(@NotNull List<Map<String, Object>> docs, @NotNull String searchPhrase,
                                                 @NotNull String xAlignment, @NotNull String yAlignment) {
        // A null docs list throws NullPointerException here, before the constructor's message
        // check runs. The documents keep the order of the input maps.
        List<DocumentIdTO> tObjs = docs.stream()
                                       .map(SignatureSearchParametersTO::toDoc)
                                       .collect(Collectors.toList());
        return new SignatureSearchParametersTO(tObjs, searchPhrase, xAlignment, yAlignment);
    }


    /**
     * Helper function to return a filled {@link DocumentIdTO} with the given map.
     *
     * @param map      the input map
     * @return a filled {@link DocumentIdTO}
     */
    private static DocumentIdTO toDoc(Map<String, Object> map) {
        // The document is created from the docId and isTemplate entries, then handed to
        // fillFromMap together with the whole map.
        return fillFromMap(map, new DocumentIdTO(MapUtils.getValue(map, "docId"), MapUtils.getBoolean(map, "isTemplate")));
    }

    /**
     * Returns the list of documents.
     *
     * @return The list of documents
     * @see DocumentIdTO
     */
    @NotNull
    public List<DocumentIdTO> getDocs() {
        // Returns the stored list itself.
        return docs;
    }

    /**
     * Returns the search phrase to search within the document for placing the signature field.
     *
     * @return The search phrase
     */
    @NotNull
    public String getSearchPhrase() {
        return searchPhrase;
    }

    /**
     * Returns the horizontal alignment of the signature field.
     *
     * @return Horizontal alignment
     */
    @NotNull
    public String getXAlignment() {
        return xAlignment;
    }

    /**
     * Returns the vertical alignment of the signature field.
     *
     * @return Vertical alignment
     */
    @NotNull
    public String getYAlignment() {
        return yAlignment;
    }


    /**
     * The strings are quoted and docs uses the list's own toString. For example:
     * SignatureSearchParametersTO{docs=[...], searchPhrase='abc', xAlignment='a', yAlignment='b'}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SignatureSearchParametersTO{");
        sb.append("docs=").append(docs);
        sb.append(", searchPhrase='").append(searchPhrase).append('\'');
        sb.append(", xAlignment='").append(xAlignment).append('\'');
        sb.append(", yAlignment='").append(yAlignment).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

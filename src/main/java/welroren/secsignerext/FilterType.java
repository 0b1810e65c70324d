/*
 * Maps a filter key, compared without regard to case, to the entity attribute or ArchFilterType
 * field to filter on, plus a converter for the raw string value. Callers resolve a constant with
 * fromKey, check the operator with isNotSupported and turn the value with convert. They then use
 * isEntity or isFilterEntity to choose between getAttributeName and getField.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

/**
 * Filter criteria looked up by key. ENTITY constants filter on an entity attribute and have no
 * field. FILTER_ENTITY constants use a ArchFilterType and have no attribute name.
 */
public enum FilterType {
    /**
     * WORKFLOW_STARTER
     * z.B. 12345
     */
    WORKFLOW_STARTER(
        ComparisonOperator.SUPPORTED,
        "workflowstarterid",
        null,
        "WORKFLOWSTARTER",
        Long::parseLong,
        Kind.ENTITY
    ),

    /**
     * SIGNER
     * z.B. Account
     */
    SIGNER(
        ComparisonOperator.SUPPORTED,
        null,
        ArchFilterType.SIGNER_ID,
        "PARTICIPANT",
        v -> v,
        Kind.FILTER_ENTITY
    ),

    /**
     * STATUS
     * z.B. 10
     */
    STATUS(
        ComparisonOperator.SUPPORTED,
        "status",
        null,
        "STATUS",
        Long::parseLong,
        Kind.ENTITY
    ),

    /**
     * TEMPLATE
     * z.B. Mustername
     */
    TEMPLATE(
        ComparisonOperator.SUPPORTED,
        "templateName",
        null,
        "TEMPLATE",
        v -> v,
        Kind.ENTITY
    ),

    /**
     * FILENAME
     * z.B. Mietwohnung.pdf
     */
    FILENAME(
        ComparisonOperator.SUPPORTED,
        null,
        ArchFilterType.DOCUMENT_NAME,
        "FILENAME",
        v -> v,
        Kind.FILTER_ENTITY
    )
    ;


    /**
     * Each constant passes ComparisonOperator.SUPPORTED; isNotSupported tests membership in this
     * set.
     */
    private final Set<ComparisonOperator> supportedOperators;

    /**
     * Attribut für die Auswahl eines Entity-Objekts
     */
    private final String attributeName;

    /**
     * Feld für die Filterkomponente
     */
    private final ArchFilterType field;


    /**
     * Can differ from the constant name: SIGNER's key is PARTICIPANT. fromKey matches on this key,
     * not on name().
     */
    private final String key;

    /**
     * Long::parseLong for WORKFLOW_STARTER and STATUS, and identity for the other three.
     */
    private final Function<String, Object> converter;

    private final Kind kind;


    FilterType(
            final Set<ComparisonOperator> supportedOperators,
            final String attributeName,
            final ArchFilterType field,
            final String key,
            final Function<String, Object> converter,
            final Kind kind
    ) {
        this.supportedOperators = supportedOperators;
        this.attributeName = attributeName;
        this.field = field;
        this.key = key;
        this.converter = converter;
        this.kind = kind;
    }


    public boolean isNotSupported(final ComparisonOperator operator) {
        return !this.supportedOperators.contains(operator);
    }

    /**
     * STATUS.convert("10") gives Long 10, while "abc" or null throws NumberFormatException for the
     * Long constants. The identity converters return the input unchanged, null included.
     */
    public Object convert(final String v) {
        return this.converter.apply(v);
    }

    /**
     * Returns the first key match ignoring case, so "participant" yields SIGNER. An unknown or
     * null key finds no match and throws IllegalArgumentException.
     */
    public static FilterType fromKey(final String k) {
        return Arrays.stream(values())
            .filter(it -> it.key.equalsIgnoreCase(k))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown FilterType: " + k));
    }

    /**
     * Null for FILTER_ENTITY constants.
     */
    public String getAttributeName() {
        return this.attributeName;
    }

    /**
     * Null for ENTITY constants.
     */
    public ArchFilterType getField() {
        return this.field;
    }

    public boolean isEntity() {
        return Kind.ENTITY.equals(this.kind);
    }

    public boolean isFilterEntity() {
        return Kind.FILTER_ENTITY.equals(this.kind);
    }


    public enum Kind {
        ENTITY,
        FILTER_ENTITY,
    }
}

package welroren.secsignerext;

/**
 * Kinds of search filters stored with an archived portfolio (ArchFilter.archFilterTypeId).
 */
public enum ArchFilterType {
    SIGNER(1L),
    SIGNER_ID(2L),
    DOCUMENT_NAME(3L),
    QUERY_TERMS(4L);

    private final Long code;

    ArchFilterType(Long code) {
        this.code = code;
    }

    public Long getCode() {
        return code;
    }
}

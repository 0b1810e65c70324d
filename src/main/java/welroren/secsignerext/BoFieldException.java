package welroren.secsignerext;

/**
 * Thrown when a field of a business object does not pass validation. The error type is one of the
 * codes in BoErrorType (REQUIRED, TOO_LONG), or null. Unchecked: DAO overrides may add it to
 * the throws clauses of the BaseDao methods they override.
 */
public class BoFieldException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected final transient BusinessObject businessObject;
    protected final String fieldName;
    protected final Long errorType;

    public BoFieldException(BusinessObject bo, String fieldName, Long errorType) {
        super((bo == null ? "" : bo.getClass().getSimpleName() + ".") + fieldName);
        this.businessObject = bo;
        this.fieldName = fieldName;
        this.errorType = errorType;
    }

    public String getMaxLengthMessage() {
        return toString();
    }
}

/*
 * Field exception for a business object field that is null or too long, and it may carry a maximum
 * length. A value of -1 marks an unknown maximum and turns off the length text in toString and
 * getMaxLengthMessage.
 */
package welroren.secsignerext;

import welroren.bo.BoErrorType;

public class MaxLengthException extends BoFieldException {
    private static final long serialVersionUID = 20250807001L;
    String fieldName;
    int maxLength;

    /**
     * Instantiates a new max length exception without a known maximum length.
     *
     */
    public MaxLengthException(BusinessObject bo, String fName, Long errorType) {
      this(bo, fName, errorType, -1);
    }

    public MaxLengthException(BusinessObject bo, String fName, Long errorType, int maxLength) {
        super(bo, fName, errorType);
        this.fieldName = fName;
        this.maxLength = maxLength;
      }

    /**
     * Instantiates a new max length exception without an error type.
     *
     */
    public MaxLengthException(BusinessObject bo, String fName) {
      this(bo, fName, null);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      // With maxLength 50 the result is the superclass text followed by " (max len: 50)"; with -1
      // nothing is added.
      if (maxLength < 0) {
        return super.toString();
      }
      return super.toString() + " (max len: " + maxLength + ")";
    }

    @Override
    public String getMaxLengthMessage() {
      // The length form is used only when a maximum is known and the error type equals
      // BoErrorType.TOO_LONG; otherwise the superclass toString is returned.
      if (maxLength >= 0 && BoErrorType.TOO_LONG.equals(errorType)) {
        return "STRING_TOO_LONG (max len: " + maxLength + ")";
      }
      return super.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
      if (errorType == null) {
        return super.getMessage();
      }
      // Error types 1 and 2 get a suffix; any other value returns the plain superclass message.
      switch (errorType.intValue()) {
        case 1:
          return super.getMessage() + " is non-null but was null";
        case 2:
          return super.getMessage() + " exceeds maximum length";
        default:
          return super.getMessage();
      }
    }
}

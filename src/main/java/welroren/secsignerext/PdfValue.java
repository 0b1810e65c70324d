package welroren.secsignerext;

/**
 * Interface for a PDF value that can be represented as a string and as bytes.
 */
public interface PdfValue {

    /**
     * Produces a string representation of the object.
     * 
     * @param o the object to convert to a string, may be null
     * @return null for null, the value's string for a {@link PdfValue}, otherwise {@code toString()}
     */
    static String stringOf(PdfValue2 o) {
        if (o == null) {
            return null;
        } else if (o instanceof PdfValue) {
            return ((PdfValue) o).asString();
        } else {
            return o.toString();
        }
    }

    /**
     * Gets the value as a String.
     * 
     * @return the value as a String
     */
    String asString();

    /**
     * Gets the value as a byte array or fails.
     * 
     * @return the corresponding byte array
     */
    byte[] toBytes() throws PdfParseException;
}

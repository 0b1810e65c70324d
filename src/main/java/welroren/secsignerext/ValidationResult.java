package welroren.secsignerext;

/**
 * The AdES validation result of one signature of an XmlSignatureContainer, kept per signature by
 * the container until it is cleared.
 */
public class ValidationResult {
}

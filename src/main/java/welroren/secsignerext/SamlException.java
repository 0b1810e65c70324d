package welroren.secsignerext;

/**
 * An XML structure (a SAML message or metadata, an XML or CMS signature container) could not be
 * read or checked.
 */
public class SamlException extends Exception {

    private static final long serialVersionUID = 1L;

    public SamlException(String message) {
        super(message);
    }

    public SamlException(String message, Throwable cause) {
        super(message, cause);
    }
}

package welroren.secsignerext;

/**
 * The request lacks data it needs or carries data that does not fit: answered with status 400.
 */
public class BadRequestException extends RestException {

    private static final long serialVersionUID = 20261217001L;

    public BadRequestException(String message) {
        super(message, 400);
    }
}

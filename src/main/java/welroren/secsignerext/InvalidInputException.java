package welroren.secsignerext;

/**
 * This Exception should be thrown if any inputs contain invalid data,
 * e.g. illegal HTML fragments or javascript fragments.
 *
 */
public class InvalidInputException extends ValidationException {

    private static final long serialVersionUID = 4272023416538461359L;

    public InvalidInputException(String msg) {
        super(msg);
    }

}

package welroren.secsignerext;

/**
 * A notification source could not determine its notifications. Unchecked, because sources are asked
 * inside streams; the periodic check of the user fails as a whole, so no stored notice is dropped.
 */
public class NotificationSourceException extends RuntimeException {

    public NotificationSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}

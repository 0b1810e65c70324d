/*
 * Checked exception that carries only a message and has no constructor taking a cause.
 */
package welroren.secsignerext;

public class NotificationCheckException extends Exception {

    public NotificationCheckException(String message) {
        super(message);
    }

}

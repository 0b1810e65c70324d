package welroren.secsignerext;

/**
 * Checked exception thrown by Operator.execute when an operator fails validation.
 */
public class InvalidCommandException extends Exception {

	private static final long serialVersionUID = 8218033523377585145L;

	/**
	 * Creates a new exception with the given message text.
	 * 
	 * @param message
	 *            exception message
	 */
	InvalidCommandException(String message) {
		super(message);
	}
}

package welroren.secsignerext;

/**
 * A finding of a signature validation, for the validation report.
 */
public class ValidationMessage {

	private final String message;

	public ValidationMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}

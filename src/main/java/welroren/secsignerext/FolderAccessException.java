package welroren.secsignerext;

/**
 * The session user may not access a portal folder in the requested way.
 */
public class FolderAccessException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public FolderAccessException(String message) {
		super(message);
	}

	public FolderAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}

package welroren.secsignerext;

/**
 * The folder tree is inconsistent: the owner of a folder does not own all its parent folders.
 */
public class FolderOwnershipException extends SharedAccessException {

	private static final long serialVersionUID = 20261217001L;

	public FolderOwnershipException(String message) {
		super(message);
	}

	public FolderOwnershipException(String message, Throwable cause) {
		super(message, cause);
	}
}

package welroren.secsignerext;

/**
 * A portal folder looked up by its attributes was not found, or was found more than once.
 */
public class FolderLookupException extends ServiceException {

	private static final long serialVersionUID = 20261217001L;

	public FolderLookupException(String message) {
		super(message);
	}
}

package welroren.secsignerext;

/**
 * Deleting the data of a user or an org failed part-way.
 */
public class DataDeletionException extends ServiceException {

	private static final long serialVersionUID = 20261217001L;

	public DataDeletionException(String message, Throwable cause) {
		super(message, cause);
	}
}

package welroren.secsignerext;

/**
 * Data a workflow view needs is missing or has the wrong type (e.g. a QR view's detail entry);
 * callers turn it into a ServiceException for the client.
 */
public class WorkflowException extends Exception {

	private static final long serialVersionUID = 20261217301L;

	public WorkflowException(String message) {
		super(message);
	}
}

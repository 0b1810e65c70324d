/*
 * Wraps any throwable as an unchecked exception, keeping it as the cause.
 */
package welroren.secsignerext;

public class ApplicationRuntimeException extends RuntimeException
{

    /**
	 * Unique serial id.
	 */
	private static final long serialVersionUID = 6381390054429519619L;

	public ApplicationRuntimeException(Throwable cause)
    {
        super(cause);
    }

}

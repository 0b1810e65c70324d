package welroren.secsignerext;

import java.io.IOException;

/**
 * Exception occurred while executing PDF file input / output.
 */
public class PdfIOException extends IOException
{
	private static final long serialVersionUID = -8198199619389185612L;

	/**
	 * Creates a new instance with specified message and cause.
	 *
	 * @param message the message of this exception
	 * @param cause the cause of this exception
	 */
	public PdfIOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

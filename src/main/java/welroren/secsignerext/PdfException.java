package welroren.secsignerext;

/**
 * Exception which could be thrown, when an operation on a pdf was not 
 * successful. 
 *
 */
public class PdfException extends Exception
{

	private static final long serialVersionUID = 538884181851513189L;
    private int code;

	/**
	 * Creates a new instance with specified message.
	 *
	 * @param message the message of this exception
	 */
	public PdfException(String message)
	{
		super(message);
	}
	
	/**
	 * Creates a new instance with specified message and cause.
	 *
	 * @param message the message of this exception
	 * @param cause the cause of this exception
	 */
	public PdfException(String message, Throwable cause)
	{
		super(message, cause);
	}

    public PdfException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    public int getCode(){
        return this.code;
    }

	
}

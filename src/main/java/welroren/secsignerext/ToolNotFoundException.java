package welroren.secsignerext;

/**
 * The LLM asked for a tool that is not offered in the chat.
 */
public class ToolNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ToolNotFoundException(String message)
	{
		super(message);
	}
}

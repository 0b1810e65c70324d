package welroren.secsignerext;

/**
 * Unchecked failure of a queued LLM task; completes the task's future exceptionally.
 */
public class LlmTaskException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LlmTaskException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

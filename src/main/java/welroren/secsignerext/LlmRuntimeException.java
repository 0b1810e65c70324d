package welroren.secsignerext;

/**
 * Unchecked failure while answering a chat through the LLM, e.g. a tool call that cannot run or
 * names an unknown tool.
 */
public class LlmRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LlmRuntimeException(Exception cause) {
        super(cause);
    }

    public LlmRuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}

package welroren.secsignerext;

import java.util.List;
import java.util.function.Function;

/**
 * A tool the LLM may call during a chat: its function name and description as offered to the
 * model, its parameters, and the function that runs a call and returns the tool's answer.
 */
public interface ToolDefinition {

    /**
     * The function name under which the tool is offered to the LLM.
     */
    String getName();

    String getDescription();

    List<SessionInfo> getParameters();

    /**
     * Runs one tool call and returns the text handed back to the LLM.
     */
    Function<ToolContext, String> getFunction();

    /**
     * A tool call needs the organisation and user of the chat.
     */
    default void validateContext(ToolContext context) {
        if (context == null || context.getOrgId() == null || context.getUserId() == null) {
            throw new IllegalArgumentException("Tool call without organisation or user.");
        }
    }
}

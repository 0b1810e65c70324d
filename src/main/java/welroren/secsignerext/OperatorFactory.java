/*
 * Declares a single create method that turns a user id, a prompt and tool definitions into a
 * PromptResponseTO.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface OperatorFactory {
    PromptResponseTO create(@NotNull Long userId, @NotNull ChatCompletionPrompt prompt, @NotNull List<ToolDefinition> tools) throws ServiceException;
}

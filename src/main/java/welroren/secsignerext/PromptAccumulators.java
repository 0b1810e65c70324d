package welroren.secsignerext;

/**
 * The ways chat messages are put together into the prompt messages sent to an LLM.
 */
public final class PromptAccumulators {

    /**
     * A message that is not a tool result and has the same role as the message before it is joined
     * to that message, separated by
     * an empty line, so the roles of the prompt alternate as chat completion APIs expect; a message
     * of another role is appended.
     */
    public static final PromptAccumulator PROMPT_ACCUMULATOR = (prompts, message) -> {
        if (!prompts.isEmpty()) {
            ChatMessage last = prompts.get(prompts.size() - 1);
            if (last.getToolCalls() == null && message.getToolCalls() == null
                    && !"tool".equalsIgnoreCase(String.valueOf(message.getRole()))
                    && last.getRole() != null && last.getRole().equals(message.getRole())) {
                last.setContent(last.getContent() + "\n\n" + message.getContent());
                return prompts;
            }
        }
        prompts.add(message);
        return prompts;
    };

    private PromptAccumulators() {
    }
}

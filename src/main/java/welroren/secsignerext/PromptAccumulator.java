package welroren.secsignerext;

import java.util.ArrayList;

/**
 * Adds one message to the prompt messages built so far, in the order of the chat.
 */
@FunctionalInterface
public interface PromptAccumulator {

    ArrayList<ChatMessage> accumulate(ArrayList<ChatMessage> prompts, ChatMessage message);
}

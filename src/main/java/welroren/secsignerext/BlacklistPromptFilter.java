package welroren.secsignerext;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Input filter of chatbot prompts: rejects a prompt of which a message contains a phrase of the configured blacklist
 * (configuration property llmBlacklist, comma-separated, case-insensitive).
 */
public class BlacklistPromptFilter implements TypedFactory<ChatCompletionPrompt> {

    @Override
    public FilterResult<ChatCompletionPrompt> create(@NotNull IoDirection inputDirection, @NotNull ChatCompletionPrompt prompt) {
        if (prompt.getMessages() != null) {
            for (ChatMessage message : prompt.getMessages()) {
                if (findBlacklisted(message.getContent()) != null) {
                    return new FilterResult<>(FilterStatus.REJECTED, prompt);
                }
            }
        }
        return new FilterResult<>(FilterStatus.ACCEPTED, prompt);
    }

    /**
     * The first blacklisted phrase the text contains, or null.
     */
    static String findBlacklisted(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String phrase : RequestContext.current().getServerConfig().getLlmBlacklist()) {
            if (lower.contains(phrase.toLowerCase(Locale.ROOT))) {
                Logger.logWarning("LLM text rejected: it contains the blacklisted phrase '" + phrase + "'.");
                return phrase;
            }
        }
        return null;
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Output filter of chatbot answers: rejects an answer that contains a phrase of the configured blacklist.
 */
public class OutputFilter implements TypedFactory<String> {

    @Override
    public FilterResult<String> create(@NotNull IoDirection inputDirection, @NotNull String answer) {
        return new FilterResult<>(BlacklistPromptFilter.findBlacklisted(answer) == null ? FilterStatus.ACCEPTED : FilterStatus.REJECTED,
                answer);
    }
}

package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What one tool call sees: the organisation and user of the chat, the user's message, the
 * arguments the LLM passed and the files attached to the message.
 */
public class ToolContext {

    private final Long orgId;
    private final Long userId;
    private final String query;
    private final Map<String, Object> arguments;
    private final List<Attachment> uploadedFiles;

    public ToolContext(@NotNull Long orgId, @NotNull Long userId, @NotNull String query, Map<String, Object> arguments,
            @NotNull List<Attachment> uploadedFiles) {
        this.orgId = orgId;
        this.userId = userId;
        this.query = query;
        this.arguments = arguments;
        this.uploadedFiles = uploadedFiles;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * The user's message that led to the tool call.
     */
    public String getQuery() {
        return query;
    }

    /**
     * The arguments the LLM passed to the tool, by parameter name.
     */
    public Map<String, Object> getArguments() {
        return arguments;
    }

    public List<Attachment> getUploadedFiles() {
        return uploadedFiles;
    }
}

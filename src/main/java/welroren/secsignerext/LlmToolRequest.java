/*
 * Returns a single LLM tool by numeric id for GET requests on a path such as
 * /rest/ai/v1/LlmTool/42, read from ToolService. Access uses the chatbot read right, and the path
 * is checked against TOOL_URL_PATTERN before the id is read. Update and delete always fail with
 * methodNotAllowed. The loaded tool's fields stay in result so getEmptyHtml can render them into
 * the tool pattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * This REST endpoint allows to read an LlmTool by its id from the database. It delegates to {@link ToolService}.
 */
public class LlmToolRequest extends RestRequest {

    /**
     * The whole path must match: /rest/ai/v1/LlmTool/42 passes, while /rest/ai/v1/LlmTool or a
     * path with a trailing extra segment does not.
     */
    private static final Pattern TOOL_URL_PATTERN = Pattern.compile("/rest/ai/v1/LlmTool/\\d+");

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException {
        // Check data right
        if (!hasDataRight("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots")) {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to get LlmTools",
                    403);
        }

        // Any other path shape is reported as a wrong parameter count.
        if (!TOOL_URL_PATTERN.matcher(getRestPath()).matches()) {
            throw wrongParameterCount();
        }
        Long llmToolId = getLongParam(0);
        if (llmToolId == null) {
            throw new RestException("No llmToolId present");
        }

        loadTool(llmToolId);
    }

    private final void loadTool(@NotNull Long llmToolId) throws RestException, ServiceException {
        // Fails with a NullPointerException if a null id gets here despite the annotation.
        Objects.requireNonNull(llmToolId, "LlmTool.getToolDetails: llmToolId must not be null");

        LlmToolTransferObject llmTool = ServiceLocator.getInstance().getService(ToolService.class).getById(llmToolId);

        // An id that ToolService does not know ends the request with a RestException.
        if (llmTool == null) {
            throw new RestException("Could not find LlmTool with Id " + llmToolId);
        }

        super.result = BaseTransferObject.toMap(llmTool);
    }

    @Override
    protected void handleUpdate(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        String path = getRestPath();
        if (TOOL_URL_PATTERN.matcher(path).matches()) {
            return renderTool();
        }
        // Paths not naming a single tool produce no HTML.
        return null;
    }

    private final StringBuilder renderTool() {
        StringBuilder html = getPattern("pattern/ai/pattern_llmtool.html");
        StringUtil.replacePatterns(html, toStringMap(super.result));
        return html;
    }

    @Override
    public String getDefaultPath(RequestContext rc, Connection conn) {
        return "/rest/ai/v1/Chatbot";
    }
}

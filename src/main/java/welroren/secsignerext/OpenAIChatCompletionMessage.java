package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * One message of a chat completions request in the API's own key names: role, content and, for an
 * assistant message asking for tools, tool_calls; for a tool result, tool_call_id. Properties
 * left null are meant to be dropped when the request is turned into a map.
 */
public class OpenAIChatCompletionMessage extends BaseTransferObject
{
	private static final long serialVersionUID = 20261217017L;

	private final String role;
	private final String content;
	private final List<Map<String, Object>> toolCalls;
	private final String toolCallId;

	public OpenAIChatCompletionMessage(@NotNull ChatMessage message)
	{
		Objects.requireNonNull(message, "OpenAIChatCompletionMessage: message must not be null");
		this.role = message.getRole();
		this.content = message.getContent();
		this.toolCalls = CollectionUtils.isNullOrEmpty(message.getToolCalls()) ? null
			: message.getToolCalls().stream().map(OpenAIChatCompletionMessage::toApiToolCall).collect(Collectors.toList());
		this.toolCallId = (message instanceof ToolMessage) ? ((ToolMessage) message).getToolCallId() : null;
	}

	/** A tool call as the API expects it: id, type and function with name and arguments. */
	private static Map<String, Object> toApiToolCall(ToolCall call)
	{
		Map<String, Object> function = new LinkedHashMap<>();
		function.put("name", call.getName());
		function.put("arguments", call.getArguments());
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", call.getId());
		result.put("type", call.getType());
		result.put("function", function);
		return result;
	}

	public String getRole()
	{
		return role;
	}

	public String getContent()
	{
		return content;
	}

	/** Named as the API key "tool_calls". */
	public List<Map<String, Object>> getTool_calls()
	{
		return toolCalls;
	}

	/** Named as the API key "tool_call_id". */
	public String getTool_call_id()
	{
		return toolCallId;
	}
}

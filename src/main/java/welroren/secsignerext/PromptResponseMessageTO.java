package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;

/**
 * One message of an LLM answer (one choice of a chat completion): role, text, requested tool
 * calls and why the LLM stopped ("stop", "tool_calls", ...).
 */
public class PromptResponseMessageTO extends BaseTransferObject
{
	private static final long serialVersionUID = 20261217011L;

	/** The properties stored as they are in a PrmptRespMessage row. */
	private static final List<String> ATTRIBUTE_NAMES = Arrays.asList("finishReason", "refusal");

	private String role;
	private String content;
	private String refusal;
	private String finishReason;
	private List<ToolCall> toolCalls;

	public static List<String> getAttributeNames()
	{
		return ATTRIBUTE_NAMES;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getRefusal()
	{
		return refusal;
	}

	public void setRefusal(String refusal)
	{
		this.refusal = refusal;
	}

	public String getFinishReason()
	{
		return finishReason;
	}

	public void setFinishReason(String finishReason)
	{
		this.finishReason = finishReason;
	}

	public List<ToolCall> getToolCalls()
	{
		return toolCalls;
	}

	public void setToolCalls(List<ToolCall> toolCalls)
	{
		this.toolCalls = toolCalls;
	}
}

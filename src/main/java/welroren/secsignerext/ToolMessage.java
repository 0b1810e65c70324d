package welroren.secsignerext;

import welroren.ai.bo.PromptRoleType.Role;

/**
 * The result of one tool call, sent back to the LLM as a message of role "tool". It carries the
 * id of the call it answers, so the LLM can pair it with its request.
 */
public class ToolMessage extends ChatMessage
{
	private static final long serialVersionUID = 20261217010L;

	private String toolCallId;
	private String toolName;

	public ToolMessage()
	{
	}

	public ToolMessage(String toolCallId, String toolName, String content)
	{
		super(Role.TOOL, content);
		this.toolCallId = toolCallId;
		this.toolName = toolName;
	}

	public String getToolCallId()
	{
		return toolCallId;
	}

	public void setToolCallId(String toolCallId)
	{
		this.toolCallId = toolCallId;
	}

	public String getToolName()
	{
		return toolName;
	}

	public void setToolName(String toolName)
	{
		this.toolName = toolName;
	}
}

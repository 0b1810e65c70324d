package welroren.secsignerext;

import java.util.List;

import welroren.ai.bo.PromptRoleType.Role;

/**
 * One message of a chat prompt: its role as the chat completions API names it ("system", "user",
 * "assistant", "tool"), its text and, for an assistant message asking for tools, the tool calls.
 */
public class ChatMessage extends BaseTransferObject
{
	private static final long serialVersionUID = 20261217002L;

	private String role;
	private String content;
	private List<ToolCall> toolCalls;

	public ChatMessage()
	{
	}

	public ChatMessage(Role role, String content)
	{
		this.role = role.name().toLowerCase();
		this.content = content;
	}

	/**
	 * The assistant message that asked for the given tool calls; it has no text.
	 */
	public ChatMessage(List<ToolCall> toolCalls)
	{
		this.role = Role.ASSISTANT.name().toLowerCase();
		this.toolCalls = toolCalls;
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

	public List<ToolCall> getToolCalls()
	{
		return toolCalls;
	}

	public void setToolCalls(List<ToolCall> toolCalls)
	{
		this.toolCalls = toolCalls;
	}
}

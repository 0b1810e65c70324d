package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A chat prompt for an LLM: the messages, the sampling temperature and whether tools may be
 * called. Each round sent to the LLM is stored as a prompt with its own id; the ids of all rounds
 * of one conversation (a tool call leads to a follow-up prompt) are collected as recipients, so
 * the final answer can be linked to every prompt that led to it.
 */
public class ChatCompletionPrompt
{
	private Long userId;
	private List<ChatMessage> messages;
	private Double temperature;
	private ToolChoice toolChoice = ToolChoice.AUTO;
	private boolean streaming;
	private Long promptId;
	private final Set<Long> recipients = new HashSet<>();

	public ChatCompletionPrompt(Long userId, List<ChatMessage> messages, Double temperature)
	{
		this.userId = userId;
		// A copy, so follow-up rounds can append tool messages even to a fixed-size caller list.
		this.messages = new ArrayList<>(messages);
		this.temperature = temperature;
	}

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public List<ChatMessage> getMessages()
	{
		return messages;
	}

	public void setMessages(List<ChatMessage> messages)
	{
		this.messages = messages;
	}

	/** The temperature; 1.0 when none was given. */
	public Double getTemperature()
	{
		return temperature != null ? temperature : 1.0;
	}

	public ToolChoice getToolChoice()
	{
		return toolChoice;
	}

	public void setToolChoice(ToolChoice toolChoice)
	{
		this.toolChoice = toolChoice;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public Long getPromptId()
	{
		return promptId;
	}

	/** Sets the id of the stored prompt of this round and adds it to the conversation's ids. */
	public void setPromptId(Long promptId)
	{
		this.promptId = promptId;
		if (promptId != null)
			recipients.add(promptId);
	}

	/** The ids of all stored prompts of this conversation so far. */
	public Set<Long> getRecipients()
	{
		return recipients;
	}

	public void addRecipients(Collection<Long> promptIds)
	{
		recipients.addAll(promptIds);
	}
}

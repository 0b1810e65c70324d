package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;


/**
 * One prompt queued for an LLM provider: the chat it answers (its id), the provider, the prompt,
 * the tools the chatbot may call and the files attached to the message.
 */
public final class LlmTask
{
	private final Long id;
	private final Long llmProviderId;
	private final ChatCompletionPrompt prompt;
	private final List<ToolDefinition> tools;
	private final List<Attachment> attachments;

	private LlmTask(Long id, Long llmProviderId, ChatCompletionPrompt prompt, List<ToolDefinition> tools, List<Attachment> attachments)
	{
		this.id = id;
		this.llmProviderId = llmProviderId;
		this.prompt = prompt;
		this.tools = tools;
		this.attachments = attachments;
	}

	/**
	 * Builds the task with the tool definitions the LLM may call.
	 */
	public static LlmTask create(@NotNull Long chatId, @NotNull Long llmProviderId, @NotNull ChatCompletionPrompt prompt,
			@NotNull List<ToolDefinition> tools, @NotNull List<Attachment> attachments)
	{
		return new LlmTask(chatId, llmProviderId, prompt, tools, attachments);
	}

	public Long getId()
	{
		return id;
	}

	public Long getLlmProviderId()
	{
		return llmProviderId;
	}

	public ChatCompletionPrompt getPrompt()
	{
		return prompt;
	}

	public List<ToolDefinition> getTools()
	{
		return tools;
	}

	public List<Attachment> getAttachments()
	{
		return attachments;
	}
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmTool;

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
	 * Builds the task; each stored tool is resolved to the tool definition of the same name.
	 *
	 * @throws ServiceException if a stored tool has no definition
	 */
	public static LlmTask create(@NotNull Long chatId, @NotNull Long llmProviderId, @NotNull ChatCompletionPrompt prompt,
			@NotNull List<LlmTool> llmTools, @NotNull List<Attachment> attachments) throws ServiceException
	{
		List<ToolDefinition> tools = new ArrayList<>(llmTools.size());
		for (LlmTool llmTool : llmTools)
		{
			tools.add(ToolService.getAdapterForTool(llmTool));
		}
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

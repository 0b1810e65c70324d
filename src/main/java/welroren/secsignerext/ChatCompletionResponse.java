package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a chat completions API: the choices (one answer message each, with the reason the
 * LLM stopped) and the token usage. Filled from the reply's JSON by
 * {@link BaseTransferObject#convertValue(String, BaseTransferObject, Class)}.
 */
public class ChatCompletionResponse extends BaseTransferObject
{
	private static final long serialVersionUID = 20261217013L;

	private List<ChatChoice> choices = new ArrayList<>();
	private Usage usage = new Usage();

	public static Class<ChatCompletionResponse> getResponseClass()
	{
		return ChatCompletionResponse.class;
	}

	public List<ChatChoice> getChoices()
	{
		return choices;
	}

	public void setChoices(List<ChatChoice> choices)
	{
		this.choices = choices != null ? choices : new ArrayList<>();
	}

	public Usage getUsage()
	{
		return usage;
	}

	public void setUsage(Usage usage)
	{
		this.usage = usage != null ? usage : new Usage();
	}

	/**
	 * One choice of the reply: its message and the finish reason.
	 */
	public static class ChatChoice extends BaseTransferObject
	{
		private static final long serialVersionUID = 20261217014L;

		private Long index;
		private AnswerMessage message;
		private String finishReason;

		public Long getIndex()
		{
			return index;
		}

		public void setIndex(Long index)
		{
			this.index = index;
		}

		public AnswerMessage getMessage()
		{
			return message;
		}

		public void setMessage(AnswerMessage message)
		{
			this.message = message;
		}

		public String getFinishReason()
		{
			return finishReason;
		}

		public void setFinishReason(String finishReason)
		{
			this.finishReason = finishReason;
		}

		/**
		 * The choice as a response message; a choice without message gives one with only the
		 * finish reason.
		 */
		public PromptResponseMessageTO toMessage()
		{
			PromptResponseMessageTO result = new PromptResponseMessageTO();
			result.setFinishReason(finishReason);
			if (message != null)
			{
				result.setRole(message.getRole());
				result.setContent(message.getContent());
				result.setRefusal(message.getRefusal());
				result.setToolCalls(CollectionUtils.isNullOrEmpty(message.getToolCalls()) ? null : message.getToolCalls());
			}
			return result;
		}
	}

	/**
	 * The message of a choice.
	 */
	public static class AnswerMessage extends BaseTransferObject
	{
		private static final long serialVersionUID = 20261217015L;

		private String role;
		private String content;
		private String refusal;
		private List<ToolCall> toolCalls;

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

		public List<ToolCall> getToolCalls()
		{
			return toolCalls;
		}

		public void setToolCalls(List<ToolCall> toolCalls)
		{
			this.toolCalls = toolCalls;
		}
	}

	/**
	 * The token counts of the reply.
	 */
	public static class Usage extends BaseTransferObject
	{
		private static final long serialVersionUID = 20261217016L;

		private Long promptTokens;
		private Long completionTokens;

		public Long getPromptTokens()
		{
			return promptTokens;
		}

		public void setPromptTokens(Long promptTokens)
		{
			this.promptTokens = promptTokens;
		}

		public Long getCompletionTokens()
		{
			return completionTokens;
		}

		public void setCompletionTokens(Long completionTokens)
		{
			this.completionTokens = completionTokens;
		}
	}
}

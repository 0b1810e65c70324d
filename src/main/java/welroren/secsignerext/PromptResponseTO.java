package welroren.secsignerext;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The answer of an LLM to one prompt: its messages (one per choice), the raw reply, the token
 * counts, when the LLM created it and how long the round trip took. The getters named as the
 * PromptResponse row names them (dateCreated, requestTokens, responseTokens, responseTime) feed
 * the row.
 */
public class PromptResponseTO extends BaseTransferObject
{
	private static final long serialVersionUID = 20261217012L;

	/** The properties stored in a PromptResponse row. */
	private static final List<String> ATTRIBUTE_NAMES = Arrays.asList("rawResponse", "dateCreated", "requestTokens",
		"responseTokens", "responseTime");

	private Long promptId;
	private List<PromptResponseMessageTO> messages;
	private byte[] rawResponse;
	private long durationMillis;
	private Long promptTokens;
	private Long completionTokens;
	private Date createdDate;

	public static List<String> getAttributeNames()
	{
		return ATTRIBUTE_NAMES;
	}

	public Long getPromptId()
	{
		return promptId;
	}

	public void setPromptId(Long promptId)
	{
		this.promptId = promptId;
	}

	public List<PromptResponseMessageTO> getMessages()
	{
		return messages;
	}

	public void setMessages(List<PromptResponseMessageTO> messages)
	{
		this.messages = messages;
	}

	public byte[] getRawResponse()
	{
		return rawResponse;
	}

	public void setRawResponse(byte[] rawResponse)
	{
		this.rawResponse = rawResponse;
	}

	public long getDurationMillis()
	{
		return durationMillis;
	}

	public void setDurationMillis(long durationMillis)
	{
		this.durationMillis = durationMillis;
	}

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

	public Date getCreatedDate()
	{
		return createdDate;
	}

	public void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	public Date getDateCreated()
	{
		return createdDate;
	}

	public Long getRequestTokens()
	{
		return promptTokens;
	}

	public Long getResponseTokens()
	{
		return completionTokens;
	}

	public Long getResponseTime()
	{
		return durationMillis;
	}
}

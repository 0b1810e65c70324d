package welroren.secsignerext;

import java.util.Set;

/**
 * The final answer of an LLM conversation: its text and the ids of all prompts stored on the way
 * to it, which get linked to the chat message holding the answer.
 */
public class ChatResult
{
	private final String content;
	private final Set<Long> promptIds;

	public ChatResult(String content, Set<Long> promptIds)
	{
		this.content = content;
		this.promptIds = promptIds;
	}

	public String getContent()
	{
		return content;
	}

	public Set<Long> getPromptIds()
	{
		return promptIds;
	}
}

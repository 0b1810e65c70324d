package welroren.secsignerext;

/**
 * Transfer object of a tool linked to a chatbot: the link (chatbot, tool, active flag) together
 * with the tool's name and description.
 */
public class ChatbotToolTo extends BaseTransferObject
{
	private static final long serialVersionUID = 20251201003L;

	private Long chatbotId;
	private Long llmToolId;
	private String name;
	private String toolDescription;
	private Boolean active;

	public Long getChatbotId()
	{
		return chatbotId;
	}

	public void setChatbotId(Long chatbotId)
	{
		this.chatbotId = chatbotId;
	}

	public Long getLlmToolId()
	{
		return llmToolId;
	}

	public void setLlmToolId(Long llmToolId)
	{
		this.llmToolId = llmToolId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getToolDescription()
	{
		return toolDescription;
	}

	public void setToolDescription(String toolDescription)
	{
		this.toolDescription = toolDescription;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}
}

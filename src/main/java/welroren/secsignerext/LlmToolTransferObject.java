package welroren.secsignerext;

/**
 * Transfer object of an LLM tool stored for an organisation (BO welroren.ai.bo.LlmTool), with its
 * description decoded to text.
 */
public class LlmToolTransferObject extends BaseTransferObject
{
	private static final long serialVersionUID = 20251201002L;

	private Long id;
	private Long orgId;
	private String name;
	private String description;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

package welroren.secsignerext;

/**
 * Transfer object of an organisation's LLM provider (BO welroren.ai.bo.LlmProvider): endpoint,
 * model, credentials, timeout, model type and the allowed number of consecutive tool calls.
 */
public class LlmConfig extends BaseTransferObject
{
	private static final long serialVersionUID = 20251201001L;

	private Long id;
	private Long providerId;
	private Long orgId;
	private String model;
	private String baseUrl;
	private String apiToken;
	private Integer timeout;
	private Integer modelType;
	private Boolean alwaysSingleAssistantMsg;
	private Integer consecToolCalls;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getProviderId()
	{
		return providerId != null ? providerId : id;
	}

	public void setProviderId(Long providerId)
	{
		this.providerId = providerId;
	}

	/**
	 * The provider id by which the LLM service looks the provider up.
	 */
	public Long getProviderConfig()
	{
		return getProviderId();
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * The chat endpoint is the provider's base URL.
	 */
	public String getEndpoint()
	{
		return baseUrl;
	}

	public String getApiToken()
	{
		return apiToken;
	}

	public void setApiToken(String apiToken)
	{
		this.apiToken = apiToken;
	}

	public String getApiKey()
	{
		return apiToken;
	}

	public Integer getTimeout()
	{
		return timeout;
	}

	public void setTimeout(Integer timeout)
	{
		this.timeout = timeout;
	}

	public Integer getModelType()
	{
		return modelType;
	}

	public void setModelType(Integer modelType)
	{
		this.modelType = modelType;
	}

	public Integer getModelTypeId()
	{
		return modelType;
	}

	public Boolean getAlwaysSingleAssistantMsg()
	{
		return alwaysSingleAssistantMsg;
	}

	public void setAlwaysSingleAssistantMsg(Boolean alwaysSingleAssistantMsg)
	{
		this.alwaysSingleAssistantMsg = alwaysSingleAssistantMsg;
	}

	public Integer getConsecToolCalls()
	{
		return consecToolCalls;
	}

	public void setConsecToolCalls(Integer consecToolCalls)
	{
		this.consecToolCalls = consecToolCalls;
	}

	/**
	 * Consecutive tool calls allowed in one chat; none configured means no tool calls.
	 */
	public int getMaxToolCalls()
	{
		return consecToolCalls != null ? consecToolCalls : 0;
	}
}

/*
 * Configures an LLM endpoint for an organisation: model name, base URL, API token, timeout, model
 * type and tool-call settings. The provider id maps onto the inherited id through getProviderId
 * and setProviderId. validate requires orgId, timeout and modelType and checks model and baseUrl
 * with a 255 limit. It leaves the token and tool-call fields unchecked.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class LlmProvider extends BusinessObject {
    private static final long serialVersionUID = 20251120002L;
    private static final String[] attributeNames = {
	"orgId", "model", "baseUrl", "apiToken",
	"timeout", "modelType", "alwSnglAsstntMsg",
	"consecToolCalls"
    };
    private Long orgId;
    private String model;
    private String baseUrl;
    /**
     * apiToken is listed in attributeNames like the other fields and has no check in validate.
     */
    private String apiToken;
    private Integer timeout;
    private Integer modelType;
    /**
     * One field goes under two names. The attribute list uses alwSnglAsstntMsg, which matches
     * getAlwSnglAsstntMsg and setAlwSnglAsstntMsg. getAlwaysSingleAssistantMsg returns the same
     * value and has no setter of its own.
     */
    private Boolean alwaysSingleAssistantMsg;
    /**
     * consecToolCalls is kept as a String rather than a number, and validate sets no length limit
     * on it.
     */
    private String consecToolCalls;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("orgId", getOrgId());
	checkRequiredLength("model", getModel(), 255);
	checkRequiredLength("baseUrl", getBaseUrl(), 255);
	checkNotNull("timeout", getTimeout());
	checkNotNull("modelType", getModelType());
    }

    public Long getProviderId() {
	return getId();
    }

    public void setProviderId(Long providerId) {
	setId(providerId);
    }

    public Long getOrgId() {
	return orgId;
    }

    public void setOrgId(Long orgId) {
	this.orgId = orgId;
    }

    public String getModel() {
	return model;
    }

    public void setModel(String model) {
	this.model = model;
    }

    public String getBaseUrl() {
	return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
	this.baseUrl = baseUrl;
    }

    public void setApiToken(String apiToken) {
	this.apiToken = apiToken;
    }

    public Integer getTimeout() {
	return timeout;
    }

    public void setTimeout(Integer timeout) {
	this.timeout = timeout;
    }

    public Integer getModelType() {
	return modelType;
    }

    public void setModelType(Integer modelType) {
	this.modelType = modelType;
    }

    public Boolean getAlwaysSingleAssistantMsg() {
	return this.alwaysSingleAssistantMsg;
    }

    public String getApiToken() {
	return apiToken;
    }

    public Boolean getAlwSnglAsstntMsg() {
	return alwaysSingleAssistantMsg;
    }

    public void setAlwSnglAsstntMsg(Boolean alwaysSingleAssistantMsg) {
	this.alwaysSingleAssistantMsg = alwaysSingleAssistantMsg;
    }

    public String getConsecToolCalls() {
	return consecToolCalls;
    }

    public void setConsecToolCalls(String consecToolCalls) {
	this.consecToolCalls = consecToolCalls;
    }
}

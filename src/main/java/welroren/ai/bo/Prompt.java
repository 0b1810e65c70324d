/*
 * Records one request to an LLM: the organisation, user and provider, the temperature, a stream
 * flag, a tool choice and a chat message id. validate requires the three owning ids and limits
 * toolChoice to 150 characters. The dateCreated attribute has only a deprecated setter, which
 * stores its value as the inherited id.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class Prompt extends BusinessObject {
    private static final long serialVersionUID = 20251120001L;
    private static final String[] attributeNames = {
	"orgId", "userIdId", "llmProviderId",
	"temperature", "stream", "toolChoice",
	"dateCreated", "chatMessageId"    	
    };
    private Long orgId;
    private Long userIdId;
    private Long llmProviderId;
    private Boolean stream;
    private Integer temperature;
    private String toolChoice;
    /**
     * chatMessageId, stream and temperature are not checked by validate.
     */
    private Long chatMessageId;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("orgId", getOrgId());
	checkNotNull("userIdId", getUserIdId());
	checkNotNull("llmProviderId", getLlmProviderId());
	checkMaxLength("toolChoice", getToolChoice(), 150);
    }

    /**
     * Writes the given value into the inherited id through setId, so setting dateCreated and
     * setting the id are the same operation. There is no matching getter.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public void setDateCreated(Long dateCreated) {
	setId(dateCreated);
    }

    public Long getOrgId() {
	return this.orgId;
    }

    public void setOrgId(Long orgId) {
	this.orgId = orgId;
    }

    public Long getUserIdId() {
	return userIdId;
    }

    public void setUserIdId(Long userIdId) {
	this.userIdId = userIdId;
    }

    public Long getLlmProviderId() {
	return this.llmProviderId;
    }

    public void setLlmProviderId(Long llmProviderId) {
	this.llmProviderId = llmProviderId;
    }

    public void setStream(Boolean stream) {
	this.stream = stream;
    }

    public void setTemperature(Integer temperature) {
	this.temperature = temperature;
    }

    public String getToolChoice() {
	return toolChoice;
    }

    public void setToolChoice(String toolChoice) {
	this.toolChoice = toolChoice;
    }

    public void setChatMessageId(Long chatMessageId) {
	this.chatMessageId = chatMessageId;
    }

    public Integer getTemperature() {
	return temperature;
    }

    public Boolean getStream() {
	return stream;
    }

    public Long getChatMessageId() {
	return chatMessageId;
    }
}

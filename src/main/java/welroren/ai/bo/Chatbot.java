/*
 * Describes a chatbot owned by an organisation and a user, with its system prompt and welcome
 * message kept as byte arrays, a temperature, flags and a link to an LLM provider. The chatbot id
 * is not a field of its own: getChatbotId and setChatbotId read and write the inherited id. The
 * name and description accessors override the base ones and keep their values in local fields, and
 * validate reads them through those overrides.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class Chatbot extends BusinessObject {
    private static final long serialVersionUID = 20251014001L;
    /**
     * defAttributes returns this one static array, so every instance shares it and a change to its
     * contents affects them all.
     */
    private static final String[] attributeNames = {"orgId", "ownerUserIdId", "name", "description", "systemPrompt", "welcomeMessage", "temperature", "active", "llmProviderId", "generateWelcomeMsg", "disableWelcomeMsg"};
    private Long orgId;
    private Long ownerUserIdId;
    private String name2;
    private String description2;
    private byte[] systemPrompt;
    private byte[] welcomeMessage;
    private Integer temperature;
    private Boolean active;
    private Long llmProviderId;
    private Boolean generateWelcomeMsg;
    private Boolean disableWelcomeMsg;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("orgId", getOrgId());
	checkNotNull("ownerUserIdId", getOwnerUserIdId());
	checkRequiredLength("name", getName(), 255);
	checkMaxLength("description", getDescription(), 255);
	checkNotNull("active", getActive());
	checkNotNull("llmProviderId", getLlmProviderId());
    }

    public Long getChatbotId() {
	return getId();
    }

    public void setChatbotId(Long chatbotId) {
	setId(chatbotId);
    }

    public Long getOrgId() {
	return orgId;
    }

    public void setOrgId(Long orgId) {
	this.orgId = orgId;
    }

    public Long getOwnerUserIdId() {
	return ownerUserIdId;
    }

    public void setOwnerUserIdId(Long ownerUserIdId) {
	this.ownerUserIdId = ownerUserIdId;
    }

    /**
     * validate reads the name through this override, so it sees name2 rather than any storage in
     * the base class.
     */
    @Override
    public String getName() {
	return name2;
    }

    @Override
    public void setName(String name) {
	this.name2 = name;
    }

    @Override
    public String getDescription() {
	return description2;
    }

    @Override
    public void setDescription(String description) {
	this.description2 = description;
    }

    public byte[] getSystemPrompt() {
	return systemPrompt;
    }

    public void setSystemPrompt(byte[] systemPrompt) {
	this.systemPrompt = systemPrompt;
    }

    public byte[] getWelcomeMessage() {
	return welcomeMessage;
    }

    public void setWelcomeMessage(byte[] welcomeMessage) {
	this.welcomeMessage = welcomeMessage;
    }    

    public Integer getTemperature() {
	return temperature;
    }

    public void setTemperature(Integer temperature) {
	this.temperature = temperature;
    }

    public Boolean getActive() {
	return active;
    }

    public void setActive(Boolean active) {
	this.active = active;
    }

    public Long getLlmProviderId() {
	return llmProviderId;
    }

    public void setLlmProviderId(Long llmProviderId) {
	this.llmProviderId = llmProviderId;
    }

    public Boolean getGenerateWelcomeMsg() {
	return generateWelcomeMsg;
    }

    public void setGenerateWelcomeMsg(Boolean generateWelcomeMsg) {
	this.generateWelcomeMsg = generateWelcomeMsg;
    }

    public Boolean getDisableWelcomeMsg() {
	return disableWelcomeMsg;
    }

    public void setDisableWelcomeMsg(Boolean disableWelcomeMsg) {
	this.disableWelcomeMsg = disableWelcomeMsg;
    }
}

/*
 * Links a chatbot to an LLM tool with an active flag. It is keyed by the pair chatbotId and
 * llmToolId rather than by a single inherited id, so both identity checks return false. validate
 * adds nothing to the base checks.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ChatbotTool extends BusinessObject {
    private static final long serialVersionUID = 20251127001L;
    private static final String[] attributeNames = {"chatbotId", "llmToolId", "active"};
    private Long chatbotId;
    private Long llmToolId;
    private Boolean active;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
    }

    @Override
    public boolean isSimpleIdentifiable() {
	return false;
    }

    @Override
    public boolean isIdentifiable() {
	return false;
    }

    @Override
    public String getIdName() {
	// The two key names are joined by a comma and a space.
	return "chatbotId, llmToolId";
    }

    public Long getChatbotId() {
	return chatbotId;
    }

    public void setChatbotId(Long chatbotId) {
	this.chatbotId = chatbotId;
    }

    public Long getLlmToolId() {
	return llmToolId;
    }

    public void setLlmToolId(Long llmToolId) {
	this.llmToolId = llmToolId;
    }

    public Boolean getActive() {
	return active;
    }

    public void setActive(Boolean active) {
	this.active = active;
    }
}

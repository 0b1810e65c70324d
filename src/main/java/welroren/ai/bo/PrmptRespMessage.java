/*
 * Stores one message from a prompt's response: its role, content, finish reason, refusal and an
 * optional tool call with arguments. Messages are keyed by promptId and messageIndex together
 * rather than by the inherited id, so both identity checks return false. validate needs a role and
 * an index and limits the text fields.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class PrmptRespMessage extends BusinessObject {
    private static final long serialVersionUID = 20251112001L;
    private static final String[] attributeNames = {
	"promptId", "messageIndex", "promptRoleTypeId",
	"content", "finishReason", "refusal",
	"toolName", "toolArguments"	
    };
    private Long promptId;
    private Long messageIndex;
    private String finishReason;
    private Integer promptRoleTypeId;
    /**
     * content and toolArguments are byte arrays that validate leaves unchecked, so their size is
     * not limited here.
     */
    private byte[] content;
    private String refusal;
    private String toolName;
    private byte[] toolArguments;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    /**
     * finishReason is limited to 100 characters, while toolName and refusal are limited to 255.
     */
    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("promptRoleTypeId", getPromptRoleTypeId());
	checkNotNull("messageIndex", getMessageIndex());
	checkMaxLength("toolName", getToolName(), 255);
	checkMaxLength("finishReason", getFinishReason(), 100);
	checkMaxLength("refusal", getRefusal(), 255);
    }

    @Override
    public boolean isSimpleIdentifiable() {
	return false;
    }

    @Override
    public String getIdName() {
	return "promptId, messageIndex";
    }

    @Override
    public boolean isIdentifiable() {
	return false;
    }

    public void setPromptId(Long promptId) {
	this.promptId = promptId;
    }

    public Long getMessageIndex() {
	return this.messageIndex;
    }

    public void setMessageIndex(Long messageIndex) {
	this.messageIndex = messageIndex;
    }

    public Integer getPromptRoleTypeId() {
	return promptRoleTypeId;
    }

    public void setPromptRoleTypeId(Integer promptRoleTypeId) {
	this.promptRoleTypeId = promptRoleTypeId;
    }

    public void setContent(byte[] content) {
	this.content = content;
    }

    public String getFinishReason() {
	return this.finishReason;
    }

    public String getRefusal() {
	return this.refusal;
    }

    public String getToolName() {
	return this.toolName;
    }

    public void setToolName(String toolName) {
       	this.toolName = toolName;
    }

    public void setToolArguments(byte[] toolArguments) {
	this.toolArguments = toolArguments;
    }


    public Long getPromptId() {
	return promptId;
    }

    public byte[] getContent() {
	return content;
    }

    public byte[] getToolArguments() {
	return toolArguments;
    }

    public void setFinishReason(String finishReason) {
	this.finishReason = finishReason;
    }

    public void setRefusal(String refusal) {
	this.refusal = refusal;
    }
}

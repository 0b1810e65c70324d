/*
 * Stores one message sent in a prompt: its role, content and an optional tool call with arguments.
 * It is keyed by promptId and messageIndex together. It holds the same fields as PrmptRespMessage
 * except the finish reason and refusal. validate checks only the role, the index and the tool name
 * length.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class PromptMessage extends BusinessObject {
    private static final long serialVersionUID = 20251112002L;
    private static final String[] attributeNames = {
	"promptId", "messageIndex", "content",
	"promptRoleTypeId", "toolName", "toolArguments"
    };
    private Long promptId;
    private Long messageIndex;
    private byte[] content;
    private Integer promptRoleTypeId;
    private String toolName;
    /**
     * content and toolArguments are byte arrays that validate leaves unchecked.
     */
    private byte[] toolArguments;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("promptRoleTypeId", getPromptRoleTypeId());
	checkNotNull("messageIndex", getMessageIndex());
	checkMaxLength("toolName", getToolName(), 255);
    }

    @Override
    public String getIdName() {
	return "promptId,messageIndex";
    }

    @Override
    public boolean isSimpleIdentifiable() {
	return false;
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

    public void setContent(byte[] content) {
	this.content = content;
    }

    public Integer getPromptRoleTypeId() {
	return promptRoleTypeId;
    }

    public void setPromptRoleTypeId(Integer promptRoleTypeId) {
	this.promptRoleTypeId = promptRoleTypeId;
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
}

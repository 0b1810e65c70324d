/*
 * Describes an organisation's tool for an LLM: a name and a description kept as bytes. The name
 * accessors override the base ones and store into name3, which validate reads through getName.
 * validate checks name with a 255 limit and requires orgId and toolDescription.
 */
package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class LlmTool extends BusinessObject {
    private static final long serialVersionUID = 20251105001L;
    private static final String[] attributeNames = {"orgId", "name", "toolDescription"};
    private Long orgId;
    private String name3;
    private byte[] toolDescription;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	// The name check runs before the two null checks, so a missing name is reported first.
	super.validate();
	checkRequiredLength("name", getName(), 255);
	checkNotNull("orgId", getOrgId());
	checkNotNull("toolDescription", getToolDescription());
    }

    public Long getOrgId() {
	return orgId;
    }

    public void setOrgId(Long orgId) {
	this.orgId = orgId;
    }

    @Override
    public String getName() {
	return name3;
    }

    @Override
    public void setName(String name) {
	this.name3 = name;
    }

    public byte[] getToolDescription() {
	return toolDescription;
    }

    public void setToolDescription(byte[] toolDescription) {
	this.toolDescription = toolDescription;
    }
}

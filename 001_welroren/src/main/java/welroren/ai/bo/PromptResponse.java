package welroren.ai.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Raw response returned for a prompt. The key is the prompt id alone, so there is one row per
 * prompt.
 */
public class PromptResponse extends BusinessObject {
    private static final long serialVersionUID = 20251008005L;
    private static final String[] attributeNames = {"promptId", "rawResponse", "dateCreated", "requestTokens", "responseTokens", "responseTime"};
    private Long promptId;
    private byte[] rawResponse;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	checkNotNull("rawResponse", getRawResponse());
	checkNotNull("dateCreated", getCreatedDate());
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
	return "promptId";
    }

    public void setPromptId(Long promptId) {
	this.promptId = promptId;
    }

    public byte[] getRawResponse() {
	return this.rawResponse;
    }
}

/*
 * Holds the raw response to a prompt, together with token counts and a response time. It is
 * identified by promptId alone. Its dateCreated attribute has no field: getDateCreated and
 * setDateCreated pass through to the inherited created date.
 */
package welroren.ai.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class PromptResponse extends BusinessObject {
    private static final long serialVersionUID = 20251008005L;
    private static final String[] attributeNames = {"promptId", "rawResponse", "dateCreated", "requestTokens", "responseTokens", "responseTime"};
    private Long promptId;
    private byte[] rawResponse;
    /**
     * The token counts and the timing are Strings, so no numeric range is enforced here.
     */
    private String requestTokens;
    private String responseTokens;
    private String responseTime;

    @Override
    public String[] defAttributes() {
	return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
	// The date check reads getCreatedDate, so it sees whatever setDateCreated or setCreatedDate
	// stored before validate ran.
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

    public Long getPromptId() {
	return promptId;
    }

    public void setRawResponse(byte[] rawResponse) {
	this.rawResponse = rawResponse;
    }

    /** The creation time is the inherited created date. */
    public Date getDateCreated() {
	return getCreatedDate();
    }

    public void setDateCreated(Date dateCreated) {
	setCreatedDate(dateCreated);
    }

    public String getRequestTokens() {
	return requestTokens;
    }

    public void setRequestTokens(String requestTokens) {
	this.requestTokens = requestTokens;
    }

    public String getResponseTokens() {
	return responseTokens;
    }

    public void setResponseTokens(String responseTokens) {
	this.responseTokens = responseTokens;
    }

    public String getResponseTime() {
	return responseTime;
    }

    public void setResponseTime(String responseTime) {
	this.responseTime = responseTime;
    }
}

/*
 * Carries a numeric status and a message back from a PKI request. toString renders both for logs.
 */
package welroren.secpki.api;

import java.io.Serializable;

/**
 * The answer to a {@link SecPKIRequest}: a status code (0 for success) and a status message.
 */
public class SecPKIResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String statusMsg;

	/**
	 * Leaves statusCode at 0, which the class comment gives as success, and statusMsg at null
	 * until the setters run.
	 */
	public SecPKIResponse() {
	}

	public SecPKIResponse(int statusCode, String statusMsg) {
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	@Override
	public String toString() {
		// Uses the runtime class's simple name, so a subclass prints its own name. For example,
		// code 0 with message "done" prints SecPKIResponse[0: done].
		return getClass().getSimpleName() + "[" + statusCode + ": " + statusMsg + "]";
	}
}

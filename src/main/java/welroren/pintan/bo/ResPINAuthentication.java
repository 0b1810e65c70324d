package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Result of a PIN check: status code and message, and the user id the PIN belongs to when it is valid.
 */
public class ResPINAuthentication extends Entity {
	private static final long serialVersionUID = 20261217104L;

	private static final String[] attributeNames = {
	};

	private Integer statusCode;
	private String statusMsg;
	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Status code of a valid PIN. */
	public static final int OK = 0;

	/**
	 * Whether the PIN was valid: status code 0 with a user id.
	 */
	public boolean isPINAuthenticationValid() {
		return statusCode != null && statusCode.intValue() == OK && userIdId != null;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}

/*
 * Reports the outcome of writing an organization's PIN policy. It holds only a status code and a
 * message, with no payload.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Result of writing the PIN policy of an organisation.
 */
public class ResWritePinTanAdmin extends Entity {
	private static final long serialVersionUID = 20261217106L;

	private static final String[] attributeNames = {
	};

	/**
	 * Boxed, so the status is null until set, which differs from a code of 0.
	 */
	private Integer statusCode;
	private String statusMsg;

	@Override
	public String[] defAttributes() {
		return attributeNames;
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
}

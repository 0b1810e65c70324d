/*
 * Reports the outcome of creating a PIN account as a boxed status code, a message and an optional
 * Pin. All three are plain fields that start out null.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Result of creating a PIN account: status code and message, and the account when created.
 */
public class ResCreateAccount extends Entity {
	private static final long serialVersionUID = 20261217101L;

	private static final String[] attributeNames = {
	};

	/**
	 * The code is boxed and starts null, so a result read before setStatusCode has no code at all
	 * rather than 0.
	 */
	private Integer statusCode;
	private String statusMsg;
	private Pin pin;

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

	public Pin getPin() {
		return pin;
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}
}

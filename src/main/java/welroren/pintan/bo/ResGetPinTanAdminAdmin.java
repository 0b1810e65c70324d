/*
 * Reports the outcome of reading an organization's PIN policy as a status code, a message and a
 * PinTanAdmin. Each is a field that stays null until its setter runs.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Result of reading the PIN policy of an organisation.
 */
public class ResGetPinTanAdminAdmin extends Entity {
	private static final long serialVersionUID = 20261217105L;

	private static final String[] attributeNames = {
	};

	private Integer statusCode;
	private String statusMsg;
	/**
	 * Assigned and returned by reference, so changes a caller makes to the object it gets back are
	 * seen by every holder of this result.
	 */
	private PinTanAdmin pinTanAdmin;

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

	public PinTanAdmin getPinTanAdmin() {
		return pinTanAdmin;
	}

	public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
		this.pinTanAdmin = pinTanAdmin;
	}
}

/*
 * Records one failed PIN entry: the id of the Pin it belongs to, when it happened and the address
 * it came from. validate requires pinId and errorDate and limits ipAddress to 100 characters.
 */
package welroren.pintan.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A failed PIN entry of a PIN account.
 */
public class PinError extends Entity {
	private static final long serialVersionUID = 20261217097L;

	/**
	 * Three names matching the three fields in order, shared by every instance through
	 * defAttributes.
	 */
	private static final String[] attributeNames = {
		"pinId",
		"errorDate",
		"ipAddress",
	};

	private Long pinId;
	private Date errorDate;
	private String ipAddress;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("pinId", getPinId());
		checkNotNull("errorDate", getErrorDate());
		checkMaxLength("ipAddress", getIpAddress(), 100);
	}

	public Long getPinId() {
		return pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	public Date getErrorDate() {
		return errorDate;
	}

	public void setErrorDate(Date errorDate) {
		this.errorDate = errorDate;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}

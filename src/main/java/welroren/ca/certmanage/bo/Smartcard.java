/*
 * Records one smartcard: the user id it belongs to, its serial number, the smartcard profile it
 * was made with, whether it has been initialised and when it was created. validate requires
 * userIdId and a serial number of at most 255 characters after the superclass checks.
 * smartcardProfileId, initialized and dateCreated may stay null.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A smartcard issued to a user id.
 */
public class Smartcard extends Entity {
	private static final long serialVersionUID = 20261217116L;

	private static final String[] attributeNames = {
		"userIdId",
		"serialNumber",
		"smartcardProfileId",
		"initialized",
		"dateCreated",
	};

	private Long userIdId;
	private String serialNumber;
	private Long smartcardProfileId;
	private Boolean initialized;
	/**
	 * java.util.Date is mutable and the getter and setter pass this instance itself, so a caller
	 * that changes it changes the card's date.
	 */
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("userIdId", getUserIdId());
		checkRequiredLength("serialNumber", getSerialNumber(), 255);
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Boolean getInitialized() {
		return initialized;
	}

	public void setInitialized(Boolean initialized) {
		this.initialized = initialized;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}

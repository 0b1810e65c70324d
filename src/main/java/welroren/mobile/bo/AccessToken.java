/*
 * Access token string with creation and expiry dates, linked to an account through secSignIdId or
 * pinId. validate requires only the token, up to 512 characters. Neither link id is checked, so as
 * far as validation goes both, one or neither may be set.
 */
package welroren.mobile.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * An access token issued to a SecSign ID or PIN account.
 */
public class AccessToken extends Entity {
	private static final long serialVersionUID = 20261217087L;

	private static final String[] attributeNames = {
		"secSignIdId",
		"pinId",
		"token",
		"dateCreated",
		"expireDate",
	};

	private Long secSignIdId;
	private Long pinId;
	private String token;
	private Date dateCreated;
	/**
	 * The expiry is only stored here; nothing in this class compares it with the current time.
	 */
	private Date expireDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// The token limit is 512 characters, larger than the 255 that sibling records use.
		checkRequiredLength("token", getToken(), 512);
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getPinId() {
		return pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
}

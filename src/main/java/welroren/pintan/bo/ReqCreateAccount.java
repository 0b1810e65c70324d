package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Request to create a PIN account with an account name and PIN in an organisation given by its short
 * name.
 */
public class ReqCreateAccount extends Entity {
	private static final long serialVersionUID = 20261217100L;

	private static final String[] attributeNames = {
	};

	private String account;
	private String pIN;
	private String orgShortName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getPIN() {
		return pIN;
	}

	public void setPIN(String pin) {
		this.pIN = pin;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getpIN() {
		return pIN;
	}

	public void setpIN(String pIN) {
		this.pIN = pIN;
	}

	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}
}

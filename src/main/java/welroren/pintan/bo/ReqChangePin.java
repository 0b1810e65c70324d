/*
 * Carries the account name, the old and new PIN and the organisation short name of one PIN change
 * request.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Request to change the PIN of a PIN account.
 */
public class ReqChangePin extends Entity {
	private static final long serialVersionUID = 20261217102L;

	/**
	 * Empty, so defAttributes reports no attribute names even though the four fields below are
	 * filled through their setters.
	 */
	private static final String[] attributeNames = {
	};

	private String account;
	private String oldPIN;
	private String newPIN;
	private String orgShortName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getOldPIN() {
		return oldPIN;
	}

	public void setOldPIN(String oldPIN) {
		this.oldPIN = oldPIN;
	}

	public String getNewPIN() {
		return newPIN;
	}

	public void setNewPIN(String newPIN) {
		this.newPIN = newPIN;
	}

	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}
}

/*
 * Holds the account, PIN and organization short name for a PIN check. The three-argument
 * constructor fills all of them at once. The no-argument constructor leaves them null until the
 * setters run.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Request to check a PIN for an account of an organisation.
 */
public class ReqPINAuthentication extends Entity {
	private static final long serialVersionUID = 20261217103L;

	/**
	 * The array is empty, so defAttributes returns no names. The three fields below are reachable
	 * only through their getters and setters.
	 */
	private static final String[] attributeNames = {
	};

	private String account;
	private String pin;
	private String orgShortName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public ReqPINAuthentication() {
	}

	public ReqPINAuthentication(String account, String pin, String orgShortName) {
		this.account = account;
		this.pin = pin;
		this.orgShortName = orgShortName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}
}

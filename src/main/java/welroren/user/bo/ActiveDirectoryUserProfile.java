package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * An identity profile read from an Active Directory or LDAP server, with the directory's account
 * names.
 */
public class ActiveDirectoryUserProfile extends Entity {
	private static final long serialVersionUID = 20261217037L;

	private static final String[] attributeNames = {
	};

	private IdProfile idProfile;
	private String cn;
	private String userAccount;
	private String userPrincipalName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public ActiveDirectoryUserProfile() {
		this(new IdProfile());
	}

	public ActiveDirectoryUserProfile(IdProfile idProfile) {
		this.idProfile = idProfile;
	}

	/**
	 * Sets the user principal name here and on the profile.
	 */
	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
		if (idProfile != null) {
			idProfile.setUserPrincipalName(userPrincipalName);
		}
	}

	public IdProfile getIdProfile() {
		return idProfile;
	}

	public void setIdProfile(IdProfile idProfile) {
		this.idProfile = idProfile;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}
}

package welroren.secsignerext;

/**
 * The settings of a share as the client posts them: the rights it grants, an optional password
 * (links), the e-mail address it is sent to and how many days it lasts.
 */
public class SharedAccessInfo extends BaseTransferObject {

	private static final long serialVersionUID = 20261217001L;

	private AccessRights rights;
	private String password;
	private String emailAddress;
	private Integer retentionPeriod;

	public AccessRights getRights() {
		return rights;
	}

	public void setRights(AccessRights rights) {
		this.rights = rights;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Integer getRetentionPeriod() {
		return retentionPeriod;
	}

	public void setRetentionPeriod(Integer retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}
}

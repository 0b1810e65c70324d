package welroren.secsignerext;

/**
 * The name and contact parts of a person as the contact directory shows them: read from a user's
 * ID profile (IdProfileStore.getNameParts) or given as the contact data of an external signer.
 * BaseTransferObject.toMap turns it into the map the REST answers and the profile update use.
 */
public class ContactDirPerson extends BaseTransferObject {
	private static final long serialVersionUID = 20261217101L;

	private Long id;
	private Long userId;
	private String title;
	private String firstName;
	private String lastName;
	private String company;
	private String emailAddress;
	private String mobilePhoneNr;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * The e-mail address under the short name OrgResource and UserMigrationService read.
	 */
	public String getEmail() {
		return emailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}
}

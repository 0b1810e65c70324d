package welroren.user.bo;

import welroren.pintan.bo.Pin;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A user identity (the account behind SecSign IDs, PIN accounts and certificates) of an organisation.
 */
public class UserId extends Entity {
	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = {
		"orgId",
		"userIdTypeId",
		"personId",
	};

	private Long orgId;
	private Long userIdTypeId;
	private Long personId;
	private Person person;
	private Pin pin;
	private UserGroup[] userGroups;
	private UserCertificate[] userCertificates;
	private UserIdType userIdType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("userIdTypeId", getUserIdTypeId());
	}

	/**
	 * Gets the certificate of the given type.
	 *
	 * @param certificateTypeId the certificate type (1: signature, 2: authentication)
	 * @return the first certificate of that type, or <code>null</code>
	 */
	public UserCertificate getUserCertificate(int certificateTypeId) {
		if (userCertificates == null) {
			return null;
		}
		for (UserCertificate crt : userCertificates) {
			if (crt != null && crt.getCertificateTypeId() != null && crt.getCertificateTypeId().longValue() == certificateTypeId) {
				return crt;
			}
		}
		return null;
	}

	/**
	 * Appends a certificate to the certificates of this user id.
	 *
	 * @param certificate the certificate to add
	 */
	public void addUserCertificate(UserCertificate certificate) {
		int n = userCertificates == null ? 0 : userCertificates.length;
		UserCertificate[] all = new UserCertificate[n + 1];
		if (n > 0) {
			System.arraycopy(userCertificates, 0, all, 0, n);
		}
		all[n] = certificate;
		userCertificates = all;
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}

	public void setPin(String pin) {
		// A PIN given as text is the account name of a PIN account not loaded yet.
		Pin p = new Pin();
		p.setPassword(pin);
		this.pin = p;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdTypeId() {
		return userIdTypeId;
	}

	public void setUserIdTypeId(Long userIdTypeId) {
		this.userIdTypeId = userIdTypeId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Pin getPin() {
		return pin;
	}

	public UserGroup[] getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(UserGroup[] userGroups) {
		this.userGroups = userGroups;
	}

	public UserCertificate[] getUserCertificates() {
		return userCertificates;
	}

	public void setUserCertificates(UserCertificate[] userCertificates) {
		this.userCertificates = userCertificates;
	}

	public UserIdType getUserIdType() {
		return userIdType;
	}

	public void setUserIdType(UserIdType userIdType) {
		this.userIdType = userIdType;
	}
}

/*
 * Holds one issued one-time password with its organisation, use case, optional user id, creation
 * time, and the e-mail address or phone number it went to. validate requires orgId, usecase and
 * the otp text (limit 100) and caps the e-mail at 255. userIdId, phoneNumber and dateCreated pass
 * unchecked.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A one-time password sent to a user id's e-mail address for a use case (sign-up, restoration, ...).
 */
public class UserIdOtp extends Entity {
	private static final long serialVersionUID = 20261217044L;

	private static final String[] attributeNames = {
		"orgId",
		"userIdId",
		"usecase",
		"otp",
		"email",
		"dateCreated",
		"phoneNumber",
	};

	private Long orgId;
	private Long userIdId;
	/**
	 * The use case is a Long code that validate only checks for null.
	 */
	private Long usecase;
	/**
	 * The password is stored as given; this class neither hashes nor compares it.
	 */
	private String otp;
	private String email;
	private Date dateCreated;
	/** The normalized mobile number an SMS OTP was sent to, when it is kept by number. */
	private String phoneNumber;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkNotNull("usecase", getUsecase());
		checkRequiredLength("otp", getOtp(), 100);
		// phoneNumber gets no length check here, unlike email.
		checkMaxLength("email", getEmail(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUsecase() {
		return usecase;
	}

	public void setUsecase(Long usecase) {
		this.usecase = usecase;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}

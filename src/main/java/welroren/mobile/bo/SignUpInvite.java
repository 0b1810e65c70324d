/*
 * Holds a sign-up invitation for an organization: an otp string, the invitee's email, title and
 * names, the resulting user ID, the sign-up configuration and the creator. There is no validate
 * override here. The creation date is stored through the inherited created-date accessors rather
 * than in a field of its own.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

public class SignUpInvite extends BusinessObject
{
	private static final long serialVersionUID = 20250328001L;

	/**
	 * Attribute names returned by defAttributes(). "signUpInviteState" and "dateChanged" have no
	 * field in this class, "dateCreated" is the inherited created date, and this list spells the
	 * surname "lastname".
	 */
	private static final String [] attributeNames = {
		"OrgID",
		"otp",
		"emailAddress",
		"userIdId",
		"signUpInviteState",
		"dateCreated",
		"dateChanged",
		"createdBy",
		"signUpConfId",
		"title",
		"givenName",
		"lastname"	};

	private Long orgId;
	private String otp;
	private String emailAddress;
	private String title;
	private String givenName;
	private String lastname;
	private Long userIdId;
	private Long signUpConfId;
	private Long createdBy;
	
	public Long getOrgId() {
		return orgId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public String getOtp()
	{
		return otp;
	}
	
	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
	
	public Long getSignUpConfId() {
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}
	
	public Long getCreatedBy()
	{
		return this.createdBy;
	}
	
	public void setCreatedBy(Long createdBy)
	{
		this.createdBy = createdBy;
	}
	
	/** The creation time is the inherited created date. */
	public Date getDateCreated() {
		return getCreatedDate();
	}

	/**
	 * Writes through to the inherited created date, so getCreatedDate and getDateCreated always
	 * return the same value.
	 */
	public void setDateCreated(Date dateCreated) {
		setCreatedDate(dateCreated);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		this.title = s;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenNm) {
		this.givenName = givenNm;
	}

	/**
	 * Reads the field behind the "lastname" attribute. The accessor pair uses the same single-word
	 * spelling.
	 */
	public String getLastname() {
		return lastname;
	}

	public void setLastname(String ln) {
		this.lastname = ln;
	}
	
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	
}

package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * A recipient of a templated mail: a user, a SecSign ID, or a bare e-mail address, with the names
 * used in the salutation. A user's or SecSign ID's profile is loaded when the mail is built
 * (EmailPatternUtils.resolveProfile) and kept here.
 */
public class InviteMailData {

	private UserId userId;
	private UserGroup userGroup;
	private SecSignID secSignId;
	private Long profileId;
	private IdProfile profile;
	private String emailAddress;
	private String title;
	private String givenName;
	private String lastname;
	private String nickname;
	private String language;
	private SignerTO.SignerRole role;

	public static InviteMailData ofUser(UserId userId) {
		InviteMailData data = new InviteMailData();
		data.userId = userId;
		return data;
	}

	public static InviteMailData ofUserWithLanguage(UserId userId, String language) {
		InviteMailData data = ofUser(userId);
		data.language = language;
		return data;
	}

	public static InviteMailData ofSecSign(SecSignID secSignId) {
		InviteMailData data = new InviteMailData();
		data.secSignId = secSignId;
		// the ID's profile is loaded by its user id, a user id of the SecSign ID type (17)
		data.userId = new UserId();
		data.userId.setId(secSignId.getUserIdId());
		data.userId.setUserIdTypeId(17L);
		return data;
	}

	public static InviteMailData ofSecSignWithLanguage(SecSignID secSignId, String language) {
		InviteMailData data = ofSecSign(secSignId);
		data.language = language;
		return data;
	}

	public static InviteMailData ofEmail(String emailAddress) {
		InviteMailData data = new InviteMailData();
		data.emailAddress = emailAddress;
		return data;
	}

	public UserId getUserId() {
		return userId;
	}

	/** The user group the mail is sent on behalf of, if any. */
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public IdProfile getProfile() {
		return profile;
	}

	public void setProfile(IdProfile profile) {
		this.profile = profile;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLanguage() {
		return language;
	}

	/** The recipient's role in a workflow step, for workflow mails. */
	public SignerTO.SignerRole getRole() {
		return role;
	}

	public void setRole(SignerTO.SignerRole role) {
		this.role = role;
	}

	@Override
	public String toString() {
		if (secSignId != null) {
			return "SecSign ID " + secSignId.getId();
		}
		if (userId != null) {
			return "user " + userId.getId();
		}
		return emailAddress == null ? "(no address)" : emailAddress;
	}
}

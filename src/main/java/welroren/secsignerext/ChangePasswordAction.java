package welroren.secsignerext;

/**
 * An action of an authentication session: the password of the SecSign ID is changed to the new
 * password once the user confirms the session on the mobile device (see
 * {@link AuthService#authenticateSession}).
 */
public class ChangePasswordAction extends TwoFactorAuthAction {

	/** The password the SecSign ID gets on confirmation. */
	private final String newPassword;

	public ChangePasswordAction(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}
}

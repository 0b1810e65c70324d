package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A way to log in; the ids are the codes of LoginMethod.
 */
public class LoginType extends Entity {
	private static final long serialVersionUID = 20261217083L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** SecSign ID app (two-factor). */
	public static final int TWO_FACTOR = 1;
	/** User name and password. */
	public static final int PASSWORD = 2;
	/** Password, then SecSign ID app (two-step). */
	public static final int TWO_STEP = 3;
	/** Password and one-time password by e-mail. */
	public static final int MAIL_OTP_WITH_PW = 4;
	/** Password and time based one-time password. */
	public static final int TOTP_WITH_PW = 5;
	/** Password and FIDO security key. */
	public static final int FIDO_WITH_PW = 6;
	/** FIDO security key alone. */
	public static final int FIDO = 7;

	private static final String[] NAMES = {null, "TWO_FACTOR", "PASSWORD", "TWO_STEP", "MAIL_OTP_WITH_PW", "TOTP_WITH_PW", "FIDO_WITH_PW", "FIDO"};
	private static final String[] ALIASES = {null, "2fa", "pw", "2step", "mailotp", "totp", "fidopw", "fido"};
	private static final String[] DESCRIPTIONS = {null, "SecSign ID", "Password", "Password and SecSign ID", "Password and e-mail one-time password",
			"Password and TOTP", "Password and FIDO key", "FIDO key"};

	/**
	 * Whether the id names a login type.
	 */
	public static boolean isValid(Integer loginTypeId) {
		return loginTypeId != null && loginTypeId >= TWO_FACTOR && loginTypeId <= FIDO;
	}

	/**
	 * Gets the display name of a login type, <code>null</code> for an unknown one.
	 */
	public static String getDescription(Integer loginTypeId) {
		return isValid(loginTypeId) ? DESCRIPTIONS[loginTypeId] : null;
	}

	/**
	 * Gets the constant name of a login type, <code>null</code> for an unknown one.
	 */
	public static String getName(int loginTypeId) {
		return isValid(loginTypeId) ? NAMES[loginTypeId] : null;
	}

	/**
	 * Gets the short alias of a login type, <code>null</code> for an unknown one.
	 */
	public static String getAlias(int loginTypeId) {
		return isValid(loginTypeId) ? ALIASES[loginTypeId] : null;
	}

	/**
	 * Whether the login type asks for a one-time password.
	 */
	public static boolean isOtpBased(int loginTypeId) {
		return loginTypeId == MAIL_OTP_WITH_PW || loginTypeId == TOTP_WITH_PW;
	}

	/**
	 * Whether the login type uses a FIDO key.
	 */
	public static boolean isFidoBased(int loginTypeId) {
		return loginTypeId == FIDO_WITH_PW || loginTypeId == FIDO;
	}

	/**
	 * Gets the login type to use when the second factor of a login type is not available: the password alone for
	 * the types that combine a password with a second factor, the type itself otherwise.
	 */
	public static int getFallbackType(int loginTypeId) {
		switch (loginTypeId) {
		case TWO_STEP:
		case MAIL_OTP_WITH_PW:
		case TOTP_WITH_PW:
		case FIDO_WITH_PW:
			return PASSWORD;
		default:
			return loginTypeId;
		}
	}
}

/*
 * Maps the seven login methods to fixed integer codes and back. Each method passes its code to
 * LoginType to answer the OTP, FIDO, fallback, name and alias questions.
 */
package welroren.secsignerext;

import welroren.mobile.bo.LoginType;

/**
 * Enum to define the login method used by the user.
 */
public enum LoginMethod {

	TWO_FACTOR (1), PASSWORD (2), TWO_STEP (3), MAIL_OTP_WITH_PW (4), TOTP_WITH_PW (5), FIDO_WITH_PW (6), FIDO (7);

	private final int code;
	
	private LoginMethod(final int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	public static LoginMethod fromCode(final Integer code){
		if(code == null)
			return null;
		for(LoginMethod lm : values()){
			// The Integer is unboxed here, so codes are compared by value. A code that matches no
			// constant yields null.
			if(code == lm.getCode())
				return lm;
		}
		return null;
	}
	
	public static LoginMethod fromLongCode(final Long code){
		if(code == null)
			return null;
		// intValue keeps only the low 32 bits, so the long is narrowed before the lookup.
		return fromCode(code.intValue());
	}

	public boolean isOtpBased() {
		return LoginType.isOtpBased(this.code);
	}

	public boolean isFidoBased() {
		return LoginType.isFidoBased(this.code);
	}

	/**
	 * Returns null when the fallback code matches no constant.
	 */
	public LoginMethod getFallbackMethod() {
		return LoginMethod.fromCode(LoginType.getFallbackType(this.getCode()));
	}

	public Integer getMessageId() {
		// Two-factor and two-step both give 3, and both FIDO methods give 46. Any other code
		// returns null.
		switch (this.code) {
		case 3:
		case 1:
			return 3;
		case 2:
			return 28;
		case 4:
			return 31;
		case 5:
			return 35;
		case 6:
		case 7:
			return 46;
		default:
			return null;
		}
	}

	public String getTypeName() {
		return LoginType.getName(this.code);
	}

	public String getAlias() {
		return LoginType.getAlias(this.code);
	}
}

/*
 * Holds one organisation's PIN rules as wrapper values: account name and PIN length bounds, which
 * character classes are allowed and how many of each are needed, and explicit allowed and
 * forbidden character lists. It also holds lock limits, PIN age, key protection and one-time
 * password settings. The inherited Entity code gets the twenty-seven attribute names from
 * defAttributes, and validate adds a few checks on top of Entity's own. Every field starts as
 * null, so reading a Boolean or Integer getter into a primitive without a null check throws a
 * NullPointerException when unboxing.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The PIN policy of an organisation: account name and PIN lengths, allowed characters, lock limits and
 * one-time password settings.
 */
public class PinTanAdmin extends Entity {
	private static final long serialVersionUID = 20261217098L;

	/**
	 * Twenty-seven names in field order. defAttributes returns this single static array to every
	 * instance.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"policyTypeId",
		"accountActFlag",
		"accountMinLength",
		"accountMaxLength",
		"minPinLength",
		"maxPinLength",
		"numericPIN",
		"allowDigits",
		"allowLowerCase",
		"allowUpperCase",
		"allowSpecialChars",
		"allowedCharacters",
		"forbiddenChars",
		"forbidName",
		"minNumCharacters",
		"minNumDigits",
		"minNumLowerCase",
		"minNumUpperCase",
		"pinLockLimit",
		"pinLockLimitOver",
		"pinLockLimitKeyE",
		"pinMaxAgeMinutes",
		"allowKeyProtChange",
		"appKeyProtectionId",
		"otpValiditySeconds",
		"otpEmailRenewAlwys",
	};

	/**
	 * The only field that validate requires; all the others may stay null.
	 */
	private Long orgId;
	private Long policyTypeId;
	private Boolean accountActFlag;
	private Integer accountMinLength;
	private Integer accountMaxLength;
	/**
	 * Nothing in this class compares minPinLength with maxPinLength or requires either to be
	 * positive.
	 */
	private Integer minPinLength;
	private Integer maxPinLength;
	private Boolean numericPIN;
	private Boolean allowDigits;
	private Boolean allowLowerCase;
	private Boolean allowUpperCase;
	private Boolean allowSpecialChars;
	private String allowedCharacters;
	private String forbiddenChars;
	private Boolean forbidName;
	private Integer minNumCharacters;
	private Integer minNumDigits;
	private Integer minNumLowerCase;
	private Integer minNumUpperCase;
	private Integer pinLockLimit;
	private Integer pinLockLimitOver;
	private Integer pinLockLimitKeyE;
	/**
	 * Kept as a Long count of minutes, while the lock limits above are Integers.
	 */
	private Long pinMaxAgeMinutes;
	private Boolean allowKeyProtChange;
	private Long appKeyProtectionId;
	/**
	 * A Long count of seconds.
	 */
	private Long otpValiditySeconds;
	private Boolean otpEmailRenewAlwys;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		// Entity's checks run first. Then orgId must be set, and each of the two character lists
		// may hold at most 255 characters. The numeric bounds and flags are not checked, so a
		// policy with minPinLength 8 and maxPinLength 4 passes.
		super.validate();
		checkNotNull("orgId", getOrgId());
		checkMaxLength("allowedCharacters", getAllowedCharacters(), 255);
		checkMaxLength("forbiddenChars", getForbiddenChars(), 255);
	}

	/**
	 * Overloads the Boolean setter further down. A call with a literal, such as
	 * setAllowDigits(true), binds to this primitive version and stores a boxed TRUE.
	 * setAllowDigits(null) can only bind to the Boolean version and clears the value. Through this
	 * overload the field can never become null.
	 */
	public void setAllowDigits(boolean allow) {
		this.allowDigits = allow;
	}

	/**
	 * A primitive overload like setAllowDigits; it always stores a non-null value.
	 */
	public void setAllowLowerCase(boolean allow) {
		this.allowLowerCase = allow;
	}

	/**
	 * A primitive overload like setAllowDigits; it always stores a non-null value.
	 */
	public void setAllowUpperCase(boolean allow) {
		this.allowUpperCase = allow;
	}

	/**
	 * A primitive overload like setAllowDigits; it always stores a non-null value.
	 */
	public void setAllowSpecialChars(boolean allow) {
		this.allowSpecialChars = allow;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPolicyTypeId() {
		return policyTypeId;
	}

	public void setPolicyTypeId(Long policyTypeId) {
		this.policyTypeId = policyTypeId;
	}

	public Boolean getAccountActFlag() {
		return accountActFlag;
	}

	public void setAccountActFlag(Boolean accountActFlag) {
		this.accountActFlag = accountActFlag;
	}

	public Integer getAccountMinLength() {
		return accountMinLength;
	}

	public void setAccountMinLength(Integer accountMinLength) {
		this.accountMinLength = accountMinLength;
	}

	public Integer getAccountMaxLength() {
		return accountMaxLength;
	}

	public void setAccountMaxLength(Integer accountMaxLength) {
		this.accountMaxLength = accountMaxLength;
	}

	public Integer getMinPinLength() {
		return minPinLength;
	}

	public void setMinPinLength(Integer minPinLength) {
		this.minPinLength = minPinLength;
	}

	public Integer getMaxPinLength() {
		return maxPinLength;
	}

	public void setMaxPinLength(Integer maxPinLength) {
		this.maxPinLength = maxPinLength;
	}

	public Boolean getNumericPIN() {
		return numericPIN;
	}

	public void setNumericPIN(Boolean numericPIN) {
		this.numericPIN = numericPIN;
	}

	public Boolean getAllowDigits() {
		return allowDigits;
	}

	public void setAllowDigits(Boolean allowDigits) {
		this.allowDigits = allowDigits;
	}

	public Boolean getAllowLowerCase() {
		return allowLowerCase;
	}

	public void setAllowLowerCase(Boolean allowLowerCase) {
		this.allowLowerCase = allowLowerCase;
	}

	public Boolean getAllowUpperCase() {
		return allowUpperCase;
	}

	public void setAllowUpperCase(Boolean allowUpperCase) {
		this.allowUpperCase = allowUpperCase;
	}

	public Boolean getAllowSpecialChars() {
		return allowSpecialChars;
	}

	public void setAllowSpecialChars(Boolean allowSpecialChars) {
		this.allowSpecialChars = allowSpecialChars;
	}

	public String getAllowedCharacters() {
		return allowedCharacters;
	}

	public void setAllowedCharacters(String allowedCharacters) {
		this.allowedCharacters = allowedCharacters;
	}

	public String getForbiddenChars() {
		return forbiddenChars;
	}

	public void setForbiddenChars(String forbiddenChars) {
		this.forbiddenChars = forbiddenChars;
	}

	public Boolean getForbidName() {
		return forbidName;
	}

	public void setForbidName(Boolean forbidName) {
		this.forbidName = forbidName;
	}

	public Integer getMinNumCharacters() {
		return minNumCharacters;
	}

	public void setMinNumCharacters(Integer minNumCharacters) {
		this.minNumCharacters = minNumCharacters;
	}

	public Integer getMinNumDigits() {
		return minNumDigits;
	}

	public void setMinNumDigits(Integer minNumDigits) {
		this.minNumDigits = minNumDigits;
	}

	public Integer getMinNumLowerCase() {
		return minNumLowerCase;
	}

	public void setMinNumLowerCase(Integer minNumLowerCase) {
		this.minNumLowerCase = minNumLowerCase;
	}

	public Integer getMinNumUpperCase() {
		return minNumUpperCase;
	}

	public void setMinNumUpperCase(Integer minNumUpperCase) {
		this.minNumUpperCase = minNumUpperCase;
	}

	public Integer getPinLockLimit() {
		return pinLockLimit;
	}

	public void setPinLockLimit(Integer pinLockLimit) {
		this.pinLockLimit = pinLockLimit;
	}

	public Integer getPinLockLimitOver() {
		return pinLockLimitOver;
	}

	public void setPinLockLimitOver(Integer pinLockLimitOver) {
		this.pinLockLimitOver = pinLockLimitOver;
	}

	public Integer getPinLockLimitKeyE() {
		return pinLockLimitKeyE;
	}

	public void setPinLockLimitKeyE(Integer pinLockLimitKeyE) {
		this.pinLockLimitKeyE = pinLockLimitKeyE;
	}

	public Long getPinMaxAgeMinutes() {
		return pinMaxAgeMinutes;
	}

	public void setPinMaxAgeMinutes(Long pinMaxAgeMinutes) {
		this.pinMaxAgeMinutes = pinMaxAgeMinutes;
	}

	public Boolean getAllowKeyProtChange() {
		return allowKeyProtChange;
	}

	public void setAllowKeyProtChange(Boolean allowKeyProtChange) {
		this.allowKeyProtChange = allowKeyProtChange;
	}

	public Long getAppKeyProtectionId() {
		return appKeyProtectionId;
	}

	public void setAppKeyProtectionId(Long appKeyProtectionId) {
		this.appKeyProtectionId = appKeyProtectionId;
	}

	public Long getOtpValiditySeconds() {
		return otpValiditySeconds;
	}

	public void setOtpValiditySeconds(Long otpValiditySeconds) {
		this.otpValiditySeconds = otpValiditySeconds;
	}

	public Boolean getOtpEmailRenewAlwys() {
		return otpEmailRenewAlwys;
	}

	public void setOtpEmailRenewAlwys(Boolean otpEmailRenewAlwys) {
		this.otpEmailRenewAlwys = otpEmailRenewAlwys;
	}
}

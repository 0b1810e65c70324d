/*
 * Represents one SecSign ID account: its user name, password and salt, TOTP settings, freeze and
 * cancel counters, restore-code state, deletion grace period and terms-of-service data, tied to a
 * user ID and an organization. defAttributes supplies the ordered attribute names, and validate
 * checks the required values and length caps. getName and toString both surface the user name.
 * SecSignIDShadow extends this class, runs this validate before its own checks and appends these
 * attribute names after its own.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

public class SecSignID extends Entity
{
	private static final long serialVersionUID = 20251127001L;
	/**
	 * Ordered attribute list shared with the shadow subclass, whose defAttributes concatenates
	 * this array after its five shadow names. Adding or reordering entries here changes both
	 * lists.
	 */
	private static final String [] attributeNames = {
		"UserName",
		"dateCreated",
		"PriorityCode",
		"UserIdId",
		"Password",
		"Salt",
		"resetPassword",
		"totpSecret",
		"totpClockDrift",
		"loginTypeId",
		"isTestAccount",
        "isTempAccount",
		"importedFrom",
		"FreezeCount",
		"lastFreezeDate",
		"PassIconIndex",
		"FrozenIconIndex",
		"cancelCount",
		"lastCancelDate",
		"userOriginTypeId",
		"userOriginDetail",
		"restoreCode",
		"resetRestoreCode",
		"ephemrlRestoreCode",
		"restoreTransactId",
		"restoreStartDate",
		"restoreExpireDate",
		"pwdDateChanged",
		"orgId",
		"dltGracePeriodDate",
		"dltGracePeriodDura",
		"tosVersion",
		"tosDate",
		};

	private String userName;
	private String password;
	private String salt;
	private Boolean resetPassword;
	private String totpSecret;
	private Long totpClockDrift;
	private Integer loginTypeId;
	private String priorityCode;
	private Long userIdId;
	/**
	 * A Boolean wrapper, so an unset value (null) is distinct from false. validate rejects null,
	 * so this must be set explicitly before validation.
	 */
	private Boolean isTestAccount;
	private String importedFrom;
	private Integer freezeCount;
	private Date lastFreezeDate;
	private Integer passIconIndex;
	private Integer frozenIconIndex;
	private Integer cancelCount;
	private Date lastCancelDate;
	private Long userOriginTypeId;
	private String restoreCode;
	private Boolean isTempAccount;
	private String ephemrlRestoreCode;
	private String restoreTransactId;
	private Date restoreStartDate;
	private Date restoreExpireDate;
	private Date pwdDateChanged;
	private Long orgId;
	private Date dltGracePeriodDate;
	private Long dltGracePeriodDura;
	private Long tosVersion;
	private String tosDate;
	private String resetRestoreCode;
	private Date tosAcceptedDate;


	/**
	 * Runs the length checks first and then the null checks. Each null check throws
	 * MaxLengthException with REQUIRED, so only the earliest missing value is reported. Example:
	 * with userIdId set and isTestAccount null, the checks stop at "isTestAccount" and never look
	 * at freezeCount. SecSignIDShadow.validate calls this method first, so these rules also apply
	 * to every shadow record.
	 */
	@Override
	public void validate() throws MaxLengthException
	{
		// The first argument is the label carried by any error, and these use "UserName" and
		// "PriorityCode" as spelled in attributeNames. Both required strings share the
		// 100-character limit.
		checkRequiredLength("UserName", getUserName(), 100);
		checkRequiredLength("PriorityCode", getPriorityCode(), 100);
		// The restore code, its ephemeral variant and the transaction ID are only length-limited
		// here, each at 100, and are checked in that order after the two required strings.
		checkMaxLength("RestoreCode", getRestoreCode(), 100);
		checkMaxLength("EphemrlRestoreCode", getEphemrlRestoreCode(), 100);
		checkMaxLength("RestoreTransactId", getRestoreTransactId(), 100);

		// The six null checks cover identifiers, the test-account flag and counters that have no
		// length. frozenIconIndex, lastFreezeDate and the restore dates are not required, while
		// passIconIndex is.
		if (getUserIdId() == null)
			throw new MaxLengthException(this, "UserIdId", BoErrorType.REQUIRED);

		if (this.getIsTestAccount() == null)
			throw new MaxLengthException(this, "isTestAccount", BoErrorType.REQUIRED);

		if (this.getFreezeCount() == null)
			throw new MaxLengthException(this, "FreezeCount", BoErrorType.REQUIRED);

		if (this.getPassIconIndex() == null)
			throw new MaxLengthException(this, "PassIconIndex", BoErrorType.REQUIRED);

		if (this.getCancelCount() == null)
			throw new MaxLengthException(this, "CancelCount", BoErrorType.REQUIRED);
		
		if (this.getOrgId() == null)
			throw new MaxLengthException(this, "orgId", BoErrorType.REQUIRED);

	}


	public String getUserName()
	{
		return userName;
	}

	/**
	 * getName returns this same field, so setting the user name also changes the entity's name and
	 * what toString prints.
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/** The name of a SecSign ID is its user name. */
	@Override
	public String getName()
	{
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public Boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}


	public String getTotpSecret() {
		return totpSecret;
	}


	public void setTotpSecret(String totpSecret) {
		this.totpSecret = totpSecret;
	}


	public Long getTotpClockDrift() {
		return totpClockDrift;
	}

	public void setTotpClockDrift(Long totpClockDrift) {
		this.totpClockDrift = totpClockDrift;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Integer getLoginTypeId()
	{
		return loginTypeId;
	}

	public void setLoginTypeId(Integer loginTypeId)
	{
		this.loginTypeId = loginTypeId;
	}

	public Boolean getIsTestAccount()
	{
		return isTestAccount;
	}

	public void setIsTestAccount(Boolean isTestAccount)
	{
		this.isTestAccount = isTestAccount;
	}

	public String getImportedFrom() {
		return importedFrom;
	}

	public void setImportedFrom(String importedFrom) {
		this.importedFrom = importedFrom;
	}

	public Integer getFreezeCount()
	{
		return freezeCount;
	}

	public void setFreezeCount(Integer freezeCount)
	{
		this.freezeCount = freezeCount;
	}

	public Integer getPassIconIndex()
	{
		return passIconIndex;
	}

	public void setPassIconIndex(Integer passIconIndex)
	{
		this.passIconIndex = passIconIndex;
	}

	public Integer getFrozenIconIndex()
	{
		return frozenIconIndex;
	}

	public void setFrozenIconIndex(Integer frozenIconIndex)
	{
		this.frozenIconIndex = frozenIconIndex;
	}

	public Date getLastFreezeDate()
	{
		return lastFreezeDate;
	}

	public void setLastFreezeDate(Date lastFreezeDate)
	{
		this.lastFreezeDate = lastFreezeDate;
	}

	public Integer getCancelCount()
	{
		return cancelCount;
	}

	public void setCancelCount(Integer cancelCount)
	{
		this.cancelCount = cancelCount;
	}

	public Date getLastCancelDate()
	{
		return lastCancelDate;
	}

	public void setLastCancelDate(Date lastCancelDate)
	{
		this.lastCancelDate = lastCancelDate;
	}

	public String getRestoreCode()
	{
		return restoreCode;
	}

	public void setRestoreCode(String restoreCode)
	{
		this.restoreCode = restoreCode;
	}

	public Boolean getIsTempAccount() {
		return isTempAccount;
	}

	public void setIsTempAccount(Boolean isTempAccount) {
		this.isTempAccount = isTempAccount;
	}

	public Long getUserOriginTypeId() {
		return userOriginTypeId;
	}

	public void setUserOriginTypeId(Long userOriginTypeId) {
		this.userOriginTypeId = userOriginTypeId;
	}

	public String getRestoreTransactId()
	{
		return restoreTransactId;
	}

	public void setRestoreTransactId(String restoreTransactId)
	{
		this.restoreTransactId = restoreTransactId;
	}

	public String getEphemrlRestoreCode()
	{
		return ephemrlRestoreCode;
	}

	public void setEphemrlRestoreCode(String ephemrlRestoreCode)
	{
		this.ephemrlRestoreCode = ephemrlRestoreCode;
	}

	public Date getRestoreStartDate()
	{
		return restoreStartDate;
	}

	public void setRestoreStartDate(Date restoreStartDate)
	{
		this.restoreStartDate = restoreStartDate;
	}

	public Date getRestoreExpireDate()
	{
		return restoreExpireDate;
	}

	public void setRestoreExpireDate(Date restoreExpireDate)
	{
		this.restoreExpireDate = restoreExpireDate;
	}
	
	public Date getPwdDateChanged()
	{
		return pwdDateChanged;
	}
	
	public void setPwdDateChanged(Date pwdDateChanged)
	{
		this.pwdDateChanged = pwdDateChanged;
	}

	public Long getOrgId()
	{
		return orgId;
	}
	
	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Date getDltGracePeriodDate() {
		return dltGracePeriodDate;
	}

	public void setDltGracePeriodDate(Date dltGracePeriodDate) {
		this.dltGracePeriodDate = dltGracePeriodDate;
	}

	public Long getDltGracePeriodDura() {
		return dltGracePeriodDura;
	}

	public void setDltGracePeriodDura(Long dltGracePeriodDura) {
		this.dltGracePeriodDura = dltGracePeriodDura;
	}

	public Long getTosVersion() {
		return tosVersion;
	}

	public void setTosVersion(Long tosVersion) {
		this.tosVersion = tosVersion;
	}

	public String getTosDate() {
		return tosDate;
	}

	public void setTosDate(String tosDate) {
		this.tosDate = tosDate;
	}

	public String getResetRestoreCode() {
		return resetRestoreCode;
	}

	public void setResetRestoreCode(String resetRestoreCode) {
		this.resetRestoreCode = resetRestoreCode;
	}

	public Date getTosAcceptedDate() {
		return tosAcceptedDate;
	}

	public void setTosAcceptedDate(Date tosAcceptedDate) {
		this.tosAcceptedDate = tosAcceptedDate;
	}

	/**
	 * Returns the static array itself rather than a copy. Mutating the result would change the
	 * list for every instance, and also what the shadow subclass concatenates on its first call.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Falls back to the inherited toString only while userName is null. Otherwise it prints the
	 * user name alone.
	 */
	public String toString()
	{
		if (userName != null)
			return userName;
		else
			return super.toString();
	}

}

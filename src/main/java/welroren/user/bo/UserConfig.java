/*
 * Holds an organisation's user settings as one entity keyed by orgId: flags, status codes, counts
 * and ids, a set of fourteen delBlckSecS flags, and the last modifier and change date. Every field
 * is a wrapper or Date type, so each one can be null and none gets a default here. The attribute
 * list names all thirty-one fields in declaration order. getIdName returns orgId,
 * isSimpleIdentifiable returns false, and validate checks only orgId after the inherited checks.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The user settings of an organisation: initial status, contingents, absence, inactivity lock and data
 * retention.
 */
public class UserConfig extends Entity {
	private static final long serialVersionUID = 20261217020L;

	/**
	 * The thirty-one names match the thirty-one fields one to one and in the same order; a field
	 * added without an entry here is not in the list defAttributes() returns.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"enableUserContngnt",
		"initSecSignStatus",
		"initUserStatus",
		"sendCreatedMail",
		"activateRestoratn",
		"alwAbsenceDate",
		"alwAbsenceDelegate",
		"lockAfterInactive",
		"delProfileAftrIna",
		"delExtUserAftrIna",
		"dltTransHistOlder",
		"dltUsageHistOlder",
		"secSignIdDelTypeId",
		"delBlckSecSCerts",
		"delBlckSecSDelPass",
		"delBlckSecSDisRest",
		"delBlckSecSFidoCrd",
		"delBlckSecSHistory",
		"delBlckSecSMobDevs",
		"delBlckSecSPlugReg",
		"delBlckSecSProfile",
		"delBlckSecSRemSigA",
		"delBlckSecSRemUsGr",
		"delBlckSecSResTOTP",
		"delBlckSecSSmartCd",
		"delBlckSecSSoftkey",
		"delBlckSecSWrkflow",
		"showClearerErrors",
		"modifiedBy",
		"dateChanged",
	};

	private Long orgId;
	private Boolean enableUserContngnt;
	/**
	 * The two initial statuses are Integer, unlike the Long counts and ids below; no value is
	 * checked here.
	 */
	private Integer initSecSignStatus;
	private Integer initUserStatus;
	private Boolean sendCreatedMail;
	private Boolean activateRestoratn;
	private Boolean alwAbsenceDate;
	private Boolean alwAbsenceDelegate;
	/**
	 * These five Long settings are stored as given; validate checks none of them, so null, zero or
	 * negative values pass this class unchanged.
	 */
	private Long lockAfterInactive;
	private Long delProfileAftrIna;
	private Long delExtUserAftrIna;
	private Long dltTransHistOlder;
	private Long dltUsageHistOlder;
	/**
	 * A Long id like the counts above; it is not checked here either.
	 */
	private Long secSignIdDelTypeId;
	/**
	 * Fourteen Boolean flags sharing the delBlckSecS prefix, listed in the same order in
	 * attributeNames. A null flag differs from false, so a reader that needs a yes or no must
	 * decide how to treat null, as SignUpConf does with Boolean.TRUE.equals.
	 */
	private Boolean delBlckSecSCerts;
	private Boolean delBlckSecSDelPass;
	private Boolean delBlckSecSDisRest;
	private Boolean delBlckSecSFidoCrd;
	private Boolean delBlckSecSHistory;
	private Boolean delBlckSecSMobDevs;
	private Boolean delBlckSecSPlugReg;
	private Boolean delBlckSecSProfile;
	private Boolean delBlckSecSRemSigA;
	private Boolean delBlckSecSRemUsGr;
	private Boolean delBlckSecSResTOTP;
	private Boolean delBlckSecSSmartCd;
	private Boolean delBlckSecSSoftkey;
	private Boolean delBlckSecSWrkflow;
	/**
	 * Also a nullable Boolean with no check.
	 */
	private Boolean showClearerErrors;
	/**
	 * modifiedBy and dateChanged are plain attributes; nothing in this class sets them except
	 * their own setters.
	 */
	private Long modifiedBy;
	private Date dateChanged;

	/**
	 * Returns the shared static array itself; writing into it changes the list for every
	 * UserConfig.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only orgId goes to checkNotNull; unlike SignUpConf or SmsProvConfig there are no length
	 * checks, since the class has no String fields.
	 */
	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkNotNull("orgId", getOrgId());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Returns the Boolean as stored, which can be null as well as true or false.
	 */
	public Boolean getEnableUserContngnt() {
		return enableUserContngnt;
	}

	public void setEnableUserContngnt(Boolean enableUserContngnt) {
		this.enableUserContngnt = enableUserContngnt;
	}

	public Integer getInitSecSignStatus() {
		return initSecSignStatus;
	}

	public void setInitSecSignStatus(Integer initSecSignStatus) {
		this.initSecSignStatus = initSecSignStatus;
	}

	public Integer getInitUserStatus() {
		return initUserStatus;
	}

	public void setInitUserStatus(Integer initUserStatus) {
		this.initUserStatus = initUserStatus;
	}

	public Boolean getSendCreatedMail() {
		return sendCreatedMail;
	}

	public void setSendCreatedMail(Boolean sendCreatedMail) {
		this.sendCreatedMail = sendCreatedMail;
	}

	public Boolean getActivateRestoratn() {
		return activateRestoratn;
	}

	public void setActivateRestoratn(Boolean activateRestoratn) {
		this.activateRestoratn = activateRestoratn;
	}

	public Boolean getAlwAbsenceDate() {
		return alwAbsenceDate;
	}

	public void setAlwAbsenceDate(Boolean alwAbsenceDate) {
		this.alwAbsenceDate = alwAbsenceDate;
	}

	public Boolean getAlwAbsenceDelegate() {
		return alwAbsenceDelegate;
	}

	public void setAlwAbsenceDelegate(Boolean alwAbsenceDelegate) {
		this.alwAbsenceDelegate = alwAbsenceDelegate;
	}

	public Long getLockAfterInactive() {
		return lockAfterInactive;
	}

	public void setLockAfterInactive(Long lockAfterInactive) {
		this.lockAfterInactive = lockAfterInactive;
	}

	public Long getDelProfileAftrIna() {
		return delProfileAftrIna;
	}

	public void setDelProfileAftrIna(Long delProfileAftrIna) {
		this.delProfileAftrIna = delProfileAftrIna;
	}

	public Long getDelExtUserAftrIna() {
		return delExtUserAftrIna;
	}

	public void setDelExtUserAftrIna(Long delExtUserAftrIna) {
		this.delExtUserAftrIna = delExtUserAftrIna;
	}

	public Long getDltTransHistOlder() {
		return dltTransHistOlder;
	}

	public void setDltTransHistOlder(Long dltTransHistOlder) {
		this.dltTransHistOlder = dltTransHistOlder;
	}

	public Long getDltUsageHistOlder() {
		return dltUsageHistOlder;
	}

	public void setDltUsageHistOlder(Long dltUsageHistOlder) {
		this.dltUsageHistOlder = dltUsageHistOlder;
	}

	public Long getSecSignIdDelTypeId() {
		return secSignIdDelTypeId;
	}

	public void setSecSignIdDelTypeId(Long secSignIdDelTypeId) {
		this.secSignIdDelTypeId = secSignIdDelTypeId;
	}

	public Boolean getDelBlckSecSCerts() {
		return delBlckSecSCerts;
	}

	public void setDelBlckSecSCerts(Boolean delBlckSecSCerts) {
		this.delBlckSecSCerts = delBlckSecSCerts;
	}

	public Boolean getDelBlckSecSDelPass() {
		return delBlckSecSDelPass;
	}

	public void setDelBlckSecSDelPass(Boolean delBlckSecSDelPass) {
		this.delBlckSecSDelPass = delBlckSecSDelPass;
	}

	public Boolean getDelBlckSecSDisRest() {
		return delBlckSecSDisRest;
	}

	public void setDelBlckSecSDisRest(Boolean delBlckSecSDisRest) {
		this.delBlckSecSDisRest = delBlckSecSDisRest;
	}

	public Boolean getDelBlckSecSFidoCrd() {
		return delBlckSecSFidoCrd;
	}

	public void setDelBlckSecSFidoCrd(Boolean delBlckSecSFidoCrd) {
		this.delBlckSecSFidoCrd = delBlckSecSFidoCrd;
	}

	public Boolean getDelBlckSecSHistory() {
		return delBlckSecSHistory;
	}

	public void setDelBlckSecSHistory(Boolean delBlckSecSHistory) {
		this.delBlckSecSHistory = delBlckSecSHistory;
	}

	public Boolean getDelBlckSecSMobDevs() {
		return delBlckSecSMobDevs;
	}

	public void setDelBlckSecSMobDevs(Boolean delBlckSecSMobDevs) {
		this.delBlckSecSMobDevs = delBlckSecSMobDevs;
	}

	public Boolean getDelBlckSecSPlugReg() {
		return delBlckSecSPlugReg;
	}

	public void setDelBlckSecSPlugReg(Boolean delBlckSecSPlugReg) {
		this.delBlckSecSPlugReg = delBlckSecSPlugReg;
	}

	public Boolean getDelBlckSecSProfile() {
		return delBlckSecSProfile;
	}

	public void setDelBlckSecSProfile(Boolean delBlckSecSProfile) {
		this.delBlckSecSProfile = delBlckSecSProfile;
	}

	public Boolean getDelBlckSecSRemSigA() {
		return delBlckSecSRemSigA;
	}

	public void setDelBlckSecSRemSigA(Boolean delBlckSecSRemSigA) {
		this.delBlckSecSRemSigA = delBlckSecSRemSigA;
	}

	public Boolean getDelBlckSecSRemUsGr() {
		return delBlckSecSRemUsGr;
	}

	public void setDelBlckSecSRemUsGr(Boolean delBlckSecSRemUsGr) {
		this.delBlckSecSRemUsGr = delBlckSecSRemUsGr;
	}

	public Boolean getDelBlckSecSResTOTP() {
		return delBlckSecSResTOTP;
	}

	public void setDelBlckSecSResTOTP(Boolean delBlckSecSResTOTP) {
		this.delBlckSecSResTOTP = delBlckSecSResTOTP;
	}

	public Boolean getDelBlckSecSSmartCd() {
		return delBlckSecSSmartCd;
	}

	public void setDelBlckSecSSmartCd(Boolean delBlckSecSSmartCd) {
		this.delBlckSecSSmartCd = delBlckSecSSmartCd;
	}

	public Boolean getDelBlckSecSSoftkey() {
		return delBlckSecSSoftkey;
	}

	public void setDelBlckSecSSoftkey(Boolean delBlckSecSSoftkey) {
		this.delBlckSecSSoftkey = delBlckSecSSoftkey;
	}

	public Boolean getDelBlckSecSWrkflow() {
		return delBlckSecSWrkflow;
	}

	public void setDelBlckSecSWrkflow(Boolean delBlckSecSWrkflow) {
		this.delBlckSecSWrkflow = delBlckSecSWrkflow;
	}

	public Boolean getShowClearerErrors() {
		return showClearerErrors;
	}

	public void setShowClearerErrors(Boolean showClearerErrors) {
		this.showClearerErrors = showClearerErrors;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * The Date object is returned as stored, not copied, so changing it through this getter
	 * changes the entity.
	 */
	public Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	/**
	 * One config per organisation, keyed by orgId like StripeConfig: updates go through
	 * OrgConfigInheritance.updateOrgConfig, not the auto-id methods.
	 */
	@Override
	public String getIdName() {
		return "orgId";
	}

	/**
	 * Returns false, matching the orgId key named in getIdName above.
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		return false;
	}
}

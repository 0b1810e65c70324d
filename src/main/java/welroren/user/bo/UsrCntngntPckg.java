/*
 * Describes one package of a user contingent. It holds how many users of which contingent user
 * type, a pay type, a runtime and validity dates, and a deactivation flag. It also holds twelve
 * numeric quotas, each paired with an unlimited flag, three stripe references and creation data.
 * defAttributes lists thirty-nine names, starting with the name that comes from Entity through
 * getName. validate checks only the name, orgId and userContingentId, so every other value may be
 * null on a valid package, and no method here reads two fields together.
 */
package welroren.user.bo;

import java.util.Date;
import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A package of a user contingent: number of users of a type, runtime, validity and the signature, seal
 * and SMS quotas (Ul*: unlimited).
 */
public class UsrCntngntPckg extends Entity {
	private static final long serialVersionUID = 20261217030L;

	/**
	 * The twelve quota names and the twelve ul names appear in the same order, so the n-th quota
	 * pairs with the n-th ul flag, for example qualifiedSealId with ulQualifiedSealId.
	 */
	private static final String[] attributeNames = {
		"name",
		"orgId",
		"userContingentId",
		"cntngntUserTypeId",
		"cntngntPayTypeId",
		"userTypeQuantity",
		"runtime",
		"notValidBefore",
		"notValidAfter",
		"deactivated",
		"simpleSig",
		"advancedSig",
		"qualifiedSig",
		"simpleRmtSig",
		"advancedRmtSig",
		"qualifiedRmtSig",
		"advancedSeal",
		"qualifiedSeal",
		"qualifiedRmtSeal",
		"qualifiedSealId",
		"identification",
		"sms",
		"ulSimpleSig",
		"ulAdvancedSig",
		"ulQualifiedSig",
		"ulSimpleRmtSig",
		"ulAdvancedRmtSig",
		"ulQualifiedRmtSig",
		"ulAdvancedSeal",
		"ulQualifiedSeal",
		"ulQualifiedRmtSeal",
		"ulQualifiedSealId",
		"ulIdentification",
		"ulSms",
		"stripeSubId",
		"stripeSubItemId",
		"stripeTAId",
		"createdBy",
		"dateCreated",
	};

	private Long orgId;
	private Long userContingentId;
	/**
	 * The user type and pay type codes are plain Longs with no null or range check in validate.
	 */
	private Long cntngntUserTypeId;
	private Long cntngntPayTypeId;
	/**
	 * This is an Integer while most counts here are Long, so quantities above the int range cannot
	 * be stored.
	 */
	private Integer userTypeQuantity;
	/**
	 * The runtime is a bare Long; this class attaches no unit to it and does not derive
	 * notValidAfter from it.
	 */
	private Long runtime;
	/**
	 * notValidBefore and notValidAfter are independent values; nothing here compares them or fills
	 * one from the other.
	 */
	private Date notValidBefore;
	private Date notValidAfter;
	/**
	 * This is a Boolean, so an unset flag reads as null rather than false, and unboxing
	 * getDeactivated() without a null check throws NullPointerException.
	 */
	private Boolean deactivated;
	/**
	 * The quota counts cover simple, advanced and qualified signatures, their remote forms, three
	 * seal kinds, a qualified seal id, identification and SMS. Each is a nullable Long with no
	 * lower bound, so zero and negative values are stored as given.
	 */
	private Long simpleSig;
	private Long advancedSig;
	private Long qualifiedSig;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long advancedSeal;
	private Long qualifiedSeal;
	private Long qualifiedRmtSeal;
	private Long qualifiedSealId;
	private Long identification;
	private Long sms;
	/**
	 * There is one unlimited flag per quota above, in the same order. A flag and its count are
	 * stored independently, so a package can hold both sms 5 and ulSms true.
	 */
	private Boolean ulSimpleSig;
	private Boolean ulAdvancedSig;
	private Boolean ulQualifiedSig;
	private Boolean ulSimpleRmtSig;
	private Boolean ulAdvancedRmtSig;
	private Boolean ulQualifiedRmtSig;
	private Boolean ulAdvancedSeal;
	private Boolean ulQualifiedSeal;
	private Boolean ulQualifiedRmtSeal;
	private Boolean ulQualifiedSealId;
	private Boolean ulIdentification;
	private Boolean ulSms;
	/**
	 * The three external references have mixed types: stripeSubId and stripeTAId are Long and
	 * stripeSubItemId is a String, and none has a length or null check.
	 */
	private Long stripeSubId;
	private String stripeSubItemId;
	private Long stripeTAId;
	/**
	 * The creation data is set by callers through the setters; nothing here fills it in.
	 */
	private Long createdBy;
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// getName is inherited: the name is not a field of this class, but it comes first in
		// attributeNames.
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		// This is the last check, so runtime, the validity dates, quotas and flags stay unchecked,
		// and a package with only a name and the two ids passes.
		checkNotNull("userContingentId", getUserContingentId());
	}

	/**
	 * This overload takes a primitive, so it always stores TRUE or FALSE; the Boolean overload
	 * further down accepts null.
	 */
	public void setDeactivated(boolean deactivated) {
		this.deactivated = deactivated;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getCntngntPayTypeId() {
		return cntngntPayTypeId;
	}

	public void setCntngntPayTypeId(Long cntngntPayTypeId) {
		this.cntngntPayTypeId = cntngntPayTypeId;
	}

	public Integer getUserTypeQuantity() {
		return userTypeQuantity;
	}

	public void setUserTypeQuantity(Integer userTypeQuantity) {
		this.userTypeQuantity = userTypeQuantity;
	}

	public Long getRuntime() {
		return runtime;
	}

	public void setRuntime(Long runtime) {
		this.runtime = runtime;
	}

	public Date getNotValidBefore() {
		return notValidBefore;
	}

	public void setNotValidBefore(Date notValidBefore) {
		this.notValidBefore = notValidBefore;
	}

	public Date getNotValidAfter() {
		return notValidAfter;
	}

	public void setNotValidAfter(Date notValidAfter) {
		this.notValidAfter = notValidAfter;
	}

	public Boolean getDeactivated() {
		return deactivated;
	}

	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}

	public Long getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getAdvancedSeal() {
		return advancedSeal;
	}

	public void setAdvancedSeal(Long advancedSeal) {
		this.advancedSeal = advancedSeal;
	}

	public Long getQualifiedSeal() {
		return qualifiedSeal;
	}

	public void setQualifiedSeal(Long qualifiedSeal) {
		this.qualifiedSeal = qualifiedSeal;
	}

	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Long getQualifiedSealId() {
		return qualifiedSealId;
	}

	public void setQualifiedSealId(Long qualifiedSealId) {
		this.qualifiedSealId = qualifiedSealId;
	}

	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	public Long getSms() {
		return sms;
	}

	public void setSms(Long sms) {
		this.sms = sms;
	}

	/**
	 * Like every ul getter, this returns null when the flag was never set, so a caller testing for
	 * unlimited has to handle null itself.
	 */
	public Boolean getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public Boolean getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Boolean getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Boolean getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Boolean getUlAdvancedSeal() {
		return ulAdvancedSeal;
	}

	public void setUlAdvancedSeal(Boolean ulAdvancedSeal) {
		this.ulAdvancedSeal = ulAdvancedSeal;
	}

	public Boolean getUlQualifiedSeal() {
		return ulQualifiedSeal;
	}

	public void setUlQualifiedSeal(Boolean ulQualifiedSeal) {
		this.ulQualifiedSeal = ulQualifiedSeal;
	}

	public Boolean getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Boolean getUlQualifiedSealId() {
		return ulQualifiedSealId;
	}

	public void setUlQualifiedSealId(Boolean ulQualifiedSealId) {
		this.ulQualifiedSealId = ulQualifiedSealId;
	}

	public Boolean getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public Boolean getUlSms() {
		return ulSms;
	}

	public void setUlSms(Boolean ulSms) {
		this.ulSms = ulSms;
	}

	public Long getStripeSubId() {
		return stripeSubId;
	}

	public void setStripeSubId(Long stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	/**
	 * This is the one stripe value held as text, and it is passed through unchanged.
	 */
	public String getStripeSubItemId() {
		return stripeSubItemId;
	}

	public void setStripeSubItemId(String stripeSubItemId) {
		this.stripeSubItemId = stripeSubItemId;
	}

	public Long getStripeTAId() {
		return stripeTAId;
	}

	public void setStripeTAId(Long stripeTAId) {
		this.stripeTAId = stripeTAId;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * The setter stores the given Date reference without copying it, so later changes to that Date
	 * object show through here.
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}

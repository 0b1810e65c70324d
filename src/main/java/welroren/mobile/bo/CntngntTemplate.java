package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Vorlage für eine Zusammenstellung von Signaturkontingente
 */
@SuppressWarnings("unused")
public class CntngntTemplate extends BusinessObject {

	/**
	 * Changing this value stops previously serialized instances from deserializing; Java then
	 * throws InvalidClassException.
	 */
	private static final long serialVersionUID = 20250716001L;

	/**
	 * Every attribute uses a wrapper type, so each one may be null. This class sets no defaults
	 * and does no validation of its own.
	 */
	protected Long orgId;

	protected Long cntngntUserTypeId;

	protected Long cntngntPayTypeId;

	protected Long visibility;

	protected Long runtime;

	protected Boolean deactivated;

	protected String priceCurrency;

	/**
	 * The price is held as a whole number in a Long, so no fractional part can be stored here. The
	 * currency lives in the separate priceCurrency String, and nothing here checks the two against
	 * each other.
	 */
	protected Long priceAmount;

	protected String titleGerman;

	protected String titleEnglish;

	protected String descriptionGerman;

	protected String descriptionEnglish;

	protected String name;

	/**
	 * The count fields from simpleSig to sms each have a Boolean counterpart with a ul prefix
	 * further down, in the same order. When adding a kind, add both fields and both entries in
	 * attributeNames.
	 */
	protected Long simpleSig;

	protected Long advancedSig;

	protected Long advancedSeal;

	/**
	 * This is typed and listed like the neighbouring counts and has its own ulQualifiedSealId
	 * flag.
	 */
	protected Long qualifiedSealId;

	protected Long qualifiedSig;

	protected Long qualifiedSeal;

	protected Long simpleRmtSig;

	protected Long advancedRmtSig;

	protected Long qualifiedRmtSig;

	protected Long qualifiedRmtSeal;

	protected Long identification;

	protected Long sms;
	
	/**
	 * Each flag has three states: true, false and null. Code that reads one must handle null
	 * before unboxing it to boolean.
	 */
	protected Boolean ulSimpleSig;

	protected Boolean ulAdvancedSig;

	protected Boolean ulAdvancedSeal;

	protected Boolean ulQualifiedSealId;

	protected Boolean ulQualifiedSig;

	protected Boolean ulQualifiedSeal;

	protected Boolean ulSimpleRmtSig;

	protected Boolean ulAdvancedRmtSig;

	protected Boolean ulQualifiedRmtSig;

	protected Boolean ulQualifiedRmtSeal;

	protected Boolean ulIdentification;

	protected Boolean ulSms;

	protected Long orderby;

	protected Long setupFeeAmount;

	/**
	 * This is stored as a Long, not as a CntngntTemplate object. Nothing here loads the referenced
	 * template or checks that it exists.
	 */
	protected Long parentTemplate;

	/**
	 * Lists all 40 fields declared above, in declaration order. The inherited id is not included.
	 * A new field is not reported by defAttributes() until its name is added here, spelled exactly
	 * like the field.
	 */
	private static final String[] attributeNames =
	{
        "orgId", "cntngntUserTypeId", "cntngntPayTypeId", "visibility", "runtime", "deactivated",
        "priceCurrency", "priceAmount", "titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish",
        "name", "simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal",
        "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms",
        "ulSimpleSig", "ulAdvancedSig", "ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal",
        "ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms",
        "orderby", "setupFeeAmount", "parentTemplate"
    };

    @Override
    public String[] defAttributes()
    {
        // Returns the shared static array itself, not a copy. A caller that writes into it changes
        // the attribute list for every instance.
        return attributeNames;
    }

	/**
	 * Erhalte orgId
	 *
	 * @return orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Setze orgId
	 *
	 * @param orgId
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Erhalte name
	 *
	 * @return name
	 */
	@Override
	public String getName() {
		// This overrides the BusinessObject accessor but reads this class's own name field. That
		// field is the one listed in attributeNames and printed by toString.
		return name;
	}

	/**
	 * Setze name
	 *
	 * @param name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Erhalte simpleSig
	 *
	 * @return simpleSig
	 */
	public Long getSimpleSig() {
		return simpleSig;
	}

	/**
	 * Setze simpleSig
	 *
	 * @param simpleSig
	 */
	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	/**
	 * Erhalte advancedSig
	 *
	 * @return advancedSig
	 */
	public Long getAdvancedSig() {
		return advancedSig;
	}

	/**
	 * Setze advancedSig
	 *
	 * @param advancedSig
	 */
	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	/**
	 * Erhalte advancedSeal
	 *
	 * @return advancedSeal
	 */
	public Long getAdvancedSeal() {
		return advancedSeal;
	}

	/**
	 * Setze advancedSeal
	 *
	 * @param advancedSeal
	 */
	public void setAdvancedSeal(Long advancedSeal) {
		this.advancedSeal = advancedSeal;
	}

	/**
	 * Erhalte qualifiedSealId
	 *
	 * @return qualifiedSealId
	 */
	public Long getQualifiedSealId() {
		return qualifiedSealId;
	}

	/**
	 * Setze qualifiedSealId
	 *
	 * @param qualifiedSealId
	 */
	public void setQualifiedSealId(Long qualifiedSealId) {
		this.qualifiedSealId = qualifiedSealId;
	}

	/**
	 * Erhalte qualifiedSig
	 *
	 * @return qualifiedSig
	 */
	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	/**
	 * Setze qualifiedSig
	 *
	 * @param qualifiedSig
	 */
	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	/**
	 * Erhalte qualifiedSeal
	 *
	 * @return qualifiedSeal
	 */
	public Long getQualifiedSeal() {
		return qualifiedSeal;
	}

	/**
	 * Setze qualifiedSeal
	 *
	 * @param qualifiedSeal
	 */
	public void setQualifiedSeal(Long qualifiedSeal) {
		this.qualifiedSeal = qualifiedSeal;
	}

	/**
	 * Erhalte simpleRmtSig
	 *
	 * @return simpleRmtSig
	 */
	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	/**
	 * Setze simpleRmtSig
	 *
	 * @param simpleRmtSig
	 */
	public void setSimpleRmtSig(Long simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	/**
	 * Erhalte advancedRmtSig
	 *
	 * @return advancedRmtSig
	 */
	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	/**
	 * Setze advancedRmtSig
	 *
	 * @param advancedRmtSig
	 */
	public void setAdvancedRmtSig(Long advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	/**
	 * Erhalte qualifiedRmtSig
	 *
	 * @return qualifiedRmtSig
	 */
	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	/**
	 * Setze qualifiedRmtSig
	 *
	 * @param qualifiedRmtSig
	 */
	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	/**
	 * Erhalte qualifiedRmtSeal
	 *
	 * @return qualifiedRmtSeal
	 */
	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	/**
	 * Setze qualifiedRmtSeal
	 *
	 * @param qualifiedRmtSeal
	 */
	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	/**
	 * Erhalte identification
	 *
	 * @return identification
	 */
	public Long getIdentification() {
		return identification;
	}

	/**
	 * Setze identification
	 *
	 * @param identification
	 */
	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	/**
	 * Erhalte sms
	 *
	 * @return sms
	 */
	public Long getSms() {
		return sms;
	}

	/**
	 * Setze sms
	 *
	 * @param sms
	 */
	public void setSms(Long sms) {
		this.sms = sms;
	}

	/**
	 * Erhalte ulSimpleSig
	 *
	 * @return ulSimpleSig
	 */
	public Boolean getUlSimpleSig() {
		return ulSimpleSig;
	}

	/**
	 * Setze ulSimpleSig
	 *
	 * @param ulSimpleSig
	 */
	public void setUlSimpleSig(Boolean ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	/**
	 * Erhalte ulAdvancedSig
	 *
	 * @return ulAdvancedSig
	 */
	public Boolean getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	/**
	 * Setze ulAdvancedSig
	 *
	 * @param ulAdvancedSig
	 */
	public void setUlAdvancedSig(Boolean ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	/**
	 * Erhalte ulAdvancedSeal
	 *
	 * @return ulAdvancedSeal
	 */
	public Boolean getUlAdvancedSeal() {
		return ulAdvancedSeal;
	}

	/**
	 * Setze ulAdvancedSeal
	 *
	 * @param ulAdvancedSeal
	 */
	public void setUlAdvancedSeal(Boolean ulAdvancedSeal) {
		this.ulAdvancedSeal = ulAdvancedSeal;
	}

	/**
	 * Erhalte ulQualifiedSealId
	 *
	 * @return ulQualifiedSealId
	 */
	public Boolean getUlQualifiedSealId() {
		return ulQualifiedSealId;
	}

	/**
	 * Setze ulQualifiedSealId
	 *
	 * @param ulQualifiedSealId
	 */
	public void setUlQualifiedSealId(Boolean ulQualifiedSealId) {
		this.ulQualifiedSealId = ulQualifiedSealId;
	}

	/**
	 * Erhalte ulQualifiedSig
	 *
	 * @return ulQualifiedSig
	 */
	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	/**
	 * Setze ulQualifiedSig
	 *
	 * @param ulQualifiedSig
	 */
	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	/**
	 * Erhalte ulQualifiedSeal
	 *
	 * @return ulQualifiedSeal
	 */
	public Boolean getUlQualifiedSeal() {
		return ulQualifiedSeal;
	}

	/**
	 * Setze ulQualifiedSeal
	 *
	 * @param ulQualifiedSeal
	 */
	public void setUlQualifiedSeal(Boolean ulQualifiedSeal) {
		this.ulQualifiedSeal = ulQualifiedSeal;
	}

	/**
	 * Erhalte ulSimpleRmtSig
	 *
	 * @return ulSimpleRmtSig
	 */
	public Boolean getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	/**
	 * Setze ulSimpleRmtSig
	 *
	 * @param ulSimpleRmtSig
	 */
	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	/**
	 * Erhalte ulAdvancedRmtSig
	 *
	 * @return ulAdvancedRmtSig
	 */
	public Boolean getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	/**
	 * Setze ulAdvancedRmtSig
	 *
	 * @param ulAdvancedRmtSig
	 */
	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	/**
	 * Erhalte ulQualifiedRmtSig
	 *
	 * @return ulQualifiedRmtSig
	 */
	public Boolean getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	/**
	 * Setze ulQualifiedRmtSig
	 *
	 * @param ulQualifiedRmtSig
	 */
	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	/**
	 * Erhalte ulQualifiedRmtSeal
	 *
	 * @return ulQualifiedRmtSeal
	 */
	public Boolean getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	/**
	 * Setze ulQualifiedRmtSeal
	 *
	 * @param ulQualifiedRmtSeal
	 */
	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	/**
	 * Erhalte ulIdentification
	 *
	 * @return ulIdentification
	 */
	public Boolean getUlIdentification() {
		return ulIdentification;
	}

	/**
	 * Setze ulIdentification
	 *
	 * @param ulIdentification
	 */
	public void setUlIdentification(Boolean ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	/**
	 * Erhalte ulSms
	 *
	 * @return ulSms
	 */
	public Boolean getUlSms() {
		return ulSms;
	}

	/**
	 * Setze ulSms
	 *
	 * @param ulSms
	 */
	public void setUlSms(Boolean ulSms) {
		this.ulSms = ulSms;
	}

	/**
	 * Erhalte priceCurrency
	 *
	 * @return priceCurrency
	 */
	public String getPriceCurrency() {
		return priceCurrency;
	}

	/**
	 * Setze priceCurrency
	 *
	 * @param priceCurrency
	 */
	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	/**
	 * Erhalte priceAmount
	 *
	 * @return priceAmount
	 */
	public Long getPriceAmount() {
		return priceAmount;
	}

	/**
	 * Setze priceAmount
	 *
	 * @param priceAmount
	 */
	public void setPriceAmount(Long priceAmount) {
		this.priceAmount = priceAmount;
	}

	/**
	 * Erhalte titleGerman
	 *
	 * @return titleGerman
	 */
	public String getTitleGerman() {
		return titleGerman;
	}

	/**
	 * Setze titleGerman
	 *
	 * @param titleGerman
	 */
	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	/**
	 * Erhalte titleEnglish
	 *
	 * @return titleEnglish
	 */
	public String getTitleEnglish() {
		return titleEnglish;
	}

	/**
	 * Setze titleEnglish
	 *
	 * @param titleEnglish
	 */
	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	/**
	 * Erhalte cntngntUserTypeId
	 *
	 * @return cntngntUserTypeId
	 */
	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	/**
	 * Setze cntngntUserTypeId
	 *
	 * @param cntngntUserTypeId
	 */
	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	/**
	 * Erhalte cntngntPayTypeId
	 *
	 * @return cntngntPayTypeId
	 */
	public Long getCntngntPayTypeId() {
		return cntngntPayTypeId;
	}

	/**
	 * Setze cntngntPayTypeId
	 *
	 * @param cntngntPayTypeId
	 */
	public void setCntngntPayTypeId(Long cntngntPayTypeId) {
		this.cntngntPayTypeId = cntngntPayTypeId;
	}

	/**
	 * Erhalte visibility
	 *
	 * @return visibility
	 */
	public Long getVisibility() {
		return visibility;
	}

	/**
	 * Setze visibility
	 *
	 * @param visibility
	 */
	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	/**
	 * Erhalte runtime
	 *
	 * @return runtime
	 */
	public Long getRuntime() {
		return runtime;
	}

	/**
	 * Setze runtime
	 *
	 * @param runtime
	 */
	public void setRuntime(Long runtime) {
		this.runtime = runtime;
	}

	/**
	 * Erhalte deactivated
	 *
	 * @return deactivated
	 */
	public Boolean getDeactivated() {
		return deactivated;
	}

	/**
	 * Setze deactivated
	 *
	 * @param deactivated
	 */
	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}

	/**
	 * Erhalte descriptionGerman
	 *
	 * @return descriptionGerman
	 */
	public String getDescriptionGerman() {
		return descriptionGerman;
	}

	/**
	 * Setze descriptionGerman
	 *
	 * @param descriptionGerman
	 */
	public void setDescriptionGerman(String descriptionGerman) {
		this.descriptionGerman = descriptionGerman;
	}

	/**
	 * Erhalte descriptionEnglish
	 *
	 * @return descriptionEnglish
	 */
	public String getDescriptionEnglish() {
		return descriptionEnglish;
	}

	/**
	 * Setze descriptionEnglish
	 *
	 * @param descriptionEnglish
	 */
	public void setDescriptionEnglish(String descriptionEnglish) {
		this.descriptionEnglish = descriptionEnglish;
	}

	/**
	 * Erhalte orderby
	 *
	 * @return orderby
	 */
	public Long getOrderby() {
		return orderby;
	}

	/**
	 * Setze orderby
	 *
	 * @param orderby
	 */
	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	/**
	 * Erhalte setupFeeAmount
	 *
	 * @return setupFeeAmount
	 */
	public Long getSetupFeeAmount() {
		return setupFeeAmount;
	}

	/**
	 * Setze setupFeeAmount
	 *
	 * @param setupFeeAmount
	 */
	public void setSetupFeeAmount(Long setupFeeAmount) {
		this.setupFeeAmount = setupFeeAmount;
	}

	/**
	 * Erhalte parentTemplate
	 *
	 * @return parentTemplate
	 */
	public Long getParentTemplate() {
		return parentTemplate;
	}

	/**
	 * Setze parentTemplate
	 *
	 * @param parentTemplate
	 */
	public void setParentTemplate(Long parentTemplate) {
		this.parentTemplate = parentTemplate;
	}

	/**
	 * Prints every field in declaration order, followed by the inherited id. String fields are
	 * wrapped in single quotes, so a null title prints as titleGerman='null', while a null count
	 * prints as simpleSig=null.
	 */
	@Override
	public String toString() {
		return "CntngntTemplate{" +
			"orgId=" + orgId +
			", cntngntUserTypeId=" + cntngntUserTypeId +
			", cntngntPayTypeId=" + cntngntPayTypeId +
			", visibility=" + visibility +
			", runtime=" + runtime +
			", deactivated=" + deactivated +
			", priceCurrency='" + priceCurrency + '\'' +
			", priceAmount=" + priceAmount +
			", titleGerman='" + titleGerman + '\'' +
			", titleEnglish='" + titleEnglish + '\'' +
			", descriptionGerman='" + descriptionGerman + '\'' +
			", descriptionEnglish='" + descriptionEnglish + '\'' +
			", name='" + name + '\'' +
			", simpleSig=" + simpleSig +
			", advancedSig=" + advancedSig +
			", advancedSeal=" + advancedSeal +
			", qualifiedSealId=" + qualifiedSealId +
			", qualifiedSig=" + qualifiedSig +
			", qualifiedSeal=" + qualifiedSeal +
			", simpleRmtSig=" + simpleRmtSig +
			", advancedRmtSig=" + advancedRmtSig +
			", qualifiedRmtSig=" + qualifiedRmtSig +
			", qualifiedRmtSeal=" + qualifiedRmtSeal +
			", identification=" + identification +
			", sms=" + sms +
			", ulSimpleSig=" + ulSimpleSig +
			", ulAdvancedSig=" + ulAdvancedSig +
			", ulAdvancedSeal=" + ulAdvancedSeal +
			", ulQualifiedSealId=" + ulQualifiedSealId +
			", ulQualifiedSig=" + ulQualifiedSig +
			", ulQualifiedSeal=" + ulQualifiedSeal +
			", ulSimpleRmtSig=" + ulSimpleRmtSig +
			", ulAdvancedRmtSig=" + ulAdvancedRmtSig +
			", ulQualifiedRmtSig=" + ulQualifiedRmtSig +
			", ulQualifiedRmtSeal=" + ulQualifiedRmtSeal +
			", ulIdentification=" + ulIdentification +
			", ulSms=" + ulSms +
			", orderby=" + orderby +
			", setupFeeAmount=" + setupFeeAmount +
			", parentTemplate=" + parentTemplate +
			", id=" + id +
			'}';
	}
}

/*
 * Holds the licence report as a plain bean: every field starts null and changes only through its
 * setter, and each getter returns exactly what was last set. Nothing here computes, checks or
 * relates one value to another, so whoever fills the report keeps its counts, limits and options
 * consistent. User counts are Integer, organisation, signature and limit figures Long, and options
 * Boolean, all boxed so that null can mark a value that was not reported. defAttributes declares
 * no attribute names.
 */
package welroren.secsignerext;

/**
 * The licence report (answer to a licence information request): status, the numbers of users by
 * type, of licensed orgs and org signatures, the user IDs still permitted, and the licence details.
 */
public class LicenceInformation extends Entity {
    /**
     * This is the explicit serialization version; if instances are serialized, changing it makes
     * forms written with the old value unreadable.
     */
    private static final long serialVersionUID = 20261217301L;

    /**
     * No attribute names are declared; defAttributes hands out this array, so code that iterates
     * the declared attributes finds none for this class.
     */
    private static final String[] attributeNames = {
    };

    /**
     * Null until setStatusCode runs; that setter takes a primitive int, so once set, the code
     * cannot go back to null.
     */
    private Integer statusCode;
    private String statusMsg;
    /**
     * Null means the count was never set, which differs from 0; unboxing an unset count, e.g. int
     * n = getCertUserCount(), throws NullPointerException.
     */
    private Integer certUserCount;
    private Integer pinUserCount;
    private Integer secSignUserCount;
    private Integer externalUserCount;
    private Integer deletedExternalUserCount;
    private Integer activeUserCount;
    private Integer deactivatedUserCount;
    private Integer remainingUserCount;
    /**
     * Organisation and signature totals use Long, so they may exceed the int range of the user
     * counts above.
     */
    private Long licensedOrgCount;
    private Long orgSignatureCount;
    private Long orgSignatureHashCount;
    private String licenceInfo;
    private String licenceProductName;
    private String licenceEdition;
    /**
     * A fully qualified java.util.Date; the reference given to the setter is stored as is, not
     * copied.
     */
    private java.util.Date licenceValidUntil;
    private String licenceSerial;
    /**
     * Licence limits, each null until set; nothing here compares them with the matching counts,
     * e.g. licenceMaxUsers against activeUserCount.
     */
    private Long licenceMaxSigners;
    private Long licenceMaxUsers;
    private Long licenceMaxOrgs;
    private Long licenceMaxPortfolios;
    private Long licenceMaxDocuments;
    private Long licenceMaxSignatures;
    private Long licenceMaxTimestamps;
    private Long licenceMaxCerts;
    private Long licenceMaxPins;
    /**
     * Owner and contact are plain strings with no format checks, null when unset.
     */
    private String licenceOwner;
    private String licenceContact;
    /**
     * Options have three values, TRUE, FALSE or null when not set; test them with
     * Boolean.TRUE.equals(...) rather than by unboxing.
     */
    private Boolean licenceWorkflowOption;
    private Boolean licenceArchiveOption;
    private Boolean licenceRemoteSigningOption;
    private Boolean licenceIdentificationOption;
    private Boolean licenceSmsOption;
    private Boolean licenceTenantOption;
    private Boolean licenceApiOption;
    private Boolean licenceMobileOption;

    /**
     * Returns the same empty array on every call.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Null until setStatusCode has run.
     */
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * The int parameter is autoboxed into the field; a caller that passes a null Integer fails
     * with NullPointerException while unboxing, before this body runs.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public Integer getCertUserCount() {
        return certUserCount;
    }

    public void setCertUserCount(Integer certUserCount) {
        this.certUserCount = certUserCount;
    }

    public Integer getPinUserCount() {
        return pinUserCount;
    }

    public void setPinUserCount(Integer pinUserCount) {
        this.pinUserCount = pinUserCount;
    }

    public Integer getSecSignUserCount() {
        return secSignUserCount;
    }

    public void setSecSignUserCount(Integer secSignUserCount) {
        this.secSignUserCount = secSignUserCount;
    }

    /**
     * Returns the stored Integer, or null when it was never set; the same holds for every count
     * getter below.
     */
    public Integer getExternalUserCount() {
        return externalUserCount;
    }

    public void setExternalUserCount(Integer externalUserCount) {
        this.externalUserCount = externalUserCount;
    }

    public Integer getDeletedExternalUserCount() {
        return deletedExternalUserCount;
    }

    public void setDeletedExternalUserCount(Integer deletedExternalUserCount) {
        this.deletedExternalUserCount = deletedExternalUserCount;
    }

    public Integer getActiveUserCount() {
        return activeUserCount;
    }

    public void setActiveUserCount(Integer activeUserCount) {
        this.activeUserCount = activeUserCount;
    }

    public Integer getDeactivatedUserCount() {
        return deactivatedUserCount;
    }

    public void setDeactivatedUserCount(Integer deactivatedUserCount) {
        this.deactivatedUserCount = deactivatedUserCount;
    }

    public Integer getRemainingUserCount() {
        return remainingUserCount;
    }

    /**
     * Accepts null, which resets the count to unset; only setStatusCode cannot do this, because of
     * its int parameter.
     */
    public void setRemainingUserCount(Integer remainingUserCount) {
        this.remainingUserCount = remainingUserCount;
    }

    public Long getLicensedOrgCount() {
        return licensedOrgCount;
    }

    public void setLicensedOrgCount(Long licensedOrgCount) {
        this.licensedOrgCount = licensedOrgCount;
    }

    public Long getOrgSignatureCount() {
        return orgSignatureCount;
    }

    public void setOrgSignatureCount(Long orgSignatureCount) {
        this.orgSignatureCount = orgSignatureCount;
    }

    public Long getOrgSignatureHashCount() {
        return orgSignatureHashCount;
    }

    public void setOrgSignatureHashCount(Long orgSignatureHashCount) {
        this.orgSignatureHashCount = orgSignatureHashCount;
    }

    /**
     * Free text exactly as set, null when unset; nothing here trims or validates it.
     */
    public String getLicenceInfo() {
        return licenceInfo;
    }

    public void setLicenceInfo(String licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public String getLicenceProductName() {
        return licenceProductName;
    }

    public void setLicenceProductName(String licenceProductName) {
        this.licenceProductName = licenceProductName;
    }

    public String getLicenceEdition() {
        return licenceEdition;
    }

    public void setLicenceEdition(String licenceEdition) {
        this.licenceEdition = licenceEdition;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it with setTime also changes this
     * report.
     */
    public java.util.Date getLicenceValidUntil() {
        return licenceValidUntil;
    }

    /**
     * Keeps the caller's Date object; later changes the caller makes to it show up in this report.
     */
    public void setLicenceValidUntil(java.util.Date licenceValidUntil) {
        this.licenceValidUntil = licenceValidUntil;
    }

    public String getLicenceSerial() {
        return licenceSerial;
    }

    public void setLicenceSerial(String licenceSerial) {
        this.licenceSerial = licenceSerial;
    }

    public Long getLicenceMaxSigners() {
        return licenceMaxSigners;
    }

    public void setLicenceMaxSigners(Long licenceMaxSigners) {
        this.licenceMaxSigners = licenceMaxSigners;
    }

    /**
     * Null when the limit was not reported; as a Long, a limit beyond the int range is kept.
     */
    public Long getLicenceMaxUsers() {
        return licenceMaxUsers;
    }

    public void setLicenceMaxUsers(Long licenceMaxUsers) {
        this.licenceMaxUsers = licenceMaxUsers;
    }

    public Long getLicenceMaxOrgs() {
        return licenceMaxOrgs;
    }

    public void setLicenceMaxOrgs(Long licenceMaxOrgs) {
        this.licenceMaxOrgs = licenceMaxOrgs;
    }

    public Long getLicenceMaxPortfolios() {
        return licenceMaxPortfolios;
    }

    public void setLicenceMaxPortfolios(Long licenceMaxPortfolios) {
        this.licenceMaxPortfolios = licenceMaxPortfolios;
    }

    public Long getLicenceMaxDocuments() {
        return licenceMaxDocuments;
    }

    /**
     * Limits are only stored here; nothing in this class enforces them.
     */
    public void setLicenceMaxDocuments(Long licenceMaxDocuments) {
        this.licenceMaxDocuments = licenceMaxDocuments;
    }

    public Long getLicenceMaxSignatures() {
        return licenceMaxSignatures;
    }

    public void setLicenceMaxSignatures(Long licenceMaxSignatures) {
        this.licenceMaxSignatures = licenceMaxSignatures;
    }

    public Long getLicenceMaxTimestamps() {
        return licenceMaxTimestamps;
    }

    public void setLicenceMaxTimestamps(Long licenceMaxTimestamps) {
        this.licenceMaxTimestamps = licenceMaxTimestamps;
    }

    public Long getLicenceMaxCerts() {
        return licenceMaxCerts;
    }

    public void setLicenceMaxCerts(Long licenceMaxCerts) {
        this.licenceMaxCerts = licenceMaxCerts;
    }

    public Long getLicenceMaxPins() {
        return licenceMaxPins;
    }

    public void setLicenceMaxPins(Long licenceMaxPins) {
        this.licenceMaxPins = licenceMaxPins;
    }

    public String getLicenceOwner() {
        return licenceOwner;
    }

    public void setLicenceOwner(String licenceOwner) {
        this.licenceOwner = licenceOwner;
    }

    public String getLicenceContact() {
        return licenceContact;
    }

    public void setLicenceContact(String licenceContact) {
        this.licenceContact = licenceContact;
    }

    /**
     * Returns null when never set, so if (info.getLicenceWorkflowOption()) throws
     * NullPointerException on an unset report; the other option getters behave the same.
     */
    public Boolean getLicenceWorkflowOption() {
        return licenceWorkflowOption;
    }

    public void setLicenceWorkflowOption(Boolean licenceWorkflowOption) {
        this.licenceWorkflowOption = licenceWorkflowOption;
    }

    public Boolean getLicenceArchiveOption() {
        return licenceArchiveOption;
    }

    public void setLicenceArchiveOption(Boolean licenceArchiveOption) {
        this.licenceArchiveOption = licenceArchiveOption;
    }

    public Boolean getLicenceRemoteSigningOption() {
        return licenceRemoteSigningOption;
    }

    public void setLicenceRemoteSigningOption(Boolean licenceRemoteSigningOption) {
        this.licenceRemoteSigningOption = licenceRemoteSigningOption;
    }

    public Boolean getLicenceIdentificationOption() {
        return licenceIdentificationOption;
    }

    public void setLicenceIdentificationOption(Boolean licenceIdentificationOption) {
        this.licenceIdentificationOption = licenceIdentificationOption;
    }

    public Boolean getLicenceSmsOption() {
        return licenceSmsOption;
    }

    public void setLicenceSmsOption(Boolean licenceSmsOption) {
        this.licenceSmsOption = licenceSmsOption;
    }

    public Boolean getLicenceTenantOption() {
        return licenceTenantOption;
    }

    public void setLicenceTenantOption(Boolean licenceTenantOption) {
        this.licenceTenantOption = licenceTenantOption;
    }

    public Boolean getLicenceApiOption() {
        return licenceApiOption;
    }

    public void setLicenceApiOption(Boolean licenceApiOption) {
        this.licenceApiOption = licenceApiOption;
    }

    public Boolean getLicenceMobileOption() {
        return licenceMobileOption;
    }

    /**
     * Like every setter here, stores the value without checks; null marks the option as not
     * reported.
     */
    public void setLicenceMobileOption(Boolean licenceMobileOption) {
        this.licenceMobileOption = licenceMobileOption;
    }
}

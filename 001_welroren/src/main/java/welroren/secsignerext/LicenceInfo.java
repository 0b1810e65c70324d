package welroren.secsignerext;

/**
 * The details of the installed licence as the licence report shows them: product, edition, validity,
 * serial, limits, owner and options. No licence can be installed in this build (see {@link License}),
 * so every detail is absent (null).
 */
public class LicenceInfo {

    private String productName;
    private String edition;
    private java.util.Date validUntil;
    private String serial;
    private Long maxSigners;
    private Long maxUsers;
    private Long maxOrgs;
    private Long maxPortfolios;
    private Long maxDocuments;
    private Long maxSignatures;
    private Long maxTimestamps;
    private Long maxCerts;
    private Long maxPins;
    private String owner;
    private String contact;
    private Boolean workflowOption;
    private Boolean archiveOption;
    private Boolean remoteSigningOption;
    private Boolean identificationOption;
    private Boolean smsOption;
    private Boolean tenantOption;
    private Boolean apiOption;
    private Boolean mobileOption;

    private LicenceInfo() {
    }

    /**
     * The details of the licence installed now; all absent while {@link License#isLicenceSet()} is false.
     */
    public static LicenceInfo getInstance() {
        return new LicenceInfo();
    }

    public String getProductName() {
        return productName;
    }

    public String getEdition() {
        return edition;
    }

    public java.util.Date getValidUntil() {
        return validUntil;
    }

    public String getSerial() {
        return serial;
    }

    public Long getMaxSigners() {
        return maxSigners;
    }

    public Long getMaxUsers() {
        return maxUsers;
    }

    public Long getMaxOrgs() {
        return maxOrgs;
    }

    public Long getMaxPortfolios() {
        return maxPortfolios;
    }

    public Long getMaxDocuments() {
        return maxDocuments;
    }

    public Long getMaxSignatures() {
        return maxSignatures;
    }

    public Long getMaxTimestamps() {
        return maxTimestamps;
    }

    public Long getMaxCerts() {
        return maxCerts;
    }

    public Long getMaxPins() {
        return maxPins;
    }

    public String getOwner() {
        return owner;
    }

    public String getContact() {
        return contact;
    }

    public Boolean getWorkflowOption() {
        return workflowOption;
    }

    public Boolean getArchiveOption() {
        return archiveOption;
    }

    public Boolean getRemoteSigningOption() {
        return remoteSigningOption;
    }

    public Boolean getIdentificationOption() {
        return identificationOption;
    }

    public Boolean getSmsOption() {
        return smsOption;
    }

    public Boolean getTenantOption() {
        return tenantOption;
    }

    public Boolean getApiOption() {
        return apiOption;
    }

    public Boolean getMobileOption() {
        return mobileOption;
    }
}

package welroren.secsignerext;

/**
 * The server licence and the features, add-ons and editions it enables. A licence only counts when
 * its signature verifies against the vendor's key; this build knows no such key and no signed
 * licence format, so no licence can be installed: the licence reads as absent, every feature it
 * gates is off, nothing is allowed and {@link RequestContext#checkLicence()} refuses.
 */
public final class License {

    static final License ABSENT = new License();

    private License() {
    }

    /**
     * Whether a valid licence is installed.
     */
    public boolean isLicenceSet() {
        return false;
    }

    /**
     * Whether the licence allows the named class or "class.method".
     */
    public boolean isAllowed(String name, boolean logDenied, boolean exact) {
        if (logDenied) {
            Logger.logWarning("No licence for " + name);
        }
        return isLicenceSet();
    }

    /**
     * The number of user IDs the licence permits, a value above 0 being a limit (its caller skips the
     * check for 0). No licence can be installed in this build, so the strictest limit applies: one
     * user ID.
     */
    public long getMaxUserCount() {
        return 1;
    }

    /**
     * The number of organisations the licence permits, a value above 0 being a limit. No licence
     * can be installed in this build, so the strictest limit applies: one organisation.
     */
    public long getMaxOrgCount() {
        return 1;
    }

    /**
     * The number of external users the licence permits, a value above 0 being a limit (its caller
     * skips the check for 0). No licence can be installed in this build, so the strictest limit
     * applies: one external user.
     */
    public long getMaxExternalUsers() {
        return 1;
    }

    /**
     * When the licence ends; without an installed licence there is none.
     */
    public java.util.Optional<java.time.Instant> getExpiryDate() {
        return java.util.Optional.empty();
    }

    /**
     * When the maintenance period of the licence ends; without an installed licence there is none.
     */
    public java.util.Optional<java.time.Instant> getMaintenanceExpiryDate() {
        return java.util.Optional.empty();
    }

    private boolean enabled() {
        return isLicenceSet();
    }

    // Details of the licence file; without an installed licence there are none (null)

    public String getProductName() { return null; }

    public String getEdition() { return null; }

    public String getSerial() { return null; }

    public String getOwner() { return null; }

    public String getContact() { return null; }

    public Long getMaxSigners() { return null; }

    public Long getMaxPortfolios() { return null; }

    public Long getMaxDocuments() { return null; }

    public Long getMaxSignatures() { return null; }

    public Long getMaxTimestamps() { return null; }

    public Long getMaxCerts() { return null; }

    public Long getMaxPins() { return null; }

    // Options of the licence

    public boolean hasAccessOption() { return enabled(); }

    public boolean hasAiServerOption() { return enabled(); }

    public boolean hasArchive() { return enabled(); }

    public boolean hasCscOption() { return enabled(); }

    public boolean hasPayment() { return enabled(); }

    public boolean hasRemoteSignature() { return enabled(); }

    public boolean hasSealingOption() { return enabled(); }

    public boolean hasSignaturePortal() { return enabled(); }

    public boolean hasStripe() { return enabled(); }

    public boolean hasSwisscomOption() { return enabled(); }

    public boolean isAcmeEnabled() { return enabled(); }

    public boolean isActionType20Licensed() { return enabled(); }

    public boolean isActionType22Licensed() { return enabled(); }

    public boolean isActionType23Licensed() { return enabled(); }

    public boolean isArchiveDeletionEnabled() { return enabled(); }

    public boolean isBulkSignatureAllowed() { return enabled(); }

    public boolean isFilledFormsLicensed() { return enabled(); }

    public boolean isFormApprovalLicensed() { return enabled(); }

    public boolean isFormEditorEnabled() { return enabled(); }

    public boolean isInvoicingAllowed() { return enabled(); }

    public boolean isOidcAllowed() { return enabled(); }

    public boolean isOidcIdpEnabled() { return enabled(); }

    public boolean isPaymentEnabled() { return enabled(); }

    public boolean isPortalEnabled() { return enabled(); }

    public boolean isPublicValidatorAllowed() { return enabled(); }

    public boolean isRecipientStepLicensed() { return enabled(); }

    public boolean isRemoteAllowed() { return enabled(); }

    public boolean isRemoteSigHistoryEnabled() { return enabled(); }

    public boolean isSamlAllowed() { return enabled(); }

    public boolean isSealAllowed() { return enabled(); }

    public boolean isSigPosNavigatorEnabled() { return enabled(); }

    public boolean isSignatureAllowed() { return enabled(); }

    public boolean isSignaturePortalAllowed() { return enabled(); }

    public boolean isSignaturePortalEnabled() { return enabled(); }

    public boolean isSmsEnabled() { return enabled(); }

    public boolean isSpextValAllowed() { return enabled(); }

    public boolean isTimestampAllowed() { return enabled(); }

    public boolean isUserContAllowed() { return enabled(); }

    public boolean getWorkflowOption() { return enabled(); }

    public boolean getIdentificationOption() { return enabled(); }

    public boolean getTenantOption() { return enabled(); }

    public boolean getApiOption() { return enabled(); }

    public boolean getMobileOption() { return enabled(); }

    /** Postal delivery of signed documents from the signature portal. */
    public boolean isPostalEnabled() { return enabled(); }

    /** Certificates for users, generated at login in the user certificate group. */
    public boolean isUserCertificateAllowed() { return enabled(); }

    /** Certificates requested at the D-Trust certificate service manager (CSM). */
    public boolean isDTrustCsmAllowed() { return enabled(); }

    // Add-ons

    public boolean isAccountSignatureAllowed() { return enabled(); }

    public boolean isAccountSignatureEnabled() { return enabled(); }

    public boolean isAdfsEnabled() { return enabled(); }

    public boolean isAdfsWithoutPin() { return enabled(); }

    public boolean isAllAddonsEnabled() { return enabled(); }

    public boolean isAtlassianAddonsEnabled() { return enabled(); }

    public boolean isAutoSignaturePositionEnabled() { return enabled(); }

    public boolean isCustomAddonsEnabled() { return enabled(); }

    public boolean isInstallClientEnabled() { return enabled(); }

    public boolean isManageSmartcardsEnabled() { return enabled(); }

    public boolean isRemoteSignatureAddonEnabled() { return enabled(); }

    public boolean isSecSignerEnabled() { return enabled(); }

    public boolean isSignaturePortalAddonEnabled() { return enabled(); }

    public boolean isSoftKeyManagementEnabled() { return enabled(); }

    // Editions

    public boolean isArchiveEnabled() { return enabled(); }

    public boolean isDuoEnabled() { return enabled(); }

    public boolean isFormsEnabled() { return enabled(); }

    public boolean isIdentityApiEnabled() { return enabled(); }

    public boolean isIdentityCloudEnabled() { return enabled(); }

    public boolean isIdentityPortalEnabled() { return enabled(); }

    public boolean isIdentityServerEnabled() { return enabled(); }

    public boolean isIdentityWebEnabled() { return enabled(); }

    public boolean isLicensed() { return enabled(); }

    public boolean isOtpEMailGroupEnabled() { return enabled(); }

    public boolean isRemoteSignatureEnabled() { return enabled(); }

    /** The extended SMTP signature check: own ports, security and check interval. */
    public boolean hasExtendedSmtpCheck() { return enabled(); }

    /** Forwarding signed mails to a configured relay ("sendto") from the SMTP gateway. */
    public boolean isSendtoEnabled() { return enabled(); }

    /** Whether the licence enables the trusted CA of the given ID. */
    public boolean isCaEnabled(int caId) { return enabled(); }

    @Override
    public String toString() {
        return isLicenceSet() ? "Licence installed" : "No valid licence installed";
    }
}

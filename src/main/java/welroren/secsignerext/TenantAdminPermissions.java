/*
 * Describes the tenant administrator role as one fixed list of fully qualified REST method names.
 * The list is passed to the DefaultUserGroup constructor together with the group name and two
 * string codes. Entries are grouped by feature area under short comments and come from the
 * rest.v1, rest.v2, rest.signatureportal.v1 and rest.custom.v1 packages. Most areas pair read
 * calls with update, create or delete calls, while tasks, statistics, certificate profiles and the
 * available seals and sign units are read-only here. Nothing is computed, so any change to what
 * the role may call is an edit to this list.
 */
package welroren.secsignerext;

/**
 * Role definition for DefaultUserGroupName.GROUP_TENANT_ADMIN. It extends DefaultUserGroup and does
 * not concatenate baseMethods as UserAdminPermissions does. Every method this role may call must
 * therefore appear in the list below.
 */
public class TenantAdminPermissions extends DefaultUserGroup {

    /**
     * Every instance is built from the same literal arguments, so each TenantAdminPermissions
     * carries an identical name, codes and method list.
     */
    public TenantAdminPermissions() {
        // The names are plain strings that the compiler does not check, so a REST method that is
        // renamed or moved must be changed here character for character as well. The package
        // prefix matters: getAvailableSealsAndSignUnits is listed under rest.v1.SPWorkflowConfig,
        // which is a different class from the rest.signatureportal.v1.SPWorkflowConfig entries
        // just above it. Compared with UserAdminPermissions, this list adds updateTenantUserRole
        // and the update calls for user profile and user configuration. It has no updateUserRole,
        // updateLoginType, getUserDetailsStatus or SPSignatureImage entries.
        super(
            DefaultUserGroupName.GROUP_TENANT_ADMIN,
            "69002004",
            "69002005",

            // User
            "welroren.secsignid.rest.v1.SecSignId.getUserList",
            "welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
            "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
            "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
            "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
            "welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
            "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
            "welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
            "welroren.secsignid.rest.v1.SecSignId.enableRestoration",
            "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
            "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
            "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
            "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
            "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
            "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
            "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
            "welroren.secsignid.rest.v1.SecSignId.updateExtData",
            "welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
            "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole",

            // User Group
            "welroren.secsignid.rest.v1.UserGroup.getGroupList",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
            "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
            "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroup",

            // Task
            "welroren.secsignid.rest.v1.Task.getTaskListForDashboard",

            // Statistics
            "welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",

            // Custom SignUp Configuration
            "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
            "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
            "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
            "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
            "welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
            "welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",

            // Softsign
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
            "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",

            // Certificate Profile
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileList",

            // Trust Center
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
            "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",

            // User Profile Configuration
            "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
            "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",

            // User Configuration
            "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
            "welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",

            // SMS Provider Config
            "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
            "welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",

            // Remote Signature Config
            "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
            "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",

            // Remote Signature Provider
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",

            // Signature Annotation
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
            "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
            "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",

            // SP Workflow Preset
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",

            // SP Workflow Config
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",

            // SP Workflow Protocol Config
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",

            // Available SP Workflow Seals / Sign Units
            "welroren.secsignid.rest.v1.SPWorkflowConfig.getAvailableSealsAndSignUnits",

            // Contact Dir Config
            "welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
            "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",

            // Custom Theme Config
            "welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings",
            "welroren.secsignid.rest.custom.v1.Color.getThemeColors",
            "welroren.secsignid.rest.custom.v1.Color.getThemeLogos",
            "welroren.secsignid.rest.custom.v1.Color.getThemeFonts",
            "welroren.secsignid.rest.custom.v1.Color.getThemeStyles",
            "welroren.secsignid.rest.custom.v1.Text.getThemeTexts",

            "welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeColors",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeFonts",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles",
            "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts",

            // E-Mail Settings
            "welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings",
            "welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings",

            // E-Mail Template Group
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",

            // E-Mail Templates
            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
            "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
            "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
            "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate"
        );
    }

}

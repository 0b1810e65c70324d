/*
 * Builds two static lookup maps from a table of REST resource paths and class names, and resolves
 * between URLs and classes in both directions. A static initializer fills CLASS_BY_PATH (path to
 * class) and PATH_BY_CLASS (class to its first path) in table order. findResourcePath cuts a URL
 * path at '?' and drops trailing segments until a table key matches; findClassName turns that key
 * into a class name. getRelativePath works on its own, stepping past rest, a group and a version
 * segment. getPackagePath walks a class and its superclasses to the first registered path, and
 * since all state is set once at class load, no call order is needed.
 */
package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps REST URLs to the classes that answer them. A URL is rest/&lt;group&gt;/v&lt;N&gt;/[ui/]&lt;Resource&gt;
 * (or rest/v&lt;N&gt;/&lt;Resource&gt;) followed by path segments; the resource part names the class in
 * the table below, whose rights are those of welroren.secsignid.rest.&lt;group&gt;.v&lt;N&gt;.&lt;Resource&gt;.
 */
public final class BaseUrlResolver {

    /** Resource path (without leading slash) and simple class name in this package, or full name in another. */
    private static final String[][] TABLE = {
            {"rest/v1/AppUpdateMessage", "AppUpdateMessageRest"},
            {"rest/signatureportal/v1/SPArchiveDocument", "ArchiveDownloadHandler"},
            {"rest/signatureportal/v2/SPArchivePortfolio", "ArchivePortfolioHandler"}, // link in ArchPortfolioMapper
            {"rest/signatureportal/v1/SPAutoSigPos", "AutoSigPosHandler"},
            {"rest/ai/v1/SPWorkflowAutomationHistory", "AutomationHistoryResource"},
            // a class-level right (no method part) names the path
            {"rest/signatureportal/v1/Bulk/Signature", "BulkSignatureProcess"},
            {"rest/v1/CardReader", "CardReaderRest"},
            {"rest/ai/v1/Chatbot", "ChatbotRequest"},
            {"rest/v1/ConfirmationItem", "ConfirmItemRestResource"},
            {"rest/v1/ContactDirEntry", "ContactDirEntryResource"},
            {"rest/v1/ContactDirGrpEnt", "ContactDirGroupEntryEndpoint"},
            {"rest/v1/ContactDirGroup", "ContactDirGroupResource"},
            {"rest/v1/ContactDirShare", "ContactDirShareEndpoint"},
            {"rest/v1/ContactDirectory", "ContactDirectoryEndpoint"},
            {"rest/v1/ContactRequest", "ContactRequestEndpoint"},
            {"rest/certocsp/v1/CRL", "CrlRestHandler"},
            {"rest/certocsp/v1/CryptographicAlgorithm", "CryptoAlgRestHandler"},
            {"rest/ai/v1/LlmProvider", "LlmProviderRequest"},
            {"rest/ai/v1/LlmTool", "LlmToolRequest"},
            {"rest/ai/v1/SPDocumentClassification", "DocClassificationHandler"},
            {"rest/ai/v1/SPDocTypePrompt", "DocTypePromptHandler"},
            {"rest/v2/ConnectionTest", "ConnectionTestHandler"},
            {"rest/custom/v1/DashboardSettings", "DashboardSettingsHandler2"},
            {"rest/custom/v1/EMailSettings", "EmailSettingsHandler"},
            {"rest/custom/v1/Color", "ThemeConfigHandler"},
            {"rest/custom/v1/Text", "ThemeTextsHandler"},
            {"rest/v1/EMailTemplateGroup", "EMailGroupRestResource"},
            {"rest/v1/EMailPattern", "EMailPatternRestHandler"},
            {"rest/v1/Enrollment", "EnrollmentImportPage"},
            {"rest/v1/LDAPEntity", "ExtLdapSearch"},
            {"rest/v1/ExtUserGroup", "ExtUserGroupHandler"},
            {"rest/v1/PersonData", "ExtPersonDataTypeHandler"},
            {"rest/v1/ExtUserTypeGroup", "ExtUserTypeGroupHandler"},
            {"rest/signatureportal/v1/SPExternalUser", "ExternalUserHandler"},
            {"rest/signatureportal/v1/ui/SignaturePublic", "ExternalSignaturePage"},
            {"rest/signatureportal/v1/SPPortfolio", "ExternalSignatureWorkflow"},
            {"rest/v1/FormInstance", "FormInstanceDetailsHandler"},
            {"rest/v1/FourEyesPrinciple", "FourEyesPrincipleConfigHandler"},
            {"rest/v1/GenericUserGroup", "GenericUserGroupHandler"},
            {"rest/v1/LoginConfiguration", "GlobalLoginConfig"},
            {"rest/v1/GroupTemplate", "GroupTemplateHandler"},
            {"rest/v1/TenantConfiguration", "InheritedConfigPage"},
            {"rest/v1/LongTermArchiveAccess", "LtaAccessConfig"},
            {"rest/v1/ServerConfiguration", "MailConfig"},
            {"rest/v1/NotificationsConfig", "NotificationsConfig"},
            {"rest/v1/OidcClient", "OidcClientResource"},
            {"rest/v1/OidcIDTokenClaim", "OidcIdTokenClaimResource"},
            {"rest/v1/OidcIdentityProvider", "OidcIdentityProviderResource"},
            {"rest/hpp/v1/Onboarding", "OnboardingHandler2"},
            {"rest/hpp/v1/Transaction", "StatusAndStartRestHandler"},
            {"rest/hpp/v1", "SecSignIdRestApi"},
            {"rest/v1/Organization", "OrgResource"},
            {"rest/signatureportal/v1/SPSearch", "ParticipantSearchAction"},
            {"rest/v1/PINAccount", "PinAccountRestResource"},
            {"rest/v2/PluginRegistration", "PluginRegistrationEndpoint"},
            {"rest/v2/ProfileHistory", "ProfileHistoryEndpoint"},
            {"rest/signatureportal/v1/SPProcuration", "ProcurationPatternHandler"},
            {"rest/signatureportal/v1/QR", "QrViewRequestHandler"},
            {"rest/v1/RegistrationAuthorityPinLetter", "RegAuthPinLetterHandler"},
            {"rest/v1/RemoteSignatureConfiguration", "RemoteSigConfigHandler"},
            {"rest/v1/RemoteSignatureProvider", "RemoteSigProvHandler"},
            {"rest/v1/RemoteSignatureAccount", "RemoteSignatureAccountHandler"},
            {"rest/v2/SDK", "SecSignDeviceService"},
            {"rest/v2/MobileApp", "MobileAppHandler"},
            // RestRequest.getResourcePath reads ServerSchedule/ServerOrgSchedule as Schedule; the Org one serves the org schedules
            {"rest/v1/ServerOrgSchedule", "ServerScheduleHandler"},
            {"rest/v1/ServerSchedule", "ServerScheduleHandler2"},
            {"rest/v1/Schedule", "ServerScheduleHandler"},
            {"rest/v1/SPWorkflowConfig", "SealAndSignUnitResource"},
            {"rest/v1/ServerSession", "ServerSessionHandler"},
            {"rest/portal/v1/SharedAccess", "SharedAccessHandler"},
            {"rest/portal/v1/PortalConfiguration", "StaticPageHandler"},
            {"rest/portal/v1/ui/Portal", "PortalExternalPage"}, // link in SharedAccessInvitationNotification
            // no link or right names these paths: the class name without its Handler/Page ending names them
            {"rest/portal/v1/Folder", "FolderHandler"},
            {"rest/portal/v1/Document", "DocumentPage"},
            {"rest/portal/v1/Note", "NoteHandler"},
            {"rest/portal/v1/Message", "MessageHandler"},
            {"rest/portal/v1/Chat", "ChatPage"},
            {"rest/portal/v1/ui/SharedAccess", "SharedAccessPage"}, // a page (portal.html) beside the SharedAccess resource
            {"rest/portal/v1/Empty", "EmptyHandler"},
            {"rest/portal/v1/EntitySearch", "EntitySearchHandler"},
            {"rest/portal/v1/ItemById", "ItemByIdHandler"},
            {"rest/portal/v1/PortalAccess", "PortalAccessHandler"},
            {"rest/portal/v1/ui/PortalMessages", "PortalMessagesPage"}, // a page (portal-messages.html)
            {"rest/v1/DeletionSettings", "DeletionSettingsAction"},
            {"rest/v1/LanguageList", "LanguageList"},
            {"rest/v1/LoginTypeList", "LoginTypeList"},
            {"rest/v1/NoOpRest", "NoOpRestHandler"},
            {"rest/v1/PortfolioViewSettings", "PortfolioViewSettings2"},
            {"rest/v1/SecSignIdLookup", "SecSignIdLookupHandler"},
            {"rest/v1/UserSearchDialog", "UserSearchDialogEndpoint"},
            {"rest/v1/UserSettings", "UserSettingsHandler"},
            {"rest/v2/PaymentDetails", "PaymentDetailsEndpoint"},
            {"rest/v2/SignatureRequest", "SignatureRequestHandler"},
            {"rest/v2/SignatureVerify", "SignatureVerifyHandler"},
            {"rest/signatureportal/v1/EidIdentification", "EidIdentificationHandler"},
            {"rest/signatureportal/v1/IdentityAction", "IdentityActionHandler"},
            {"rest/signatureportal/v1/OtpAuthentication", "OtpAuthenticationHandler"},
            {"rest/signatureportal/v1/PasswordAuth", "PasswordAuthHandler"},
            {"rest/signatureportal/v1/PortfolioUpload", "PortfolioUploadHandler"},
            {"rest/signatureportal/v1/SealSign", "SealSignAction"},
            {"rest/signatureportal/v1/SignaturePortalView", "SignaturePortalView"},
            {"rest/signatureportal/v1/SignerData", "SignerDataHandler"},
            {"rest/signatureportal/v1/WorkflowAccessType", "WorkflowAccessTypeHandler"},
            {"rest/signatureportal/v1/WorkflowDocAccess", "WorkflowDocAccessHandler"},
            {"rest/signatureportal/v1/WorkflowPortfolioManager", "WorkflowPortfolioManagerHandler"},
            // the rights of these name the resource whose sub-resource they are
            {"rest/custom/v1/Color/ButtonsPreview", "ButtonsPreviewHandler"},
            {"rest/custom/v1/Color/ColorsPreview", "ColorsPreviewHandler"},
            {"rest/custom/v1/Color/ThemeAssets", "ThemeAssetsHandler"},
            {"rest/custom/v1/Color/ThemeColors", "ThemeColorsHandler"},
            {"rest/custom/v1/Color/ThemeFonts", "ThemeFontsHandler"},
            {"rest/custom/v1/Color/ThemeImages", "ThemeImagesHandler"},
            {"rest/v1/RemoteSignatureProvider/RemoteSigProvType", "RemoteSigProvTypeHandler"},
            {"rest/v1/SAMLServiceProvider/SamlAttrType", "SamlAttrTypeHandler"},
            {"rest/v1/SecSignId/SecSignIdRequest", "SecSignIdRequestHandler"},
            {"rest/v1/SecSignId/SecSignRequest", "SecSignRequestService"},
            {"rest/signatureportal/v1/SPPortfolio/WorkflowCollection", "WorkflowCollectionHandler"},
            {"rest/signatureportal/v1/SPPortfolio/WorkflowPortfolioDetails", "WorkflowPortfolioDetailsAction"},
            {"rest/signatureportal/v1/SPWorkflowDocument/DocumentVerification", "DocumentVerificationHandler"},
            {"rest/signatureportal/v1/SPWorkflowDocument/RevisionDocument", "RevisionDocumentHandler"},
            {"rest/signatureportal/v1/SPPortfolioStatus", "PortfolioStepHandler"}, // right SPPortfolioStatus.getPortfolioStatus
            {"rest/v1/RegisteredUser", "EmailUserSearchHandler"}, // right RegisteredUser.search of the identification service
            {"rest/v1/ConfigExchange", "ConfigExchangeResource"}, // right rest.v1.ConfigExchange.exchangeConfigurations
            {"rest/onboarding/v1/Signup", "SignUpPage"},
            {"rest/v1/SignUp", "SignUpResource"},
            {"rest/v1/SignatureAnnotation", "SignatureAnnotationAction"},
            {"rest/signatureportal/v1/ui/SignatureEditor", "SignatureEditorAction"},
            {"rest/signatureportal/v1/SPSignatureImage", "SignatureImageResource"},
            {"rest/signatureportal/v1/SPWorkflowProtocolConfig", "SignaturePortalProtocolConfigHandler"},
            {"rest/signatureportal/v1/SPWorkflowStepSignerPattern", "SignaturePortalSignerPatternResource"},
            {"rest/signatureportal/v1/SPStatistic", "SignaturePortalStatisticsDetails"},
            {"rest/signatureportal/v1/ui/SignatureStatus", "SignatureStatusPage"},
            {"rest/signatureportal/v1/Signature/Verification", "SignatureValidatorPage"}, // as Bulk/Signature
            {"rest/v2/SmsHistory", "SmsHistoryHandler"},
            {"rest/v2/SmsProviderConfiguration", "SmsProviderSettingsHandler"},
            {"rest/v1/SmtpInboxConfiguration", "SmtpInboxConfigHandler"},
            {"rest/v2/StripeConfiguration", "StripeConfigHandler2"},
            {"rest/v2/StripeTransaction", "StripeInvoicingHandler"},
            {"rest/v2/StripeWebhook", "StripeWebhookHandler"},
            {"rest/v1/Task", "TaskListPage"},
            {"rest/signatureportal/v1/SPTemplateDocument", "TemplateDocumentHandler"},
            {"rest/v1/TenantUsers", "TenantUserPage"},
            {"rest/certocsp/v1/Timestamp", "TimestampHandler"},
            {"rest/v2/TokenAuthSession", "TokenAuthSessionHandler"},
            {"rest/v2/TransactionRelease", "TransactionReleaseHandler"},
            {"rest/v1/TrustCenter", "TrustCenterHandler"},
            {"rest/v1/Signature", "TrustedListSignHandler"},
            {"rest/v2/TwoStepAuth", "TwoStepAuthHandler"},
            {"rest/boss/v1/TwoStepAuth", "TwoStepAuthRestHandler"},
            {"rest/certocsp/v1/UserCertificateNameAttribute", "UserCertNameAttrsHandler"},
            {"rest/v2/UserContingentPaymentConfiguration", "UserContingentPaymentConfigResource"},
            {"rest/v2/UserContingentPayment", "UserContingentPaymentResource"},
            {"rest/v2/UserContingent", "UserContingentHandler"},
            {"rest/v2/UserContingentAssignment", "UserContingentRequest"},
            {"rest/boss/v1/UserData", "UserDataRestHandler"},
            {"rest/boss/v1/UserStatus", "UserStatusRestHandler"},
            {"rest/v1/UserProfile", "UserProfileAttributes"},
            {"rest/v1/UserProfileConfiguration", "UserProfileConfigHandler"},
            {"rest/signatureportal/v1/SPUserProfile", "UserProfileHandler"},
            {"rest/v1/User", "UserResource"},
            {"rest/v1/SecSignId", "SecSignIdRestResource"},
            {"rest/v1/Ticket", "SecSignIdLockPage"},
            {"rest/signatureportal/v1/SPWorkflowContext", "WorkflowContextHandler"},
            {"rest/signatureportal/v1/SPMetaDataType", "WorkflowMetaDataTypeAction"},
            {"rest/signatureportal/v1/SPMetaData", "WorkflowPortfolioMetaDataAction"},
            {"rest/signatureportal/v1/SPWorkflowDocument", "WorkflowDocumentResource"}, // reads segment SPWorkflowDocument/<id>
            {"rest/signatureportal/v1/SPWorkflowAction", "WorkflowActionResource"},
            {"rest/signatureportal/v1/SPWorkflowPreset", "WorkflowPresetHandler"},
            {"rest/signatureportal/v1/SPWorkflow", "WorkflowResource"},
            {"rest/signatureportal/v1/SPWorkflowStep", "WorkflowStepHandler"},
            {"rest/signatureportal/v1/SPTemplate", "WorkflowTemplateResource"},
            {"rest/v1/Ping", "PingResource"},
            {"rest/v2/OnBoarding", "OnBoardingStateService"},
            {"rest/login/v1/AuthMethod", "welroren.secsignersigg.AuthMethodHandler"},
            {"rest/login/v1/DashboardLogin", "DashboardLoginHandler"},
            {"rest/login/v1/LoginAccessPass", "LoginAccessPassHandler"},
            {"rest/login/v1/TotpOnboarding", "TotpOnboardingPage"},
            {"rest/login/v1/SmsOtp", "SmsOtpHandler"},
            {"rest/login/v1/SAML/login", "SamlPostPage"}, // the SAML login session's answer (SamlLoginSession)
            {"rest/signatureportal/v1/ui/PublicSignatureValidator", "PublicSignatureValidatorPage"},
            {"rest/v2/UserContingentUsers", "welroren.secsignersigg.ContingentUserManagement"},
            {"rest/xs2a/v1/Key", "welroren.secsignersigg.PublicKeysService"},
            {"rest/xs2a/v1", "welroren.secsignersigg.Xs2aSwaggerService"},
    };

    /**
     * Path to class name, in table order. put is used, so a path listed twice in TABLE would
     * resolve to the class of its last row.
     */
    private static final Map<String, String> CLASS_BY_PATH = new LinkedHashMap<>();
    /**
     * Class name to path. ServerScheduleHandler is listed under both rest/v1/ServerOrgSchedule and
     * rest/v1/Schedule; putIfAbsent keeps the first, so getPackagePath gives
     * /rest/v1/ServerOrgSchedule for it.
     */
    private static final Map<String, String> PATH_BY_CLASS = new LinkedHashMap<>();

    static {
        // Every row holds exactly two strings: the path without a leading slash in row[0] and the
        // simple or fully qualified class name in row[1].
        for (String[] row : TABLE) {
            CLASS_BY_PATH.put(row[0], row[1]);
            PATH_BY_CLASS.putIfAbsent(row[1], row[0]);
        }
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private BaseUrlResolver() {
    }

    /**
     * Normalizes a URL path before lookup; a null path becomes the empty string, which
     * findResourcePath answers with null and getRelativePath with "".
     */
    private static String clean(String path) {
        // The prefix is "/" because table keys have no leading slash, so "/rest/v1/User" and
        // "rest/v1/User" are meant to find the same row.
        String p = StringUtil.removePrefix(path == null ? "" : path, "/");
        // Only the query is cut, at the first '?'; a '#' fragment stays on the path.
        int q = p.indexOf('?');
        // Example: "rest/v1/User/42?x=1" becomes "rest/v1/User/42".
        return q < 0 ? p : p.substring(0, q);
    }

    /**
     * The path after rest/&lt;group&gt;/v&lt;N&gt;/, e.g. "User/42" for "rest/v1/User/42" or
     * "ui/SignatureProcess/x" for "rest/signatureportal/v1/ui/SignatureProcess/x"; "" when the
     * path names no resource.
     */
    public static String getRelativePath(String path) {
        // Splits into segments, e.g. "rest/v1/User/42" gives [rest, v1, User, 42]. String.split
        // drops trailing empty strings but keeps a single "" for empty input.
        String[] parts = clean(path).split("/");
        // i is the index of the first segment of the relative path; each optional prefix segment
        // below advances it by one.
        int i = 0;
        // The leading "rest" segment is optional.
        if (i < parts.length && parts[i].equals("rest")) {
            i++;
        }
        // Any one segment that is not a version is taken as the group and skipped. Example:
        // "rest/signatureportal/v1/ui/SignatureProcess/x" skips rest and signatureportal, leaving
        // i at v1. For "rest/v1/User" nothing is skipped here, since v1 is a version.
        if (i < parts.length && !parts[i].matches("v\\d+")) {
            i++;
        }
        // A version is a whole segment of 'v' followed by digits, as String.matches requires a
        // full match; "V1" or "v1beta" are not versions and stay in the result.
        if (i < parts.length && parts[i].matches("v\\d+")) {
            i++;
        }
        // Continuing the example, i ends at 3 and the result is "ui/SignatureProcess/x". For
        // "rest/v1" or an empty path i reaches the end and "" is returned. A path without rest or
        // version, such as "User/42", loses its first segment and gives "42".
        return i >= parts.length ? "" : String.join("/", java.util.Arrays.copyOfRange(parts, i, parts.length));
    }

    /** The resource path of the URL found in the table (the longest match), or null. */
    public static String findResourcePath(String path) {
        // Longest match by whole segments: the cleaned path is tried first, then shorter and
        // shorter prefixes. Example: "rest/custom/v1/Color/ThemeFonts/3" fails, then
        // "rest/custom/v1/Color/ThemeFonts" matches, so the sub-resource wins over
        // rest/custom/v1/Color.
        String p = clean(path);
        while (!p.isEmpty()) {
            // Matching is on segment boundaries, so "rest/v1/UserX/1" is never taken for
            // rest/v1/User; it shrinks to "rest/v1" and "rest" and ends with null.
            if (CLASS_BY_PATH.containsKey(p)) {
                return p;
            }
            // Drops the last segment; "rest/hpp/v1/Other" shrinks to "rest/hpp/v1", which maps to
            // SecSignIdRestApi as a catch-all for that version.
            int slash = p.lastIndexOf('/');
            // Without a slash the last segment was the only one, so p becomes "" and the loop
            // ends.
            p = slash < 0 ? "" : p.substring(0, slash);
        }
        // Reached for null, empty or unknown paths.
        return null;
    }

    /** The name of the class answering the URL (simple in this package, else full), or null. */
    public static String findClassName(String path) {
        // Resolution goes through findResourcePath, so the same longest-match and query-cutting
        // rules apply.
        String resource = findResourcePath(path);
        // The result may be a simple name for this package or a full name, e.g.
        // welroren.secsignersigg.AuthMethodHandler; callers must handle both forms.
        return resource == null ? null : CLASS_BY_PATH.get(resource);
    }

    /** The URL path of the class, with a leading slash (e.g. "/rest/v1/User"), or null if it has none. */
    public static String getPackagePath(Class<?> cls) {
        // Walks the superclass chain until getSuperclass returns null, so a subclass of a listed
        // class gets its parent's path; interfaces are not checked.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            // The simple name is looked up first and the full name as fallback.
            // welroren.secsignersigg.PublicKeysService has simple name PublicKeysService, which is
            // no key, so its full name finds rest/xs2a/v1/Key. A class with a listed simple name
            // in any package also matches.
            String path = PATH_BY_CLASS.getOrDefault(c.getSimpleName(), PATH_BY_CLASS.get(c.getName()));
            if (path != null) {
                // Table paths have no leading slash, so one is added here.
                return "/" + path;
            }
        }
        // No class in the chain appears in the table.
        return null;
    }
}

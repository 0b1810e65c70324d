/*
 * Enumerates every built-in user group, each carrying a human-readable description used as its
 * text form. Constants come in families: login methods, signature portal roles, addons,
 * administration and other services. A lazily built set gathers all descriptions and logs an error
 * once if two constants share one. Changing a description changes both toString and that set.
 */
package welroren.secsignerext;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reordering constants changes values() order and ordinals, and values() order decides how the
 * description set is built.
 */
public enum DefaultUserGroupName
{
    AUTH_GROUP_SECSIGNID_TWO_FACTOR("Login with AccessPass"),
    AUTH_GROUP_FIDO("Login with Fido"),
    AUTH_GROUP_PWD("Login with Password"),
    AUTH_GROUP_TWOSTEP_PWD_SECSIGNID("Login with Password and AccessPass"),
    AUTH_GROUP_FIDO_WITH_PW("Login with Password and Fido"),
    AUTH_GROUP_MAIL_OTP_WITH_PW("Login with Password and MailOtp"),
    AUTH_GROUP_TOTP_WITH_PW("Login with Password and TOTP"),
    AUTH_GROUP_SMS_OTP_WITH_PW("Login with Password and SMS Otp"),

    SIGNATURE_GROUP_WORKFLOW_STARTER("SignaturePortal Workflow Starter"),
    SIGNATURE_GROUP_PERMALINK_STARTER("SignaturePortal Permalink Starter"),
    SIGNATURE_GROUP_WORKFLOW_SIGNER("SignaturePortal Workflow Signer"),
    SIGNATURE_GROUP_DOCUMENT_VERIFIER("SignaturePortal Document Verifier"),
    SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR("SignaturePortal Workflow Administrator"),
    SIGNATURE_GROUP_WORKFLOW_REVIEWER("SignaturePortal Workflow Reviewer"),
    SIGNATURE_GROUP_WORKFLOW_OBSERVER("SignaturePortal Workflow Observer"),
    SIGNATURE_GROUP_TEMPLATE_MANAGER("SignaturePortal Template Manager"),
    SIGNATURE_GROUP_TEMPLATE_USER("SignaturePortal Template User"),
    SIGNATURE_GROUP_TEMPLATE_EDITOR("SignaturePortal Template Editor"),
    SIGNATURE_GROUP_TEMPLATE_ADMINISTRATOR("SignaturePortal Template Administrator"),
    SIGNATURE_GROUP_AUTOMATIC_SIGNATURE_POSITION("SignaturePortal Automatic Signature Position Admin"),
    SIGNATURE_GROUP_ARCHIVE_USER("SignaturePortal Archive User"),
    SIGNATURE_GROUP_ARCHIVE_VIEWER("SignaturePortal Archive Viewer"),
    SIGNATURE_GROUP_ARCHIVE_MAINTAINER("SignaturePortal Archive Maintainer"),
    SIGNATURE_PORTAL_API_GROUP("SignaturePortal API"),
    SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP("SignaturePortal API Workflow Start"),
    SIGNATURE_PORTAL_API_VERIFICATION_GROUP("SignaturePortal API Signature Verification"),
    SIGNATURE_PORTAL_API_DOWNLOAD_GROUP("SignaturePortal API Portfolio Download"),
    SIGNATURE_GROUP_SEAL_CONFIG_ADMIN("Seal Configuration Administrator"),
    SIGNATURE_GROUP_AUTOGEN_USER_CERT("Autogenerate User Certificate"),
    SIGNATURE_GROUP_BULK_SIGNATURE("SignaturePortal Bulk Signature"),
    SIGNATURE_GROUP_SIGNATURE_VERFIFICATION("SignaturePortal Signature Verification"),
    SIGNATURE_GROUP_TIMESTAMP_SIGNATURE("SignaturePortal Timestamp Signature"),
    SIGNATURE_GROUP_GENERAL_SIGNATURE("SignaturePortal Signature General Signature"),
    SIGNATURE_GROUP_SECSIGNER_USAGE("SignaturePortal SecSigner Usage"),
    SIGNATURE_GROUP_LOCAL_SIMPLE_SIGNATURE("SignaturePortal Local Simple Signature"),
    SIGNATURE_GROUP_LOCAL_ADVANCED_SIGNATURE("SignaturePortal Local Advanced Signature"),
    SIGNATURE_GROUP_LOCAL_QUALIFIED_SIGNATURE("SignaturePortal Local Qualified Signature"),
    SIGNATURE_GROUP_LOCAL_DIGITAL_SEAL_SIGNATURE("SignaturePortal Local Digital Seal Signature"),
    SIGNATURE_GROUP_REMOTE_ADVANCED_SIGNATURE("SignaturePortal Remote Advanced Signature"),
    SIGNATURE_GROUP_REMOTE_QUALIFIED_SIGNATURE("SignaturePortal Remote Qualified Signature"),
    SIGNATURE_GROUP_REMOTE_DIGITAL_SEAL_SIGNATURE("SignaturePortal Remote Digital Seal Signature"),

    ADDON_GROUP_ADFS("ADFS Addons"),
    ADDON_GROUP_ATLASSIAN("Atlassian Addons"),
    ADDON_GROUP_CUSTOM("Custom Addons"),
    ADDON_GROUP_KEYCLOAK("Keycloak Addons"),
    ADDON_GROUP_NEXTCLOUD("Nextcloud Addons"),
    ADDON_GROUP_SHIBBOLETH("Shibboleth Addons"),
    ADDON_GROUP_TYPO3("Typo3 Addons"),
    ADDON_GROUP_PLUGIN_REGISTRATION("Plugin Registration"),
    GROUP_TENANT_ADMIN("Tenant Administrator"),

    ADMIN_GROUP_USER_ADMIN("UserAdmin"),
    ADMIN_GROUP_USER_SIGNATURE_IMAGE_EDITOR("User Signature Image Editor"),
    ADMIN_GROUP_USER_GROUP_ADMIN("UserGroupAdmin"),
    ADMIN_GROUP_SECSIGNID_INFO("SecSign ID User Information"),
    ADMIN_GROUP_VIEW_ADMIN("ViewAdmin"),
    ADMIN_GROUP_SAML("SAMLAdmin"),
    ADMIN_GROUP_OIDC("OIDCAdmin"),
    ADMIN_GROUP_OIDC_SP("OIDC-SP-Admin"),
    ADMIN_GROUP_MANAGE_SOFT_KEYS("Registration Authority Manage Soft Keys"),
    ADMIN_GROUP_MANAGE_SMARTCARDS("Registration Authority Manage Smartcards"),
    GROUP_INSTALL_CLIENT("Install Client"),
    GROUP_SUPPORT_ACCOUNT("SupportAccount"),

    GROUP_EMAIL_PATTERN_EDITORS("EMail Pattern Editors"),
    GROUP_EMAIL_PATTERN_ADMINS("EMail Pattern Administrator"),
    GROUP_IDENTIFICATION_SERVICE("Identification Service"),

    GROUP_AI_SERVER_USER("AI-Server User"),
    GROUP_AI_SERVER_ADMIN("AI-Server Administrator");

    /**
     * The description is fixed per constant and has no setter.
     */
    private final String description;

    DefaultUserGroupName(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * String concatenation and logging show the description, for example "ViewAdmin", not the
     * constant name; use name() to get the constant identifier.
     */
    @Override
    public String toString()
    {
        return description;
    }

    /**
     * This stays null until the first getDescriptions call, which builds it and keeps it for every
     * later call.
     */
    private static Set<String> cachedDescriptions;

    /**
     * Each call after the first returns the same Set instance without rebuilding or rechecking it.
     */
    public static Set<String> getDescriptions()
    {
        if(cachedDescriptions == null)
        {
            // Descriptions are mapped in declaration order and collected into a set, so equal
            // strings collapse into one entry.
            cachedDescriptions = Stream.of(values()).map(DefaultUserGroupName::getDescription).collect(Collectors.toSet());
            // a smaller set than the number of constants means two constants share a description
            if(cachedDescriptions.size() < values().length)
            {
                // An error is logged but the smaller set is still returned. For example, if two
                // constants both had "ViewAdmin", the set would be one shorter than
                // values().length.
                Logger.logError("A default usergroup with a duplicate name. Please check default usergroup names enum.");
            }
        }
        return cachedDescriptions;
    }
}

package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import welroren.common.PropertyUtil;

/**
 * The server configuration, read from a properties file. A property is named like its getter
 * without "get" or "is" (getSocketTimeout reads "socketTimeout"); settings of a database pool or
 * connection id are prefixed with it ("main.JdbcUrl"), numbered settings carry their index
 * ("smtpSignClient.0"). Missing or blank properties give the defaults below.
 */
public class ServerConfig {

    public static final int DEFAULT_SMTP_CHECK_SEND_TO_PORT = 25;

    public static final int DEFAULT_SMTP_CHECK_INTERVAL = 60;

    // Defaults of the mail settings an organisation has not set yet.
    public static final int DEFAULT_SMTP_PORT = 25;

    public static final int SMTP_MAX_RETRIES = 3;

    public static final boolean SMTP_SEND_ENABLED = false;

    public static final boolean SMTP_TIMEOUT = false;

    public static final int SMTP_HOST_PORT_FLAG = 0;

    public static final boolean SMTP_USE_SSL = false;

    public static final int SMTP_AUTH_TYPE = 0;

    public static final int DEFAULT_INBOX_PORT = 993;

    public static final int DEFAULT_INBOX_SECONDARY_PORT = 993;

    public static final int DEFAULT_SENDTO_PORT = 25;

    public static final String DEFAULT_SENDTO_HOST = "localhost";

    /**
     * Upper bound in minutes of the delay between two delivery attempts of the signing gateway.
     */
    public static final int MAX_RETRY_DELAY = 60;

    public static final int SIGN_PORT = 25;

    public static final int SIGN_SECURITY_MODE = 0;

    public static final int SIGN_RETRY_COUNT = 3;

    public static final boolean SIGN_ATTACHMENTS = true;

    public static final boolean SIGN_ADD_TIMESTAMP = false;

    public static final boolean SIGN_EMBED_CERTIFICATE = true;

    public static final boolean SIGN_APPEND_SIGNATURE = false;

    public static final boolean SIGN_DETACHED = true;

    public static final boolean SIGN_VISIBLE_SIGNATURE = false;

    public static final boolean SIGN_SHOW_TIMESTAMP = false;

    public static final boolean SIGN_VISIBLE_STAMP = false;

    public static final int SIGN_PAGE_NUMBER = 1;

    public static final int SIGN_POSITION_X = 0;

    public static final int SIGN_POSITION_Y = 0;

    public static final int SIGN_STAMP_WIDTH = 200;

    public static final boolean SIGN_ARCHIVE_ORIGINAL = false;

    public static final int CHECK_PORT = 25;

    public static final int CHECK_SECURITY_MODE = 0;

    public static final int CHECK_RETRY_COUNT = 3;

    public static final boolean CHECK_START_TLS = false;

    public static final boolean CHECK_VERIFY_ALL = false;

    public static final boolean CHECK_SHOW_UNSIGNED = true;

    private final PropertyUtil properties;

    public ServerConfig(PropertyUtil properties) {
        this.properties = properties == null ? new PropertyUtil() : properties;
    }

    /**
     * Reads the configuration from a properties file.
     */
    public static ServerConfig load(File file) throws IOException {
        PropertyUtil properties = new PropertyUtil();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return new ServerConfig(properties);
    }

    private long getLong(String key, long defaultValue) {
        String value = properties.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A comma-separated list; empty when the property is missing.
     */
    private String[] getList(String key) {
        String value = properties.getString(key, null);
        if (value == null) {
            return new String[0];
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    public int getPort() {
        return properties.getInt("port", 443);
    }

    public String getBindAddress() {
        return properties.getString("bindAddress", null);
    }

    public int getMaxConnections() {
        return properties.getInt("maxConnections", 500);
    }

    public int getSoftConnectionLimit() {
        return properties.getInt("softConnectionLimit", 400);
    }

    public int getMaxSessions() {
        return properties.getInt("maxSessions", 10000);
    }

    public String getHostName() {
        return properties.getString("hostName", "localhost");
    }

    public String getBaseUrl() {
        return properties.getString("baseUrl", null);
    }

    public boolean isServerRootEnabled() {
        return properties.getBoolean("serverRootEnabled", false);
    }

    public String getServerRoot() {
        return properties.getString("serverRoot", null);
    }

    public boolean isLogRequests() {
        return properties.getBoolean("logRequests", false);
    }

    public boolean isTrustXForwardedFor() {
        return properties.getBoolean("trustXForwardedFor", false);
    }

    public String getLanguage() {
        return properties.getString("language", "de");
    }

    public int getHstsMaxAgeSeconds() {
        return properties.getInt("hstsMaxAgeSeconds", 31536000);
    }

    public int getSocketTimeout() {
        return properties.getInt("socketTimeout", 60000);
    }

    public boolean isRequestClientCert() {
        return properties.getBoolean("requestClientCert", false);
    }

    public int getSessionTimeoutSeconds() {
        return properties.getInt("sessionTimeoutSeconds", 1800);
    }

    public String getMetricsHttpUsername() {
        return properties.getString("metrics.http.username", null);
    }

    public String getMetricsHttpPassword() {
        return properties.getString("metrics.http.password", null);
    }

    public int getConnectionTestPoolSize() {
        return properties.getInt("connectionTestPoolSize", 4);
    }

    public String getPublicHostPort(Long orgId) {
        return properties.getString("publicHostPort." + orgId, null);
    }

    public String[] getAllowedUrls() {
        return getList("allowedUrls");
    }

    /** The client addresses or ranges the session server answers; all when empty. */
    /**
     * The addresses or ranges allowed to send serialized Java objects; none when empty.
     */
    public String[] getSerializedObjectClients() {
        return getList("serializedObjectClients");
    }

    /**
     * The addresses or ranges served in maintenance mode.
     */
    public String[] getMaintenanceAllowedAddresses() {
        return getList("maintenanceAllowedAddresses");
    }

        public String[] getAllowedAddresses() {
        return getList("allowedAddresses");
    }

    /** The FIDO metadata BLOB (MDS3, as JWT or as its JSON payload) authenticators are looked up in; null when none. */
    public String getFidoMetadataFile() {
        return properties.getString("fidoMetadataFile", null);
    }

    /** Phrases (case-insensitive) that chatbot prompts and answers must not contain. */
    public String[] getLlmBlacklist() {
        return getList("llmBlacklist");
    }

    /** The port of the plain (unencrypted) service listener; 0 when it is off. */
    public int getPlainPort() {
        return properties.getInt("plainPort", 0);
    }

    /** The port of the TLS listener (PKI API, administration console); 0 when it is off. */
    public int getTlsPort() {
        return properties.getInt("tlsPort", 0);
    }

    /** The port of the TLS time-stamp service (RFC 3161 socket transport); 0 when it is off. */
    public int getTimestampPort() {
        return properties.getInt("timestampPort", 0);
    }

    /** Minutes between the runs of the org schedules; 0 runs them only on request. */
    public long getOrgSchedulePeriodMinutes() {
        return getLong("orgSchedulePeriodMinutes", 1440L);
    }

    public boolean isCustomLayoutPathEnabled() {
        return properties.getBoolean("customLayoutPathEnabled", false);
    }

    public String getCustomLayoutXml() {
        return properties.getString("customLayoutXml", null);
    }

    /**
     * Whether certificates users present are stored with their user id.
     */
    public boolean isStoreCertificate() {
        return properties.getBoolean("storeCertificate", false);
    }

    /**
     * Whether the first account created is sent a mail.
     */
    public boolean isSendCreatedMailEnabled() {
        return properties.getBoolean("sendCreatedMailEnabled", false);
    }

        public String getProductName() {
        return properties.getString("productName", "Identity Server");
    }

        public boolean isUseJdkUrlConnection() {
        return properties.getBoolean("useJdkUrlConnection", false);
    }

    public String getPoolVersion(String id) {
        return properties.getString(id + ".PoolVersion", "1.0");
    }

    public String getUrlProtocol(String id) {
        return properties.getString(id + ".UrlProtocol", "jdbc:postgresql");
    }

    public String getSchema(String id) {
        return properties.getString(id + ".Schema", "public");
    }

    /**
     * The database user of a pool, as logged when the pool is set up.
     */
    public String getUserName(String id) {
        return properties.getString(id + ".DbUser", null);
    }

    /**
     * The database user a connection logs in with.
     *
     * @throws IOException declared for callers that open the connection; reading the loaded
     *         properties does not fail
     */
    public String getDbUser(String id) throws IOException {
        return getUserName(id);
    }

    public String getDbPassword(String id) throws IOException {
        return properties.getString(id + ".DbPassword", null);
    }

    public String getAlias(String id) {
        return properties.getString(id + ".Alias", id);
    }

    public String getJdbcUrl(String id) {
        return properties.getString(id + ".JdbcUrl", null);
    }

    public String getSslMode(String id) {
        return properties.getString(id + ".SslMode", null);
    }

    public int getLoginTimeout(String id) {
        return properties.getInt(id + ".LoginTimeout", 10);
    }

    public int getMaxRetries(String id) {
        return properties.getInt(id + ".MaxRetries", 3);
    }

    public long getRetryDelay(String id) {
        return getLong(id + ".RetryDelay", 1000L);
    }

    public boolean isMaintenanceMode() {
        return properties.getBoolean("maintenanceMode", false);
    }

    public boolean isSignaturePortalEnabled() {
        return properties.getBoolean("signaturePortalEnabled", true);
    }

    public boolean isPortalFolderEnabled() {
        return properties.getBoolean("portalFolderEnabled", true);
    }

    /**
     * Whether the second authentication factor is switched off (for tests only).
     */
    public boolean isDisabledInProperties() {
        return properties.getBoolean("disabledInProperties", false);
    }

    public boolean useVerificationCache() {
        return properties.getBoolean("useVerificationCache", true);
    }

    public boolean isSecSignerEnabled() {
        return properties.getBoolean("secSignerEnabled", false);
    }

    /**
     * Whether the mobile app service is offered (TLS mobile port, mobile e-mail groups).
     */
    public boolean isMobileEnabled() {
        return properties.getBoolean("mobileEnabled", false);
    }

    /**
     * The TLS port of the mobile apps (with mobileEnabled), 0 for none.
     */
    public int getMobilePort() {
        return properties.getInt("mobilePort", 0);
    }

    /**
     * Whether stored documents are encrypted.
     */
    public boolean isEncrypted() {
        return properties.getBoolean("encrypted", false);
    }

    public boolean isBulkInsertEnabled() {
        return properties.getBoolean("bulkInsertEnabled", true);
    }

    /**
     * Whether the download schedule of the WelroRen certificate stack may run.
     */
    public boolean isCertStackDownloadEnabled() {
        return properties.getBoolean("secappserver.certstackimport.download.enable", false);
    }

    /**
     * Whether the download schedule of the WelroRen algorithm catalogue may run.
     */
    public boolean isAlgoCatalogueDownloadEnabled() {
        return properties.getBoolean("secappserver.algocatimport.download.enable", false);
    }

    /**
     * Whether the download schedule of the eIDAS trusted lists may run.
     */
    public boolean isTrustedListsDownloadEnabled() {
        return properties.getBoolean("secappserver.eidastrustedlists.download.enable", false);
    }

    /**
     * How many minutes a timestamp of the over-signature timestamp server may lie in the future.
     */
    public int getOversigTSPServerFutureTimetolerance() {
        return properties.getInt("oversigTSPServerFutureTimetolerance", 5);
    }

    /**
     * The number of this server among the servers sharing one database; schedule locks record it.
     */
    public long getServerId() {
        return getLong("serverId", 0L);
    }

    /**
     * Milliseconds an outgoing HTTP connection may take to open.
     */
    public int getConnectTimeout() {
        return properties.getInt("connectTimeout", 10000);
    }

    /**
     * Milliseconds an outgoing HTTP request may wait for the response.
     */
    public int getReadTimeout() {
        return properties.getInt("readTimeout", 30000);
    }

    public boolean isWsdlDisabled() {
        return properties.getBoolean("wsdlDisabled", false);
    }

    public boolean isTraceEnabled() {
        return properties.getBoolean("traceEnabled", false);
    }

    public int getPermissionCacheSeconds() {
        return properties.getInt("permissionCacheSeconds", 60);
    }

    public int getPinCacheSeconds() {
        return properties.getInt("pinCacheSeconds", 60);
    }

    public long getSchedulerStartTime() {
        return getLong("schedulerStartTime", 0L);
    }

    public int getEmailTicketLifetime() {
        return properties.getInt("emailTicketLifetime", 86400);
    }

    public int getUserLicenceWarningThreshold() {
        return properties.getInt("userLicenceWarningThreshold", 0);
    }

    public String getContentDirectory() {
        return properties.getString("contentDirectory", null);
    }

    public int getStorageMode() {
        return properties.getInt("storageMode", 0);
    }

    public String getStorageDirectory() {
        return properties.getString("storageDirectory", null);
    }

    /** The Amazon S3 bucket of the document store (storage mode 3). */
    public String getS3Bucket() {
        return properties.getString("s3Bucket", null);
    }

    public String getDefaultCacheCheckConf() {
        return properties.getString("defaultCacheCheckConf", null);
    }

    public boolean isDebugEnabled() {
        return properties.getBoolean("debugEnabled", false);
    }

    public String getDataFolder() {
        return properties.getString("dataFolder", "data");
    }

        public String getDebugFolder() {
        return properties.getString("debugFolder", null);
    }

    public boolean isLogUserRoles() {
        return properties.getBoolean("logUserRoles", false);
    }

    public int getTotpDriftWindow() {
        return properties.getInt("totpDriftWindow", 1);
    }

    /**
     * Whether finished signature portal portfolios that have an archive record are archived.
     */
    public boolean isArchivingEnabled() {
        return properties.getBoolean("archivingEnabled", false);
    }

    public boolean isNewUserCertValidityCheck() {
        return properties.getBoolean("newUserCertValidityCheck", false);
    }

    public boolean isUseOrgFromCertificate() {
        return properties.getBoolean("useOrgFromCertificate", false);
    }

    public String getOrgShortName() {
        return properties.getString("welroren.keys.orgshortname", null);
    }

    public String getRegion() {
        return properties.getString("region", null);
    }

    public String getServiceName() {
        return properties.getString("serviceName", null);
    }

    public String getBbsSystemName() {
        return properties.getString("bbsSystemName", null);
    }

    public String getExternalCasSystem() {
        return properties.getString("externalCasSystem", null);
    }

    public String getBbsPasswordLetterUrl() {
        return properties.getString("bbsPasswordLetterUrl", null);
    }

    public String getBbsReactivationUrl() {
        return properties.getString("bbsReactivationUrl", null);
    }

    public String getPmpUrl() {
        return properties.getString("pmpUrl", null);
    }

    public String getPasswordLetterBbs2() {
        return properties.getString("passwordLetterBbs2", null);
    }

    public String getOversigTimeStampServerUrl() {
        return properties.getString("oversigTimeStampServerUrl", null);
    }

    public String getEmailSignConDescription() {
        return properties.getString("emailSignConDescription", null);
    }

    public boolean isEmailSignConModeEnabled() {
        return properties.getBoolean("emailSignConModeEnabled", false);
    }

    public String getLunaPartitionLabel() {
        return properties.getString("lunaPartitionLabel", null);
    }

    public String getLunaUserPin() {
        return properties.getString("lunaUserPin", null);
    }

    public String getUtimacoDevice() {
        return properties.getString("utimacoDevice", null);
    }

    public String getUtimacoUserName() {
        return properties.getString("utimacoUserName", null);
    }

    public String getUtimacoUserPassword() {
        return properties.getString("utimacoUserPassword", null);
    }

    public String getAppId() {
        return properties.getString("appId", null);
    }

    /**
     * The URL of the ID server the app of an organisation talks to: "idServerUrl.&lt;orgId&gt;", else
     * "idServerUrl".
     */
    public String getIdServerUrl(Long orgId) {
        return properties.getString("idServerUrl." + orgId, properties.getString("idServerUrl", null));
    }

    public String getAppPinUser() {
        return properties.getString("appPinUser", null);
    }

    public String getAppPinPassword() {
        return properties.getString("appPinPassword", null);
    }

    public String getAppPinSecret() {
        return properties.getString("appPinSecret", null);
    }

    public String getCasImportUrl() {
        return properties.getString("casImportUrl", null);
    }

    public String getCasTokenUrl() {
        return properties.getString("casTokenUrl", null);
    }

    public String getCasUser() {
        return properties.getString("casUser", null);
    }

    public String getCasPassword() {
        return properties.getString("casPassword", null);
    }

    public String getMobileExtTokenUrl() {
        return properties.getString("mobileExtTokenUrl", null);
    }

    public String getNexmoApiKey() {
        return properties.getString("nexmoApiKey", null);
    }

    public String getNexmoReqSigSecret() {
        return properties.getString("nexmoReqSigSecret", null);
    }

    public String getSenderNameOrNmbr() {
        return properties.getString("senderNameOrNmbr", null);
    }

    public String getWebSmsAccessToken() {
        return properties.getString("webSmsAccessToken", null);
    }

    /**
     * Base URL of the SMS gateway (WebSMS or Nexmo REST API), e.g. "https://api.websms.com"; an
     * SmsSender posts its messages there.
     */
    public String getSmsGatewayUrl() {
        return properties.getString("smsGatewayUrl", null);
    }

    public String getDirectoryUrl() {
        return properties.getString("directoryUrl", null);
    }

    /**
     * Base URL of the payment provider's REST API (Stripe) that StripeApi calls, without a
     * trailing slash.
     */
    public String getStripeApiUrl() {
        return properties.getString("stripeApiUrl", "https://api.stripe.com");
    }

    public String getEabKeyId() {
        return properties.getString("eabKeyId", null);
    }

    public String getEabKeyBase64Uri() {
        return properties.getString("eabKeyBase64Uri", null);
    }

    public String[] getHostNames() {
        return getList("hostNames");
    }

    public int getRenewalDays() {
        return properties.getInt("renewalDays", 30);
    }

    public String getTermsOfServiceUrl() {
        return properties.getString("termsOfServiceUrl", null);
    }

    public String getLetsEncryptContact() {
        return properties.getString("letsEncryptContact", null);
    }

    /**
     * The general options (proxies, TLS versions, language) read from the same properties.
     */
    public welroren.common.GeneralOptions getGeneralOptions() {
        return new welroren.common.GeneralOptions(properties);
    }

    public String[] getLetsEncryptDomains() {
        return getList("letsEncryptDomains");
    }

    public int getLetsEncryptPort() {
        return properties.getInt("letsEncryptPort", 80);
    }

    public String getLetsEncryptAccountKeyPath() {
        return properties.getString("letsEncryptAccountKeyPath", null);
    }

    public String getLetsEncryptCertPath() {
        return properties.getString("letsEncryptCertPath", null);
    }

    public String getInboxHost() {
        return properties.getString("inboxHost", null);
    }

    public int getInboxPort() {
        return properties.getInt("inboxPort", DEFAULT_INBOX_PORT);
    }

    public String getInboxSecondaryHost() {
        return properties.getString("inboxSecondaryHost", null);
    }

    public int getInboxSecondaryPort() {
        return properties.getInt("inboxSecondaryPort", DEFAULT_INBOX_SECONDARY_PORT);
    }

    public String getInboxClient(int index) {
        return properties.getString("inboxClient." + index, null);
    }

    public boolean isSmtpSignSignEnabled() {
        return properties.getBoolean("smtpSignSignEnabled", false);
    }

    public boolean isSmtpSignEncryptEnabled() {
        return properties.getBoolean("smtpSignEncryptEnabled", false);
    }

    public String getSmtpSignListenHost() {
        return properties.getString("smtpSignListenHost", null);
    }

    public int getSmtpSignListenPort() {
        return properties.getInt("smtpSignListenPort", 25);
    }

    public int getSmtpSignMaxConnections() {
        return properties.getInt("smtpSignMaxConnections", 20);
    }

    public int getSmtpSignMaxMessageSize() {
        return properties.getInt("smtpSignMaxMessageSize", 52428800);
    }

    public int getSmtpSignReadTimeout() {
        return properties.getInt("smtpSignReadTimeout", 60000);
    }

    public int getSmtpSignConnectionTimeout() {
        return properties.getInt("smtpSignConnectionTimeout", 30000);
    }

    public String getSmtpSignSendtoHost() {
        return properties.getString("smtpSignSendtoHost", null);
    }

    public int getSmtpSignSendtoPort() {
        return properties.getInt("smtpSignSendtoPort", DEFAULT_SENDTO_PORT);
    }

    public String getSmtpSignSendtoSender() {
        return properties.getString("smtpSignSendtoSender", null);
    }

    public int getSmtpSignSendtoTlsMode() {
        return properties.getInt("smtpSignSendtoTlsMode", 0);
    }

    public boolean isSmtpSignUseStartTls() {
        return properties.getBoolean("smtpSignUseStartTls", false);
    }

    public String getSmtpSignKeystorePath() {
        return properties.getString("smtpSignKeystorePath", null);
    }

    public String getSmtpSignKeyAlias() {
        return properties.getString("smtpSignKeyAlias", null);
    }

    public String getSmtpSignSignerName() {
        return properties.getString("smtpSignSignerName", null);
    }

    public String getSmtpSignSignatureFormat() {
        return properties.getString("smtpSignSignatureFormat", null);
    }

    public String getSmtpSignTimestampUrl() {
        return properties.getString("smtpSignTimestampUrl", null);
    }

    public boolean isSmtpSignTimestampEnabled() {
        return properties.getBoolean("smtpSignTimestampEnabled", false);
    }

    public boolean isSmtpSignSignBody() {
        return properties.getBoolean("smtpSignSignBody", true);
    }

    public boolean isSmtpSignSignAttachments() {
        return properties.getBoolean("smtpSignSignAttachments", true);
    }

    public boolean isSmtpSignKeepOriginal() {
        return properties.getBoolean("smtpSignKeepOriginal", false);
    }

    public boolean isSmtpSignCheckRevocation() {
        return properties.getBoolean("smtpSignCheckRevocation", false);
    }

    public boolean isSmtpSignNotifyOnError() {
        return properties.getBoolean("smtpSignNotifyOnError", false);
    }

    public String getSmtpSignErrorRecipient() {
        return properties.getString("smtpSignErrorRecipient", null);
    }

    public String getSmtpSignSubjectPrefix() {
        return properties.getString("smtpSignSubjectPrefix", null);
    }

    public String getSmtpSignClient(int index) {
        return properties.getString("smtpSignClient." + index, null);
    }

    public String getSmtpSignDivertTo(int index) {
        return properties.getString("smtpSignDivertTo." + index, null);
    }

    public String getSmtpSignDivertRecipient(int index) {
        return properties.getString("smtpSignDivertRecipient." + index, null);
    }

    public String getSmtpSignSubject(int index) {
        return properties.getString("smtpSignSubject." + index, null);
    }

    public String getSmtpSignReplacement(int index) {
        return properties.getString("smtpSignReplacement." + index, null);
    }

    public boolean isSmtpCheckEnabled() {
        return properties.getBoolean("smtpCheckEnabled", false);
    }

    public int getSmtpCheckInterval() {
        return properties.getInt("smtpCheckInterval", DEFAULT_SMTP_CHECK_INTERVAL);
    }

    public String getSmtpCheckSenderAddress() {
        return properties.getString("smtpCheckSenderAddress", null);
    }

    public String getSmtpCheckRecipientAddress() {
        return properties.getString("smtpCheckRecipientAddress", null);
    }

    public String getSmtpCheckMailSubject() {
        return properties.getString("smtpCheckMailSubject", null);
    }

    public String getSmtpCheckMailBody() {
        return properties.getString("smtpCheckMailBody", null);
    }

    public String getSmtpCheckSendToHost() {
        return properties.getString("smtpCheckSendToHost", null);
    }

    public int getSmtpCheckSendToPort() {
        return properties.getInt("smtpCheckSendToPort", DEFAULT_SMTP_CHECK_SEND_TO_PORT);
    }

    public int getSmtpCheckSendToSecurity() {
        return properties.getInt("smtpCheckSendToSecurity", 0);
    }

    public String getSmtpCheckSendToAuthUsername() {
        return properties.getString("smtpCheckSendToAuthUsername", null);
    }

    public String getSmtpCheckSendToAuthPassword() {
        return properties.getString("smtpCheckSendToAuthPassword", null);
    }

    public String getSmtpCheckReceiveHost() {
        return properties.getString("smtpCheckReceiveHost", null);
    }

    public int getSmtpCheckReceivePort() {
        return properties.getInt("smtpCheckReceivePort", 993);
    }

    public int getSmtpCheckReceiveSecurity() {
        return properties.getInt("smtpCheckReceiveSecurity", 0);
    }

    public String getSmtpCheckReceiveUsername() {
        return properties.getString("smtpCheckReceiveUsername", null);
    }

    public String getSmtpCheckReceivePassword() {
        return properties.getString("smtpCheckReceivePassword", null);
    }

    public String getSmtpCheckOidcProviderId() {
        return properties.getString("smtpCheckOidcProviderId", null);
    }

    public boolean isSmtpCheckAlertEnabled() {
        return properties.getBoolean("smtpCheckAlertEnabled", false);
    }

    public String getSmtpCheckAlertSender() {
        return properties.getString("smtpCheckAlertSender", null);
    }

    public String getSmtpCheckAlertRecipient() {
        return properties.getString("smtpCheckAlertRecipient", null);
    }

    public boolean isSmtpCheckAlertOnRecovery() {
        return properties.getBoolean("smtpCheckAlertOnRecovery", false);
    }

    public String getSmtpCheckClient(int index) {
        return properties.getString("smtpCheckClient." + index, null);
    }

    // Operator mails over the admin relay (defaults of the mail admin configuration)

    /** The address operator alerts go to. */
    public String getAdminEmail() {
        return properties.getString("adminEmail", null);
    }

    /** The sender address of operator and information mails. */
    public String getInfoSender() {
        return properties.getString("infoSender", null);
    }

    public String getInfoReplyTo() {
        return properties.getString("infoReplyTo", null);
    }

    /** The admin relay from the properties (smtpHost, smtpPort, smtpUser, ...), or null without smtpHost. */
    public welroren.mail.SmtpHostPort getSmtpHostPort() {
        String host = properties.getString("smtpHost", null);
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        return new welroren.mail.SmtpHostPort(host.trim(), properties.getInt("smtpPort", DEFAULT_SMTP_PORT),
                properties.getString("smtpUser", null), properties.getString("smtpPassword", null), null,
                properties.getBoolean("smtpTls", false), properties.getBoolean("smtpStartTls", false),
                properties.getBoolean("smtpPlainTextOnly", false));
    }

    /** Whether a mail is sent to the admin when the server starts. */
    public boolean isStartSendMail() {
        return properties.getBoolean("startSendMail", false);
    }

    /** Whether logged errors are mailed to the admin. */
    public boolean isSendErrorMail() {
        return properties.getBoolean("sendErrorMail", false);
    }

    /** Minimum minutes between two error mails. */
    public int getMinInterval() {
        return properties.getInt("minInterval", 60);
    }

    /** Minimum minutes between two OCSP error mails. */
    public int getOcspErrorInterval() {
        return properties.getInt("ocspErrorInterval", 60);
    }

    public String getSmtpSignKeystorePassword() {
        return properties.getString("smtpSignKeystorePassword", null);
    }

    /** Trust store for TLS connections to mail relays; none means the JDK's default trust. */
    public String getSslTrustStorePath() {
        return properties.getString("sslTrustStorePath", null);
    }

    public String getSslTrustStorePassword() {
        return properties.getString("sslTrustStorePassword", null);
    }

    /** Key store (PKCS#12, or JKS by its .jks ending) with the key and certificate chain of the TLS server ports. */
    public String getKeyStorePath() {
        return properties.getString("keyStorePath", null);
    }

    /** Password of the TLS server key store and its key; also encrypts the keys the ACME client stores. */
    public String getKeyPassword() {
        return properties.getString("keyPassword", null);
    }

    /** PKCS#12 key store with the time-stamping key and certificate of the TLS timestamp service. */
    public String getTimestampKeyStorePath() {
        return properties.getString("timestampKeyStorePath", null);
    }

    public String getTimestampKeyStorePassword() {
        return properties.getString("timestampKeyStorePassword", null);
    }

    /** Seconds the relay may take to answer. */
    public int getSendToTimeout() {
        return properties.getInt("sendToTimeout", 60);
    }
}

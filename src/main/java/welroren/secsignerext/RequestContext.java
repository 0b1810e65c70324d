package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import welroren.bo.Org;
import welroren.secpki.bo.TrustedCACerts;

/**
 * The process context (configuration, database pool, metrics) and the database connection of the
 * current request. The process context is created on first use from the properties file named by
 * the system property {@value #CONFIG_FILE_PROPERTY} (default {@value #DEFAULT_CONFIG_FILE}).
 */
public class RequestContext {

    public static final String CONFIG_FILE_PROPERTY = "welroren.config";

    public static final String DEFAULT_CONFIG_FILE = "welroren.properties";

    /**
     * The id of the database connection; its settings are read as "main.JdbcUrl" and so on.
     */
    public static final String DB_CONNECTION_ID = "main";

    private static volatile RequestContext instance;

    private static final ThreadLocal<Connection> threadConnection = new ThreadLocal<>();

    private static final ThreadLocal<RequestContext> threadConnectionOwner = new ThreadLocal<>();

    private static final RandomSource secureRandom = new RandomSource();

    private final ServerConfig serverConfig;

    private final Metrics metrics = new Metrics();

    private ConnectionSettings database;

    private DatabaseOperations databaseOperations;

    private ResourceFactory resources;

    private AuthService authService;

    private MobileService mobileService;

    public RequestContext(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public static RequestContext current() {
        RequestContext context = instance;
        if (context == null) {
            synchronized (RequestContext.class) {
                if (instance == null) {
                    instance = new RequestContext(loadConfig());
                }
                context = instance;
            }
        }
        return context;
    }

    private static ServerConfig loadConfig() {
        File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
        if (!file.isFile()) {
            Logger.logWarning("Configuration file " + file.getAbsolutePath() + " not found, using defaults.");
            return new ServerConfig(null);
        }
        try {
            Logger.logInfo("Reading configuration file " + file.getAbsolutePath());
            return ServerConfig.load(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read configuration file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static RandomSource getSecureRandom() {
        return secureRandom;
    }

    /**
     * Returns the connection the current thread acquired, if any, to the pool.
     */
    public static void release() {
        Connection connection = threadConnection.get();
        if (connection != null) {
            threadConnectionOwner.get().release(connection);
        }
    }

    /**
     * The connection the current thread acquired and has not released yet, or null.
     */
    public static Connection getThreadConnection() {
        return threadConnection.get();
    }

    /**
     * The provider of chain validators: for an organization, a validator whose trust anchors are the
     * certificates of the trusted CAs (read with the connection given to getProcessor).
     */
    public ProcessorProvider getContactDirectory(Connection connection) {
        return (orgId, con) -> {
            Hashtable<Long, X509Cert> trusted = new Hashtable<>();
            try {
                for (TrustedCACerts caCert : DaoFactory.getDao(TrustedCaCertsDao.class).findAll(con)) {
                    if (null == caCert.getCertificate()) continue;
                    try {
                        trusted.put((long) trusted.size(), new X509Cert(caCert.getCertificate()));
                    } catch (ParseException e) {
                        Logger.logWarning("Cannot read the certificate of trusted CA " + caCert.getTrustedCAId() + ": " + e.getMessage());
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot load the trusted CA certificates of org " + orgId + ": " + e.getMessage(), e);
            }
            return new ChainValidator(new ValidationParams(trusted, null, null));
        };
    }

    public ProcessorProvider getDaoService(Connection connection) {
        return getContactDirectory(connection);
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * The TLS settings of outgoing HTTPS connections, with the context's secure random source.
     */
    public HttpClientConfig getHttpClientConfig() {
        return new HttpClientConfig(getSecureRandom());
    }

    public Metrics metrics() {
        return metrics;
    }

    /**
     * Whether a database is configured; without one (setup mode) requests run without connection.
     */
    public boolean hasConnection() {
        return serverConfig.getJdbcUrl(DB_CONNECTION_ID) != null;
    }

    private synchronized ConnectionSettings database() throws SQLException {
        if (database == null) {
            try {
                database = new PostgreSqlAdapter(serverConfig, this, DB_CONNECTION_ID, null);
            } catch (IOException e) {
                throw new SQLException("Invalid database URL of connection " + DB_CONNECTION_ID + ": " + e.getMessage(), e);
            }
        }
        return database;
    }

    /**
     * The SQL operations of the DAOs on the configured database.
     */
    public synchronized DatabaseOperations getDatabaseOperations() {
        if (databaseOperations == null) {
            try {
                databaseOperations = new JdbcDatabaseOperations(database());
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return databaseOperations;
    }

    /**
     * Fetches a pooled connection (manual commit) for the current thread.
     */
    public Connection acquireConnection() throws SQLException {
        Connection connection = database().getConnection();
        threadConnection.set(connection);
        threadConnectionOwner.set(this);
        return connection;
    }

    public void commit(Connection connection) throws SQLException {
        if (connection != null) {
            connection.commit();
        }
    }

    public void rollback(Connection connection, Throwable cause) {
        rollbackWithError(connection, "Rollback", cause);
    }

    public void rollbackWithError(Connection connection, String message, Throwable cause) {
        if (cause != null) {
            Logger.logStackTraceWithMessage(cause, message);
        } else {
            Logger.logWarning(message);
        }
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            Logger.logStackTraceWithMessage(e, "Rollback failed");
        }
    }

    /**
     * Returns a connection to its pool; work not committed is rolled back.
     */
    public void release(Connection connection) {
        if (connection == null) {
            return;
        }
        if (threadConnection.get() == connection) {
            threadConnection.remove();
            threadConnectionOwner.remove();
        }
        try {
            database().releaseConnection(connection);
        } catch (SQLException e) {
            Logger.logStackTraceWithMessage(e, "Cannot release database connection");
        }
    }

    public boolean isDatabaseUp() {
        if (!hasConnection()) {
            return false;
        }
        try {
            Connection connection = database().getConnection();
            try {
                return connection.isValid(5);
            } finally {
                database().releaseConnection(connection);
            }
        } catch (SQLException e) {
            Logger.logWarning("Database is not reachable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Whether the exception reports a violated unique constraint of the database.
     */
    public boolean isDuplicateKey(Exception exception) {
        try {
            return database().isUniqueViolation(exception);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The folder debug copies are written to, or null when none is configured.
     */
    public File getDebugDirectory() {
        String folder = serverConfig.getDebugFolder();
        return folder == null ? null : new File(folder);
    }

    /**
     * The service that checks user certificates (validity, chain and OCSP revocation status).
     */
    public DsmsService getDsmsService(Connection connection) {
        return new DsmsService(this);
    }

    /**
     * The PKI API of this server, run in-process (signature requests of sign units).
     */
    public welroren.secpki.api.SecPKIApiIntern getSecPkiApi() {
        return new welroren.secpki.api.SecPKIApiIntern(this);
    }

    /**
     * Logs a certificate that could not be parsed; with a debug folder configured its bytes are
     * kept there as a .crt file for analysis.
     */
    public void logInvalidCertificate(byte[] certificate, String message) {
        int length = certificate == null ? 0 : certificate.length;
        Logger.logWarning("Invalid certificate (" + length + " bytes): " + message);
        File directory = getDebugDirectory();
        if (directory == null || certificate == null) {
            return;
        }
        try {
            File file = File.createTempFile("invalid-certificate-", ".crt", directory);
            java.nio.file.Files.write(file.toPath(), certificate);
            Logger.logWarning("Wrote the invalid certificate to " + file.getAbsolutePath());
        } catch (IOException e) {
            Logger.logWarning("Cannot store the invalid certificate in the debug directory: " + e);
        }
    }

    /**
     * The folder of the server's data files.
     */
    public File getDataDirectory() {
        return new File(serverConfig.getDataFolder());
    }

    /**
     * The locale of the configured server language.
     */
    public Locale getLocale() {
        return Locale.forLanguageTag(serverConfig.getLanguage());
    }

    /**
     * Whether the client may send serialized Java objects: only addresses in the configured list.
     */
    public boolean isSerializedObjectClientAllowed(InetAddress address) {
        return isInRanges(address, serverConfig.getSerializedObjectClients());
    }

    /**
     * Outside maintenance mode every client is served; in it only the configured addresses.
     */
    public boolean isAllowedDuringMaintenance(InetAddress address) {
        return !isMaintenanceMode() || isInRanges(address, serverConfig.getMaintenanceAllowedAddresses());
    }

    private static boolean isInRanges(InetAddress address, String[] ranges) {
        for (String range : ranges) {
            try {
                if (new IpRange(range).contains(address)) {
                    return true;
                }
            } catch (UnknownHostException e) {
                Logger.logWarning("Invalid address range '" + range + "': " + e.getMessage());
            }
        }
        return false;
    }

    public static void onNewConnection() {
        current().metrics().countConnection();
    }

    /**
     * Creates the thread that serves one connection accepted by a listener of its own (the plain
     * port). The thread is returned unstarted.
     */
    public interface RequestThreadFactory {
        Thread create(Socket socket, byte[] clientCertificate, String url) throws ServiceException;
    }

    private volatile RequestThreadFactory plainRequestThreadFactory;

    /**
     * Set by the web server that serves the connections of the plain port.
     */
    public void setPlainRequestThreadFactory(RequestThreadFactory factory) {
        this.plainRequestThreadFactory = factory;
    }

    /**
     * The thread that serves a connection of the plain port, as the running web server serves its
     * own connections.
     *
     * @throws ServiceException when no web server serves the plain port
     */
    public Thread createPlainRequestThread(Socket socket, byte[] clientCertificate, String url) throws ServiceException {
        RequestThreadFactory factory = plainRequestThreadFactory;
        if (factory == null) {
            throw new ServiceException("No web server serves the connections of " + url);
        }
        return factory.create(socket, clientCertificate, url);
    }

    /**
     * Prepares a pooled worker thread for a new run: caches of the thread scope that an earlier
     * run on the same thread left behind are dropped.
     */
    public static void prepareThread() {
        CacheManager.getInstance().clearThreadCaches();
    }

    public String getProductName() {
        return serverConfig.getProductName();
    }

    public synchronized ResourceFactory getResources() {
        if (resources == null) {
            resources = new ResourceFactory();
        }
        return resources;
    }

    /**
     * The app's URL scheme and the ID server URLs, from the configuration.
     */
    public UrlFactory getUrlBuilder() {
        return new UrlFactory(serverConfig);
    }

    /**
     * The operator mail settings (admin relay, alert sender and recipient).
     */
    public SmtpConfigProvider getSmtpConfigProvider() {
        return new SmtpConfigProvider(this);
    }

    public Mailer getMailer() {
        return new Mailer();
    }

    /** User name for the admin relay, or null when none is configured. */
    public String getSmtpUser() {
        SmtpConfigTO config = readSmtpConfig();
        return config == null ? null : config.getUsername();
    }

    public String getSmtpPassword() {
        SmtpConfigTO config = readSmtpConfig();
        return config == null ? null : config.getPassword();
    }

    /** "ssl", "starttls" or "none" as configured for the admin relay; null when none is configured. */
    public String getSmtpSecurity() {
        SmtpConfigTO config = readSmtpConfig();
        if (config == null) {
            return null;
        }
        if (Boolean.TRUE.equals(config.getUseSsl())) {
            return "ssl";
        }
        return Boolean.TRUE.equals(config.getStartTls()) ? "starttls" : "none";
    }

    /**
     * Sends an HTML mail (an e-mail pattern's subject and body) with its attachments over the admin relay, from the
     * given sender address or else the configured one. False when sending mails is not configured or switched off.
     */
    public boolean sendMail(String to, String subject, String html, String from, SigningInput[] attachments)
            throws ServiceException {
        SmtpConfigTO config = readSmtpConfig();
        if (config == null || !Boolean.TRUE.equals(config.getSendEnabled())) {
            Logger.logWarning("Mail \"" + subject + "\" to " + to + " not sent: sending mails is not configured.");
            return false;
        }
        getMailer().sendHtmlMail(html, subject, to, StringUtil.hasText(from) ? from : config.getSenderEmail(),
                config.getSenderName(), config.getSmtpHostPort(), config.getUsername(), config.getPassword(),
                getSmtpSecurity(), attachments);
        return true;
    }

    /**
     * Sends a plain-text notice to the operator: the admin address of the mail settings (as the
     * schedule alerts use it), over the admin relay. Without mail settings the notice is only logged.
     *
     * @param ignoreErrors whether a failed sending is only logged; else it is thrown
     */
    public void notifyAdmin(String subject, String text, boolean ignoreErrors) throws ServiceException {
        SmtpConfigTO config = readSmtpConfig();
        if (config == null || !Boolean.TRUE.equals(config.getSendEnabled()) || !StringUtil.hasText(config.getMailHost())) {
            Logger.logWarning("Notice \"" + subject + "\" to the operator not sent: sending mails is not configured. " + text);
            return;
        }
        try {
            getMailer().sendMail(text, subject, config.getMailHost(), null, config.getSenderEmail(), null, null,
                    config.getSmtpHostPort(), getSmtpUser(), getSmtpPassword(), getSmtpSecurity(), false);
        } catch (ServiceException e) {
            if (!ignoreErrors) {
                throw e;
            }
            Logger.logWarning("Notice \"" + subject + "\" to the operator not sent: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- mail gateway settings per organisation

    private static final java.util.Map<Long, OrgContext> orgContexts = new java.util.concurrent.ConcurrentHashMap<>();

    /** Counts the saves of mail gateway settings, so running SMTP listeners can tell they changed. */
    private static final java.util.concurrent.atomic.AtomicLong mailConfigVersion = new java.util.concurrent.atomic.AtomicLong();

    /** The stored mail gateway settings of the organisation (created empty on first use). */
    public OrgContext getOrgContext(Long orgId) {
        return orgContexts.computeIfAbsent(orgId, OrgContext::new);
    }

    /**
     * The SMTP sign settings of the organisation: as last saved, else loaded through the SMTP configuration service.
     * Null when they cannot be loaded.
     */
    public SmtpSignConfigTo getSmtpSignConfig(Long orgId) {
        OrgContext orgContext = getOrgContext(orgId);
        if (orgContext.getSmtpSignConfig() == null) {
            try {
                orgContext.setSmtpSignConfig(ServiceLocator.getInstance().getService(SignUpConfigStore.class)
                        .loadSignUpUserSettings(orgId));
            } catch (Exception e) {
                Logger.logWarning("SMTP sign settings of org " + orgId + " cannot be loaded: " + e.getMessage());
            }
        }
        return orgContext.getSmtpSignConfig();
    }

    /**
     * The SMTP signature check settings of the organisation: as last saved, else loaded through the SMTP
     * configuration service. Null when they cannot be loaded.
     */
    public SmtpCheckConfigTo getSmtpCheckConfig(Long orgId) {
        OrgContext orgContext = getOrgContext(orgId);
        if (orgContext.getSmtpCheckConfig() == null) {
            try {
                orgContext.setSmtpCheckConfig(ServiceLocator.getInstance().getService(SignUpConfigStore.class)
                        .loadSignUpGroupSettings(orgId));
            } catch (Exception e) {
                Logger.logWarning("SMTP check settings of org " + orgId + " cannot be loaded: " + e.getMessage());
            }
        }
        return orgContext.getSmtpCheckConfig();
    }

    public void markSmtpSignConfigChanged() {
        markMailConfigChanged("SMTP sign");
    }

    public void markSmtpCheckConfigChanged() {
        markMailConfigChanged("SMTP signature check");
    }

    public void markMailAdminConfigChanged() {
        markMailConfigChanged("mail admin");
    }

    public void markInboxConfigChanged() {
        markMailConfigChanged("SMTP inbox");
    }

    /** The number of mail gateway setting saves so far. */
    public long getMailConfigVersion() {
        return mailConfigVersion.get();
    }

    private void markMailConfigChanged(String kind) {
        long version = mailConfigVersion.incrementAndGet();
        Logger.logInfo("The " + kind + " settings changed (mail settings version " + version + ").");
    }

    /**
     * The key store with the server's TLS client key for mail relays (smtpSignKeystorePath, PKCS#12), or null when
     * none is configured or it cannot be read.
     */
    public java.security.KeyStore getSslKeyStore() {
        return loadKeyStore(serverConfig.getSmtpSignKeystorePath(), getSslKeyStorePassword());
    }

    public String getSslKeyStorePassword() {
        return serverConfig.getSmtpSignKeystorePassword();
    }

    /** The trust store for mail relays (sslTrustStorePath), or null for the JDK's default trust. */
    public java.security.KeyStore getSslTrustStore() {
        return loadKeyStore(serverConfig.getSslTrustStorePath(), serverConfig.getSslTrustStorePassword());
    }

    private volatile java.security.KeyStore keyStore;

    /**
     * The key store with the key and certificate chain of the TLS server ports (keyStorePath), read on first use, or
     * null when none is configured or it cannot be read.
     */
    public java.security.KeyStore getKeyStore() {
        java.security.KeyStore store = keyStore;
        if (store == null) {
            store = loadKeyStore(serverConfig.getKeyStorePath(), getKeyPassword());
            keyStore = store;
        }
        return store;
    }

    /** The password of the TLS server key store and its key (keyPassword). */
    public String getKeyPassword() {
        return serverConfig.getKeyPassword();
    }

    /** Logs the failed handshakes of the TLS server ports. */
    private final HandshakeCallback handshakeCallback = (alertLevel, alertDescription, remoteHost, remotePort) ->
            Logger.logWarning("TLS handshake with " + remoteHost + ":" + remotePort + " failed: "
                    + (alertLevel == null ? "" : "received " + alertLevel + " alert ") + alertDescription);

    public HandshakeCallback getHandshakeCallback() {
        return handshakeCallback;
    }

    private volatile TlsAuthenticator tlsAuthenticator = new TlsAuthenticator();

    /**
     * The key and certificate chain the TLS server ports use once an ACME server issued them, and the answer to the
     * ACME server's tls-alpn-01 challenge.
     */
    public TlsAuthenticator getTlsAuthenticator() {
        return tlsAuthenticator;
    }

    /**
     * Makes another TLS authenticator the one ACME certificates and tls-alpn-01 challenge certificates are installed
     * at, e.g. that of the connection test web server.
     */
    public void setSslContext(TlsAuthenticator tlsAuthenticator) {
        this.tlsAuthenticator = tlsAuthenticator;
    }

    private final SignUnitManager signUnitManager = new SignUnitManager();

    /**
     * The sign units held in memory, e.g. those of the card readers.
     */
    public SignUnitManager getSignUnitManager() {
        return signUnitManager;
    }

    /**
     * The validator of the servers outgoing HTTPS connections reach (e.g. the ACME server): the certificates of the
     * trust store (sslTrustStorePath), or null when none is configured, which means the public root CAs.
     */
    public TrustValidator getTrustValidator() {
        java.security.KeyStore store = getSslTrustStore();
        if (store == null) {
            return null;
        }
        List<byte[]> trustedCerts = new java.util.ArrayList<>();
        try {
            for (String alias : java.util.Collections.list(store.aliases())) {
                java.security.cert.Certificate cert = store.getCertificate(alias);
                if (cert != null) {
                    trustedCerts.add(cert.getEncoded());
                }
            }
        } catch (java.security.GeneralSecurityException e) {
            Logger.logWarning("Trust store " + serverConfig.getSslTrustStorePath() + " cannot be read: " + e.getMessage());
        }
        return new TrustedCertValidator(trustedCerts);
    }

    private final AuditLog auditLog = new AuditLog();

    /** The audit trail of administrative events. */
    public AuditLog getAuditLog() {
        return auditLog;
    }

    /**
     * The thread that serves a connection of a TLS server port after its handshake. The connection carries the same
     * requests as the plain port, so the web server that serves the plain port serves it too.
     *
     * @param alias the name of the TLS port, for the messages.
     * @throws ServiceException when no web server serves the connections
     */
    public Thread createTlsRequestThread(Socket socket, byte[] clientCertificate, String alias) throws ServiceException {
        return createPlainRequestThread(socket, clientCertificate, "TLS port" + (alias == null ? "" : " " + alias));
    }

    private static java.security.KeyStore loadKeyStore(String path, String password) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try (java.io.InputStream in = new java.io.FileInputStream(path.trim())) {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(path.endsWith(".jks") ? "JKS" : "PKCS12");
            keyStore.load(in, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (IOException | java.security.GeneralSecurityException e) {
            Logger.logWarning("Key store " + path + " cannot be read: " + e.getMessage());
            return null;
        }
    }

    private SmtpConfigTO readSmtpConfig() {
        try {
            return getSmtpConfigProvider().getSmtpConfig();
        } catch (ServiceException | SQLException e) {
            Logger.logWarning("SMTP settings cannot be read: " + e.getMessage());
            return null;
        }
    }

    public synchronized AuthService getAuthService() {
        if (authService == null) {
            authService = new AuthService(this);
        }
        return authService;
    }

    public synchronized MobileService getMobileService() {
        if (mobileService == null) {
            mobileService = new MobileService(this);
        }
        return mobileService;
    }

    private BaseDao<Org> orgs() {
        return new BaseDao<Org>(this, DaoConfig.getInstance()) {
            @Override
            protected Org newEntity() {
                return new Org();
            }
        };
    }

    private Org getOrg(Long orgId, Connection connection) throws SQLException, ServiceException {
        Org org = orgs().findById(orgId, connection);
        if (org == null) {
            throw new ServiceException("There is no organisation with id " + orgId + ".");
        }
        return org;
    }

    public String getOrgName(Long orgId, Connection connection) throws SQLException, ServiceException {
        return getOrg(orgId, connection).getName();
    }

    public String getOrgShortName(Long orgId, Connection connection) throws SQLException, ServiceException {
        return getOrg(orgId, connection).getShortName();
    }

    public Long getOrgIdByShortName(String shortName, Connection connection) throws SQLException, ServiceException {
        Org filter = new Org();
        filter.setShortName(shortName);
        List<Org> found = orgs().findMatching(filter, connection);
        if (found.size() != 1) {
            throw new ServiceException("Found " + found.size() + " organisations with short name '" + shortName + "'.");
        }
        return found.get(0).getId();
    }

    /**
     * Makes a newly created organisation known to the server: the host cache is read anew with its base
     * url, and the cached tenant configurations are dropped.
     */
    public void addOrg(Org org, Connection connection) {
        AppUrls.refreshHostCache(this, connection);
        OrgTenantUtils.clearCaches();
    }

    /**
     * The lowest organisation id.
     */
    public Long getFirstOrgId(Connection connection) throws SQLException, ServiceException {
        Long first = null;
        for (Org org : orgs().findAll(connection)) {
            if (first == null || org.getId() < first) {
                first = org.getId();
            }
        }
        if (first == null) {
            throw new ServiceException("There is no organisation in the database.");
        }
        return first;
    }

    /**
     * Whether the org may run the actions kept for the first org: it is the first org.
     */
    public boolean isOrgAllowed(Long orgId, Connection connection) throws RestException {
        try {
            return getFirstOrgId(connection).equals(orgId);
        } catch (SQLException | ServiceException e) {
            throw new RestException("Cannot determine the first org: " + e.getMessage(), e);
        }
    }

    /**
     * The installed licence; without a valid one every feature it gates is off.
     */
    public License getLicence() {
        return License.ABSENT;
    }

    /**
     * The add-ons the licence enables.
     */
    public License getFeatures() {
        return getLicence();
    }

    /**
     * The editions and options the licence enables.
     */
    public License getSettings() {
        return getLicence();
    }

    /**
     * The services the licence enables, e.g. the trusted CAs.
     */
    public License getServices() {
        return getLicence();
    }

    /**
     * Whether the organisation may use the extended SMTP signature check (a licence feature).
     */
    public boolean hasExtendedSmtpCheck(Long orgId, Connection connection) {
        return getFeatures().hasExtendedSmtpCheck();
    }

    /**
     * Whether the organisation may set the connection settings (hosts and ports) of its SMTP inbox; like the
     * ports and security settings of the SMTP signature check, part of the extended SMTP check.
     */
    public boolean isInboxConfigEditable(Long orgId, Connection connection) {
        return hasExtendedSmtpCheck(orgId, connection);
    }

    /**
     * The user session of the current request, as the request registered it in the ServiceLocator;
     * null outside a request with a session.
     */
    public SessionContext getCurrentUser() {
        return ServiceLocator.getInstance().getRegistered(SessionContext.class);
    }

    /**
     * The OAuth/OIDC provider with this ID (as configured in the properties), or null when there is none.
     */
    public welroren.mobile.bo.OidcIdentityProv findOidcProvider(String providerId, Connection connection) {
        try {
            return DaoFactory.getDao(OidcIdentityProvDao.class).findById(Long.valueOf(providerId.trim()), connection);
        } catch (NumberFormatException | SQLException e) {
            Logger.logWarning("OIDC provider " + providerId + " cannot be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * Refuses when no valid licence is installed.
     */
    public static void checkLicence() throws ServiceException {
        if (!current().getLicence().isLicenceSet()) {
            throw new ServiceException(15, "No valid licence installed.");
        }
    }

    public boolean isDebugAllowed() {
        return serverConfig.isDebugEnabled();
    }

    public boolean isMaintenanceMode() {
        return serverConfig.isMaintenanceMode();
    }

    /**
     * The process's strong random generator.
     */
    public static final class RandomSource extends SecureRandom {

        private static final long serialVersionUID = 1L;

        public byte[] randomBytes(int count) {
            byte[] bytes = new byte[count];
            nextBytes(bytes);
            return bytes;
        }
    }
}

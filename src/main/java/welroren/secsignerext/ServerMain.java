package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.bo.Schedule;
import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Starts the server: reads the configuration file (first argument, else the system property
 * welroren.config, else welroren.properties), sets up the logger, the database (schema on an
 * empty database), the services and the startup data checks, then starts the web server and, as
 * configured, the plain and TLS listeners, the time-stamp port, the SMTP signing gateway and inbox,
 * the schedules, the org schedules and the background threads. Without a database URL
 * (main.JdbcUrl) the setup wizard runs instead.
 */
public final class ServerMain {

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty(RequestContext.CONFIG_FILE_PROPERTY, args[0]);
        }
        File configFile = new File(System.getProperty(RequestContext.CONFIG_FILE_PROPERTY, RequestContext.DEFAULT_CONFIG_FILE));
        PropertyUtil properties = new PropertyUtil();
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            }
        }
        GeneralOptions options = new GeneralOptions(properties);
        File logDir = new File(options.getLogDir() == null ? "logs" : options.getLogDir());
        new DbAndMailLogger(options, logDir, options.getLogMaxLogType(40));

        RequestContext context = RequestContext.current();
        ServerConfig config = context.getServerConfig();
        WebServer server;
        if (!context.hasConnection()) {
            Logger.logInfo("No database configured (" + RequestContext.DB_CONNECTION_ID + ".JdbcUrl): starting the setup wizard.");
            server = new SetupWizardWebServer();
        } else {
            new PostgreSqlAdapter(config, context, RequestContext.DB_CONNECTION_ID, null).setupDatabase(false);
            runStartupChecks(context);
            server = new SessionServer(false);
            startListeners(context, config);
            startSchedules(context, config);
            new EmailValidationTicketManager(context, context.getAuthService()).start();
            if (DocumentStorageService.isStoreAvailable()) {
                DocumentStorageService.getInstance().startThreads();
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(ServerMain::shutdown, "Shutdown"));
        server.start();
        server.join();
    }

    /** The data checks of the start, in one transaction. */
    private static void runStartupChecks(RequestContext context) throws Exception {
        Connection con = context.acquireConnection();
        try {
            ServiceLocator.getInstance().register(Connection.class, con);
            AppUrls.refreshHostCache(context, con);
            DefaultUserGroup.checkDefaultUserGroups(context, con);
            DefaultOrgSchedule.checkAllOrgs(context, con);
            OrgConfigInheritance.initConfigs();
            // the theme defaults (images, texts) that every page's site values are built from
            Long[] orgIds = new OrgDao(context, null).getAllOrgIds(con);
            MailAdminConfigService mailAdminConfigService = ServiceLocator.getInstance().getService(MailAdminConfigService.class);
            for (Long orgId : orgIds == null ? new Long[0] : orgIds) {
                OrgThemeService.reloadCustomLayout(orgId);
                // the mail settings of the properties, unless changed in the org's row since
                mailAdminConfigService.createOrUpdateFromProperties(mailAdminConfigService.getMailAdminConfig(orgId),
                        mailAdminConfigService.getMailAdminConfigFromProperties(orgId));
            }
            ServiceLocator.getInstance().getService(ToolService.class).checkDefaultToolsForAllOrgs();
            ServiceLocator.getInstance().getService(IpBlockService.class).initIpBlocker();
            context.commit(con);
        } catch (Exception e) {
            context.rollbackWithError(con, "The startup checks failed", e);
            throw e;
        } finally {
            context.release(con);
        }
    }

    private static SmtpServerThread smtpServer;

    private static void startListeners(RequestContext context, ServerConfig config) {
        if (config.getPlainPort() > 0) {
            new PlainServerThread(config.getPlainPort(), 50, config.getBindAddress(), context).start();
        }
        if (config.isMobileEnabled() && config.getMobilePort() > 0) {
            new TlsMobileServiceThread(context, new TlsConfig(3, 4, RequestContext.getSecureRandom()), config.getMobilePort(), 50,
                    config.getBindAddress()).start();
        }
        if (config.isSmtpSignSignEnabled() || config.isSmtpSignEncryptEnabled()) {
            smtpServer = new SmtpServerThread(config.getSmtpSignListenPort(), 50, config.getSmtpSignListenHost(),
                    config.getSmtpSignReadTimeout(), context);
            smtpServer.start();
        }
        if (config.getTlsPort() > 0) {
            new TlsSecServiceThread(context, new TlsConfig(3, 4, RequestContext.getSecureRandom()), config.getTlsPort(), 50,
                    config.getBindAddress()).start();
        }
        if (config.getTimestampPort() > 0) {
            new TimestampServiceThread(context, new TlsConfig(3, 4, RequestContext.getSecureRandom()), config.getTimestampPort(), 50,
                    config.getBindAddress(), null).start();
        }
        if (!StringUtil.isNullOrEmpty(config.getInboxHost())) {
            // mails to the inbox port go to the recipients' inboxes and their workflows (operation 3)
            new SmtpServerThread(config.getInboxPort(), 50, config.getInboxHost(), config.getSmtpSignReadTimeout(), context)
                    .withOperation(3).start();
        }
        if (!StringUtil.isNullOrEmpty(config.getDirectoryUrl())) {
            new CertificateRenewalThread(config).start();
        }
    }

    private static final List<ScheduleThread> schedules = new ArrayList<>();

    /**
     * One thread per active schedule row of the database (a row the licence refuses is logged and
     * left out), and a run of the org schedules every orgSchedulePeriodMinutes.
     */
    private static void startSchedules(RequestContext context, ServerConfig config) throws Exception {
        Connection con = context.acquireConnection();
        try {
            Schedule active = new Schedule();
            active.setActive(true);
            for (Schedule schedule : DaoFactory.getDaoWithContext(ScheduleDao.class, context).listSchedules(active, con)) {
                try {
                    schedules.add(new ScheduleThread(context, schedule, null, config.getHostName(), false));
                } catch (ServiceException e) {
                    Logger.logWarning("Schedule '" + schedule.getName() + "' not started: " + e.getMessage());
                }
            }
            context.commit(con);
        } finally {
            context.release(con);
        }
        Logger.logInfo("Started " + schedules.size() + " schedules.");
        long period = config.getOrgSchedulePeriodMinutes();
        if (period > 0) {
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "OrgSchedules"))
                    .scheduleAtFixedRate(() -> runOrgSchedules(context), period, period, TimeUnit.MINUTES);
        }
    }

    /** Runs the schedules of each org that has org schedule rows, keeping each row's active flag. */
    private static void runOrgSchedules(RequestContext context) {
        Connection con = null;
        try {
            con = context.acquireConnection();
            OrgScheduleDao dao = new OrgScheduleDao(context, null);
            Set<Long> orgIds = new HashSet<>();
            for (OrgSchedule row : dao.getAllOrgSchedules(false, con)) {
                // one call per org: it runs all the org's active rows
                if (!orgIds.add(row.getOrgId())) {
                    continue;
                }
                if (Boolean.TRUE.equals(row.getActive())) {
                    dao.startAndRun(row.getId(), row.getOrgId(), con);
                } else {
                    dao.stopAndRun(row.getId(), row.getOrgId(), con);
                }
            }
            context.commit(con);
        } catch (Exception e) {
            context.rollbackWithError(con, "The org schedules could not be run", e);
        } finally {
            context.release(con);
        }
    }

    private static void shutdown() {
        Logger.logInfo("Stopping the server.");
        schedules.forEach(ScheduleThread::stop);
        if (smtpServer != null) {
            smtpServer.stopServer();
        }
        SocketBinder.closeAll();
        Logger.shutdown();
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of dependency injection for the current thread. Every request (and every schedule
 * run) resets it and registers its connection and session; services are then resolved with their
 * {@link Injected} fields from the classes annotated {@link ServiceComponent}.
 */
public class ServiceLocator {

    private static final String SCAN_PACKAGE = "welroren";

    private static final ThreadLocal<ServiceLocator> instance = ThreadLocal.withInitial(ServiceLocator::new);

    /**
     * Runs the tasks that services hand off from a request, shared by all threads; its threads do
     * not keep the server running.
     */
    private static final ExecutorService taskExecutor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "ServiceTask");
        thread.setDaemon(true);
        return thread;
    });

    private ServiceRegistry requestRegistry = new ServiceRegistry();

    private DependencyResolver resolver;

    private final Map<Class<?>, Object> registered = new LinkedHashMap<>();

    public static ServiceLocator getInstance() {
        return instance.get();
    }

    public Executor getTaskExecutor() throws RestException {
        return taskExecutor;
    }

    /**
     * Registers an instance for the current request, e.g. its connection or session.
     */
    public <T> void register(@NotNull Class<T> klass, @NotNull T service) {
        requestRegistry.register(klass, service);
        registered.put(klass, service);
    }

    /**
     * The instance registered for the current request under exactly this class, or null; unlike
     * getService it creates nothing.
     */
    public <T> T getRegistered(@NotNull Class<T> klass) {
        return requestRegistry.getService(klass);
    }

    /**
     * Drops everything registered or created for the previous request of this thread.
     */
    public void reset() {
        requestRegistry = new ServiceRegistry();
        resolver = null;
        registered.clear();
    }

    /**
     * Drops the services created for this request, keeping what was registered, so that the next
     * lookups build them anew.
     */
    @SuppressWarnings("unchecked")
    public void clearCache() {
        requestRegistry = new ServiceRegistry();
        resolver = null;
        registered.forEach((klass, service) -> requestRegistry.register((Class<Object>) klass, service));
    }

    /**
     * Whether the request registered a connection with work not yet committed.
     */
    public boolean isTransactionActive() {
        Connection connection = getRegistered(Connection.class);
        try {
            return connection != null && !connection.isClosed() && !connection.getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The transaction on the connection the request registered.
     */
    public Transaction getTransaction() {
        return new Transaction(getRegistered(Connection.class));
    }

    public static final class Transaction {

        private final Connection connection;

        Transaction(Connection connection) {
            this.connection = connection;
        }

        public void commit() throws RestException {
            if (connection == null) {
                throw new RestException("No transaction registered for this request");
            }
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new RestException("Commit failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The request's repository of the SAML service providers of this server.
     */
    public SamlServiceProvDao getSamlServiceProvDao() throws RestException {
        return getService(SamlServiceProvDao.class);
    }

    /**
     * The request's reader of seal certificate names and validity.
     */
    public SealCertificateInspector getSealHelper() throws RestException {
        return getService(SealCertificateInspector.class);
    }

    /**
     * The request's store of the signer rows of the document classification templates.
     */
    public DocClassTmpSgnRepository getSignerDao() throws RestException {
        return getService(DocClassTmpSgnRepository.class);
    }

    /**
     * The store the org themes load their styles, colors, texts, images, fonts and settings from.
     */
    public ThemeRepository getThemeRepository() throws RestException {
        return getService(ThemeRepository.class);
    }

    /**
     * The request's anonymizer of the history of an org's external users.
     */
    public UserAnonymizer getUserAnonymizer() throws RestException {
        return getService(UserAnonymizer.class);
    }

    /**
     * The request's service of the user's contact directories.
     */
    public ContactDirectoryService getContactDirectoryService() throws RestException {
        return getService(ContactDirectoryService.class);
    }

    /**
     * The request's checker of the user's data access rights.
     */
    public DataPermissionChecker getRightService() throws RestException {
        return getService(DataPermissionChecker.class);
    }

    public <T> T getService(@NotNull Class<T> klass) throws RestException {
        try {
            if (resolver == null) {
                // Services of the request may inject the process context.
                if (requestRegistry.getService(RequestContext.class) == null) {
                    requestRegistry.register(RequestContext.class, RequestContext.current());
                }
                resolver = new DependencyResolver(Arrays.asList(SCAN_PACKAGE), Arrays.asList(requestRegistry), false);
            }
            return resolver.getService(klass);
        } catch (SignerException e) {
            throw new RestException("Cannot resolve service " + klass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}

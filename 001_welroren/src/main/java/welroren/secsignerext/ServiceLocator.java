package welroren.secsignerext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of dependency injection for the current thread. Every request (and every schedule
 * run) resets it and registers its connection and session; services are then resolved with their
 * {@link Injected} fields from the classes annotated {@link ServiceComponent}.
 */
public class ServiceLocator {

    private static final String SCAN_PACKAGE = "welroren";

    private static final ThreadLocal<ServiceLocator> instance = ThreadLocal.withInitial(ServiceLocator::new);

    private ServiceRegistry requestRegistry = new ServiceRegistry();

    private DependencyResolver resolver;

    public static ServiceLocator getInstance() {
        return instance.get();
    }

    /**
     * Registers an instance for the current request, e.g. its connection or session.
     */
    public <T> void register(@NotNull Class<T> klass, @NotNull T service) {
        requestRegistry.register(klass, service);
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
    }

    public <T> T getService(@NotNull Class<T> klass) throws RestException {
        try {
            if (resolver == null) {
                resolver = new DependencyResolver(Arrays.asList(SCAN_PACKAGE), Arrays.asList(requestRegistry), false);
            }
            return resolver.getService(klass);
        } catch (SignerException e) {
            throw new RestException("Cannot resolve service " + klass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}

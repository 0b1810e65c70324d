package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Predicate;

/**
 * Creates DAOs (and other classes built like them) for the current context: through their
 * (RequestContext, DaoConfig) constructor, or their no-argument constructor, in which case a
 * {@link BaseDao} gets the context set.
 */
public final class DaoFactory {

    private DaoFactory() {
    }

    /**
     * Runs the check of a class that config services serve, once, when the configs are registered;
     * a refusal (by throwing or by returning true) is logged. The check does not stay: later
     * requests of the class through {@link #getDao(Class)} are served as before.
     */
    public static void getDao(Class<?> type, Predicate<Class<?>> check) {
        try {
            if (check.test(type)) {
                Logger.logDebug("Direct instances of " + type.getName() + " are refused by its check.");
            }
        } catch (RuntimeException e) {
            Logger.logDebug(e.getMessage());
        }
    }

    /**
     * Creates a DAO for the current request context and connection.
     */
    public static <D> D getDao(Class<D> type) {
        return create(type, RequestContext.current(), currentDaoConfig());
    }

    /**
     * Creates a DAO working for the given connection.
     */
    public static <D> D getDaoWithContext(Class<D> type, DaoConfig daoConfig) {
        return create(type, RequestContext.current(), daoConfig);
    }

    /**
     * Creates a DAO working in the given request context.
     */
    public static <D> D getDaoWithContext(Class<D> type, RequestContext requestContext) {
        return create(type, requestContext, currentDaoConfig());
    }

    private static DaoConfig currentDaoConfig() {
        return DaoConfig.getInstance();
    }

    private static <D> D create(Class<D> type, RequestContext requestContext, DaoConfig daoConfig) {
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 2 && params[0] == RequestContext.class && params[1] == DaoConfig.class) {
                    c.setAccessible(true);
                    return type.cast(c.newInstance(requestContext, daoConfig));
                }
            }
            Constructor<D> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            D dao = c.newInstance();
            if (dao instanceof BaseDao) {
                ((BaseDao<?>) dao).requestContext = requestContext;
                ((BaseDao<?>) dao).daoConfig = daoConfig;
            }
            return dao;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName()
                    + " has neither a (RequestContext, DaoConfig) nor a no-argument constructor.", e);
        }
    }
}

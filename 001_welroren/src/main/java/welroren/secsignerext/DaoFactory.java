package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Creates DAOs (and other classes built like them) for the current context: through their
 * (RequestContext, DaoConfig) constructor, or their no-argument constructor, in which case a
 * {@link BaseDao} gets the context set.
 */
public final class DaoFactory {

    /** Checks run before a class is created, by class. */
    private static final Map<Class<?>, Predicate<Class<?>>> checks = new ConcurrentHashMap<>();

    private DaoFactory() {
    }

    /**
     * Registers a check that runs whenever the class is requested; the check refuses the request by
     * throwing or by returning true.
     */
    public static void getDao(Class<?> type, Predicate<Class<?>> check) {
        checks.put(type, check);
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
        Predicate<Class<?>> check = checks.get(type);
        if (check != null && check.test(type)) {
            throw new IllegalStateException("Creating " + type.getName() + " is refused.");
        }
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

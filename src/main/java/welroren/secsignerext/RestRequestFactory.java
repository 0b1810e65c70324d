package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates the REST request objects. Most resource classes declare no constructor; they are built
 * through RestRequest's no-argument constructor, which takes the arguments given here.
 */
public final class RestRequestFactory {

    /** The arguments of the REST request being created on this thread. */
    static final class Args {
        final WebServerConnection connection;
        final IncomingHttpRequest request;
        final RequestPath requestPath;
        final Long orgId;
        final ServerSession session;

        Args(WebServerConnection connection, IncomingHttpRequest request, RequestPath requestPath, Long orgId, ServerSession session) {
            this.connection = connection;
            this.request = request;
            this.requestPath = requestPath;
            this.orgId = orgId;
            this.session = session;
        }
    }

    private static final ThreadLocal<Args> PENDING = new ThreadLocal<>();

    private RestRequestFactory() {
    }

    static Args pending() {
        Args args = PENDING.get();
        if (args == null) {
            throw new IllegalStateException("REST requests are created through RestRequestFactory.create.");
        }
        return args;
    }

    public static <R extends RestRequest> R create(Class<R> type, WebServerConnection connection, IncomingHttpRequest request,
                                                   RequestPath requestPath, Long orgId, ServerSession session)
            throws InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Args previous = PENDING.get();
        PENDING.set(new Args(connection, request, requestPath, orgId, session));
        try {
            Constructor<R> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            PENDING.set(previous);
        }
    }

    /** The class answering the URL, or null when the URL table has none. */
    public static Class<? extends RestRequest> findClass(String path) throws ClassNotFoundException {
        String name = BaseUrlResolver.findClassName(path);
        return name == null ? null
                : Class.forName(name.indexOf('.') < 0 ? RestRequestFactory.class.getPackageName() + "." + name : name).asSubclass(RestRequest.class);
    }
}

package welroren.secsignerext;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;

import welroren.common.PropertyUtil;

/**
 * A schema of its own in the database "test" for the tests of one class: set up with the tables of
 * the server before them and dropped after them, with the context that works in it.
 */
public final class TestDatabase {

    private final String schema;
    private final RequestContext context;
    private final ConnectionSettings settings;
    private final boolean current;
    private final Object previousContext;

    private TestDatabase(String schema, boolean current) throws Exception {
        this.schema = schema;
        this.current = current;
        PropertyUtil props = new PropertyUtil();
        props.setProperty("main.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/test");
        props.setProperty("main.DbUser", "postgres");
        props.setProperty("main.Schema", schema);
        context = new RequestContext(new ServerConfig(props));
        settings = ((JdbcDatabaseOperations) context.getDatabaseOperations()).getSettings();
        settings.setupDatabase(false);
        if (current) {
            previousContext = currentContext().get(null);
            currentContext().set(null, context);
        } else {
            previousContext = null;
        }
    }

    /** Sets up the schema named the prefix and the current time. */
    public static TestDatabase create(String schemaPrefix) throws Exception {
        return create(schemaPrefix, false);
    }

    /**
     * Sets up the schema named the prefix and the current time; if current, its context is
     * RequestContext.current() until drop(), for the code that builds its DAOs for that one.
     */
    public static TestDatabase create(String schemaPrefix, boolean current) throws Exception {
        return new TestDatabase(schemaPrefix + System.currentTimeMillis(), current);
    }

    private static Field currentContext() throws Exception {
        Field field = RequestContext.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    public String getSchema() {
        return schema;
    }

    public RequestContext getContext() {
        return context;
    }

    /** Puts back the context that was current before, drops the schema and closes the connection pool. */
    public void drop() throws Exception {
        if (current) {
            currentContext().set(null, previousContext);
        }
        Connection c = settings.getConnection();
        try (Statement stmt = c.createStatement()) {
            stmt.execute("DROP SCHEMA " + schema + " CASCADE");
            c.commit();
        } finally {
            settings.releaseConnection(c);
            ConnectionPoolManager.getInstance().closePool(RequestContext.DB_CONNECTION_ID);
        }
    }
}

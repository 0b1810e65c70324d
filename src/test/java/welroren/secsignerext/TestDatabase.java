package welroren.secsignerext;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import welroren.bo.Org;
import welroren.common.PropertyUtil;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * A schema of its own in the database "test" for the tests of one class: set up with the tables of
 * the server before them and dropped after them, with the context that works in it.
 */
public final class TestDatabase implements AutoCloseable {

    private final String schema;
    private final RequestContext context;
    private final ConnectionSettings settings;
    private final boolean current;
    private final Object previousContext;
    private Connection connection;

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

    /** Sets the server setting in the context's configuration, as welroren.properties would. */
    public void setting(String key, String value) throws Exception {
        Field properties = ServerConfig.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((PropertyUtil) properties.get(context.getServerConfig())).setProperty(key, value);
    }

    /** A connection of the context, registered for the services as a request registers it (after a reset). */
    public Connection open() throws Exception {
        connection = context.acquireConnection();
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, connection);
        return connection;
    }

    /** Rolls back and releases the connection of open(). */
    public void release() throws Exception {
        connection.rollback();
        context.release(connection);
        connection = null;
    }

    /** Releases the connection of open(), if still open, and drops the schema. */
    @Override
    public void close() throws Exception {
        if (connection != null) {
            release();
        }
        drop();
    }

    /** An org with the short name, also its name, under the parent org if one is given. */
    public Org org(Connection conn, String shortName, Long parentId) throws Exception {
        Org org = new Org();
        org.setShortName(shortName);
        org.setName(shortName);
        org.setParentId(parentId);
        DaoFactory.getDaoWithContext(OrgDao.class, context).insert(org, conn);
        return org;
    }

    /** A SecSign ID user as the project stores one: person, user id of type 17, status ACTIVE, SecSignID row and ID profile. */
    public SecSignID user(Connection conn, Long orgId, String userName, String totpSecret, Date bbsDate) throws Exception {
        Person person = new Person();
        person.setFirstName("Jane");
        person.setLastName("Doe");
        person.setEmail(userName + "@example.test");
        new PersonMapper(context, null).insert(person, conn);
        UserId userId = new UserId();
        userId.setOrgId(orgId);
        userId.setUserIdTypeId(17L);
        userId.setPersonId(person.getId());
        DaoFactory.getDaoWithContext(UserIdManager.class, context).insert(userId, conn);
        DaoFactory.getDaoWithContext(UserStatusService.class, context).insertStatus(userId.getId(), UserStatus.ACTIVE, "created", null, conn);
        SecSignID id = new SecSignID();
        id.setUserName(userName);
        id.setOrgId(orgId);
        id.setUserIdId(userId.getId());
        id.setIsTestAccount(false);
        id.setFreezeCount(0);
        id.setPassIconIndex(0);
        id.setCancelCount(0);
        id.setPriorityCode("1");
        id.setTotpSecret(totpSecret);
        new PasswordService(context, null).insert(id, conn, false);
        IdProfile profile = new IdProfile();
        profile.setUserIdId(userId.getId());
        profile.setEmailAddress(person.getEmail());
        profile.setBbsExportDate1(bbsDate);
        new IdProfileDao(context, null).insert(profile, conn);
        return id;
    }

    /** Puts back the context that was current before, resets the services, drops the schema and closes the connection pool. */
    public void drop() throws Exception {
        ServiceLocator.getInstance().reset();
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

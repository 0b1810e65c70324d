package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the data access objects: stores and finds business objects of one type in the table
 * named after the business object's class. The columns are the business object's attributes
 * ({@link BusinessObject#defAttributes()}) and its ID column(s) ({@link BusinessObject#getIdName()});
 * an object used as a filter matches the rows whose columns equal its set attributes, further
 * narrowed by the conditions added to it. All values are passed as statement parameters.
 *
 * @param <T> the business object type
 */
public abstract class BaseDao<T extends BusinessObject> {

    /** The process or request context the DAO works in. */
    protected RequestContext requestContext;

    /** The connection (thread) the DAO works for. */
    protected DaoConfig daoConfig;

    private static final Map<Class<?>, Map<String, Method>> gettersByClass = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> settersByClass = new ConcurrentHashMap<>();

    protected BaseDao() {
    }

    protected BaseDao(RequestContext requestContext, DaoConfig daoConfig) {
        this.requestContext = requestContext;
        this.daoConfig = daoConfig;
    }

    /**
     * Creates an empty business object of this DAO's type.
     */
    protected abstract T newEntity();

    public RequestContext getRequestContext() {
        return requestContext != null ? requestContext : RequestContext.current();
    }

    public DaoConfig getDaoConfig() {
        return daoConfig;
    }

    /**
     * Returns the database operations of the context.
     */
    protected DatabaseOperations getDatabaseOperations() {
        return getRequestContext().getDatabaseOperations();
    }

    private JdbcDatabaseOperations jdbc() {
        return (JdbcDatabaseOperations) getDatabaseOperations();
    }

    /**
     * Returns the table of the business objects.
     */
    protected String getTableName(BusinessObject bo) {
        return bo.getClass().getSimpleName();
    }

    // ---------------------------------------------------------------- finding

    /**
     * Finds the objects matching the filter.
     */
    @NotNull
    public List<T> findMatching(@NotNull T filter, Connection connection) throws SQLException {
        return getDatabaseOperations().select(filter, getTableName(filter), keyColumnsOf(filter),
                columnsOf(filter), connection);
    }

    /**
     * Finds the objects matching the filter.
     */
    @NotNull
    public List<T> findByExample(@NotNull T filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }

    /**
     * Finds the first object matching the filter, or null.
     */
    public T findFirstMatching(@NotNull T filter, Connection connection) throws SQLException {
        List<T> found = findMatching(filter, connection);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Finds the object with this ID, or null.
     */
    public T findById(Long id, Connection connection) throws SQLException {
        if (id == null) {
            return null;
        }
        T filter = newEntity();
        filter.setId(id);
        return findFirstMatching(filter, connection);
    }

    /**
     * Finds all objects of the table.
     */
    @NotNull
    public List<T> findAll(Connection connection) throws SQLException {
        return findMatching(newEntity(), connection);
    }

    /**
     * Counts the objects matching the filter.
     */
    public long countMatching(@NotNull T filter, Connection connection) throws SQLException {
        return jdbc().count(filter, getTableName(filter), connection);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Inserts the object. An object with a generated ID gets its new ID set.
     */
    public void insert(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        validateForWrite(object);
        getDatabaseOperations().insert(object, getTableName(object), keyColumnsOf(object), columnsOf(object),
                false, connection);
    }

    /**
     * Writes all attributes of the object to its row, found by the object's key.
     *
     * @return the number of rows written
     */
    public long update(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        validateForWrite(object);
        return getDatabaseOperations().update(object, getTableName(object), keyColumnsOf(object), columnsOf(object),
                connection);
    }

    /**
     * Writes the set attributes of values to every row matching the filter.
     *
     * @return the number of rows written
     */
    public long updateMatching(@NotNull T values, @NotNull BusinessObject filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return jdbc().updateMatching(values, filter,
                getTableName(values), connection);
    }

    /**
     * Inserts an object without ID or whose row does not exist yet; otherwise updates its row.
     */
    public void save(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        if (object.isSimpleIdentifiable() && !isKeySet(object) && object.getId() == null) {
            insert(object, connection);
        } else if (update(object, connection) == 0) {
            insert(object, connection);
        }
    }

    /**
     * Saves each object of the list.
     */
    public void saveAll(@NotNull List<T> objects, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        for (T object : objects) {
            save(object, connection);
        }
    }

    /**
     * Writes each update to the rows matching the filter at the same position; where no row
     * matches, the update is inserted.
     */
    public void syncAll(Iterator<T> updates, Iterator<T> filters, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        while (updates.hasNext()) {
            T values = updates.next();
            if (!filters.hasNext() || updateMatching(values, filters.next(), connection) == 0) {
                insert(values, connection);
            }
        }
    }

    /**
     * Deletes the object's row, found by its key.
     *
     * @return the number of rows deleted
     */
    public long delete(@NotNull T object, Connection connection) throws ServiceException, SQLException {
        return getDatabaseOperations().delete(object, getTableName(object), keyColumnsOf(object), connection);
    }

    /**
     * Deletes the object's row if its key is set, else the rows matching it.
     */
    public void remove(@NotNull T object, Connection connection) throws ServiceException, SQLException {
        if (isKeySet(object)) {
            delete(object, connection);
        } else {
            deleteMatching(object, connection);
        }
    }

    /**
     * Deletes the rows matching the filter.
     *
     * @return the number of rows deleted
     */
    public long deleteMatching(@NotNull T filter, Connection connection) throws ServiceException, SQLException {
        return jdbc().deleteMatching(filter, getTableName(filter),
                connection);
    }

    /**
     * Whether the exception tells of a duplicate key.
     */
    public boolean isUniqueViolation(Exception exc) {
        return jdbc().getSettings().isUniqueViolation(exc);
    }

    private void validateForWrite(T object) throws ServiceException {
        try {
            object.validate();
        } catch (MaxLengthException e) {
            throw new ServiceException("Invalid " + object.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- columns

    /**
     * Returns the key columns of a business object: its ID name, split at commas.
     */
    public static String[] keyColumnsOf(BusinessObject bo) {
        String[] names = bo.getIdName().split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        // An object that is not identifiable has key columns only where it has getters for them.
        if (!bo.isIdentifiable() && !hasOwnAttribute(bo, names[0])) {
            return new String[0];
        }
        return names;
    }

    /**
     * Returns the attribute columns of a business object which are not key columns.
     */
    public static String[] columnsOf(BusinessObject bo) {
        List<String> keys = new ArrayList<>();
        for (String key : keyColumnsOf(bo)) {
            keys.add(key.toLowerCase(Locale.ROOT));
        }
        List<String> columns = new ArrayList<>();
        for (String attr : bo.defAttributes()) {
            String lower = attr.toLowerCase(Locale.ROOT);
            if (!keys.contains(lower) && !columns.contains(attr)) {
                columns.add(attr);
            }
        }
        return columns.toArray(new String[0]);
    }

    /**
     * Whether all key columns of the object have a value.
     */
    public static boolean isKeySet(BusinessObject bo) {
        try {
            for (String key : keyColumnsOf(bo)) {
                if (getAttribute(bo, key) == null) {
                    return false;
                }
            }
            return true;
        } catch (InvocationTargetException | IllegalAccessException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- attribute access

    /**
     * Whether the business object has a getter of its own for the attribute (rather than the ID
     * held in {@link BusinessObject#getId()}).
     */
    public static boolean hasOwnAttribute(BusinessObject bo, String attributeName) {
        return accessor(getterMap(bo.getClass()), attributeName) != null;
    }

    /**
     * Returns the getter of an attribute, or null. The ID attribute without a getter of its own is
     * read through getId().
     */
    public static Method getGetter(BusinessObject bo, String attributeName) {
        Method m = accessor(getterMap(bo.getClass()), attributeName);
        if (m == null && attributeName.equalsIgnoreCase(bo.getIdName())) {
            m = getterMap(bo.getClass()).get("id");
        }
        return m;
    }

    /**
     * Returns the setter of an attribute, or null. The ID attribute without a setter of its own is
     * written through setId().
     */
    public static Method getSetter(BusinessObject bo, String attributeName) {
        Method m = accessor(setterMap(bo.getClass()), attributeName);
        if (m == null && attributeName.equalsIgnoreCase(bo.getIdName())) {
            m = setterMap(bo.getClass()).get("id");
        }
        return m;
    }

    /**
     * Looks an attribute up in an accessor map; an attribute "isX" without accessor of its own is
     * also reached through the accessor of "x".
     */
    private static Method accessor(Map<String, Method> accessors, String attributeName) {
        String key = attributeName.toLowerCase(Locale.ROOT);
        Method m = accessors.get(key);
        if (m == null && key.startsWith("is") && key.length() > 2) {
            m = accessors.get(key.substring(2));
        }
        return m;
    }

    /**
     * Reads an attribute of a business object; null if it has no getter.
     */
    public static Object getAttribute(BusinessObject bo, String attributeName)
            throws InvocationTargetException, IllegalAccessException {
        Method m = getGetter(bo, attributeName);
        return m == null ? null : m.invoke(bo);
    }

    /**
     * Returns the setters of a business object by lower-case attribute name.
     */
    public static Map<String, Method> getSetterMethods(BusinessObject bo) {
        return setterMap(bo.getClass());
    }

    /**
     * Returns the getters of a class by lower-case property name.
     */
    static Map<String, Method> getterMap(Class<?> type) {
        return gettersByClass.computeIfAbsent(type, t -> accessorMap(t, true));
    }

    /**
     * Returns the setters of a class by lower-case property name.
     */
    static Map<String, Method> setterMap(Class<?> type) {
        return settersByClass.computeIfAbsent(type, t -> accessorMap(t, false));
    }

    /**
     * Maps property names to public getters ("get"/"is", no parameters) or setters ("set", one
     * parameter). A name whose exact accessor is missing is also reached by an accessor that
     * differs only by trailing digits (getDescription3 for "description").
     */
    private static Map<String, Method> accessorMap(Class<?> type, boolean getters) {
        Map<String, Method> exact = new LinkedHashMap<>();
        Map<String, Method> numbered = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String prop = propertyOf(m, getters);
            if (prop == null) {
                continue;
            }
            String stripped = prop.replaceAll("[0-9]+$", "");
            if (!stripped.equals(prop) && !stripped.isEmpty()) {
                numbered.putIfAbsent(stripped, m);
            }
            Method known = exact.get(prop);
            // A "get" getter wins over an "is" getter; of several setters of one name, the one
            // taking an object type wins.
            if (known == null || (getters ? known.getName().startsWith("is")
                    : known.getParameterTypes()[0].isPrimitive())) {
                exact.put(prop, m);
            }
        }
        for (Map.Entry<String, Method> e : numbered.entrySet()) {
            exact.putIfAbsent(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(exact);
    }

    private static String propertyOf(Method m, boolean getter) {
        String name = m.getName();
        if (getter) {
            if (m.getParameterCount() != 0 || m.getReturnType() == void.class) {
                return null;
            }
            if (name.startsWith("get") && name.length() > 3) {
                return name.substring(3).toLowerCase(Locale.ROOT);
            }
            if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                return name.substring(2).toLowerCase(Locale.ROOT);
            }
            return null;
        }
        if (m.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
            return name.substring(3).toLowerCase(Locale.ROOT);
        }
        return null;
    }
}

package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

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
    public DatabaseOperations getDatabaseOperations() {
        return getRequestContext().getDatabaseOperations();
    }

    private JdbcDatabaseOperations jdbc() {
        return (JdbcDatabaseOperations) getDatabaseOperations();
    }

    /**
     * Returns the table of the business objects: the simple name of their class.
     */
    public String getTableName() {
        return newEntity().getClass().getSimpleName();
    }

    /**
     * Returns database operations on the tables of another schema.
     */
    public DatabaseOperations operationsForSchema(String schemaName) {
        return ((JdbcDatabaseOperations) getRequestContext().getDatabaseOperations()).forSchema(schemaName);
    }

    /**
     * Checks that the table has a column for each attribute of the business object, logging each
     * column that is missing.
     *
     * @return whether no column is missing
     */
    public boolean checkSchema(DatabaseOperations operations, Connection connection) throws SQLException {
        T entity = newEntity();
        List<String> missing = ((JdbcDatabaseOperations) operations).missingColumns(getTableName(),
                attributeNamesOf(entity), connection);
        for (String column : missing) {
            Logger.logWarning("Table " + getTableName() + " has no column " + column + " for "
                    + entity.getClass().getName() + ".");
        }
        return missing.isEmpty();
    }

    // ---------------------------------------------------------------- finding

    /**
     * Finds the objects matching the filter.
     */
    @NotNull
    public List<T> findMatching(@NotNull T filter, Connection connection) throws SQLException {
        return getDatabaseOperations().select(filter, getTableName(), keyColumnsOf(filter),
                columnsOf(filter), connection);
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
        return jdbc().count(filter, getTableName(), connection);
    }

    /**
     * Returns the highest value of a column among the rows matching the filter, or null if none.
     */
    public Long selectMax(BusinessObject filter, String column, Connection connection) throws SQLException {
        return jdbc().max(filter, getTableName(), column, connection);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Inserts the object. An object with a generated ID gets its new ID set.
     */
    public void insert(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        insert(object, connection, false);
    }

    /**
     * Inserts the object. An object with a generated ID gets its new ID set.
     *
     * @param versioning whether the object's create and update times are set to now
     */
    public void insert(@NotNull T object, Connection connection, boolean versioning)
            throws DatabaseException, ServiceException, SQLException {
        validate(object);
        getDatabaseOperations().insert(object, getTableName(), keyColumnsOf(object), columnsOf(object),
                versioning, connection);
    }

    /**
     * Writes the set attributes of the object, and its selected attributes even when not set, to
     * its row, found by the object's key.
     *
     * @return the number of rows written
     */
    public long update(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        validate(object);
        String[] selected = object.getSelectedAttributes();
        List<String> columns = new ArrayList<>();
        for (String column : columnsOf(object)) {
            try {
                if (getAttribute(object, column) != null
                        || selected != null && Arrays.stream(selected).anyMatch(column::equalsIgnoreCase)) {
                    columns.add(column);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new ServiceException("Cannot read " + object.getClass().getSimpleName() + "." + column, e);
            }
        }
        return getDatabaseOperations().update(object, getTableName(), keyColumnsOf(object),
                columns.toArray(new String[0]), connection);
    }

    /**
     * Writes the set attributes of values to every row matching the filter.
     *
     * @return the number of rows matching the filter
     */
    public long updateMatching(@NotNull T values, @NotNull T filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return jdbc().updateMatching(values, filter,
                getTableName(), connection);
    }

    /**
     * Makes the relation rows of an owner (ownerAttribute = ownerId) hold exactly the related ids: missing rows are
     * inserted and, unless keepOthers is set, rows of other ids are deleted.
     */
    public void syncRelations(String ownerAttribute, Long ownerId, String relatedAttribute, List<Long> relatedIds,
            boolean keepOthers, Connection connection) throws DatabaseException, ServiceException, SQLException {
        T filter = newEntity();
        setAttribute(filter, ownerAttribute, ownerId);
        Set<Long> missing = new LinkedHashSet<>(relatedIds == null ? Collections.emptyList() : relatedIds);
        for (T row : findMatching(filter, connection)) {
            if (!missing.remove(toMap(row).get(relatedAttribute.toLowerCase(Locale.ROOT))) && !keepOthers) {
                deleteMatching(row, connection);
            }
        }
        for (Long id : missing) {
            T row = newEntity();
            setAttribute(row, ownerAttribute, ownerId);
            setAttribute(row, relatedAttribute, id);
            insert(row, connection);
        }
    }

    /**
     * Inserts an object without ID or whose row does not exist yet; otherwise updates its row.
     */
    public void save(@NotNull T object, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        save(object, connection, false);
    }

    /**
     * Inserts an object without ID or whose row does not exist yet; otherwise updates its row.
     *
     * @param versioning whether an inserted object's create and update times are set to now
     */
    public void save(@NotNull T object, Connection connection, boolean versioning)
            throws DatabaseException, ServiceException, SQLException {
        if (object.isSimpleIdentifiable() && !isKeySet(object) && object.getId() == null) {
            insert(object, connection, versioning);
        } else if (update(object, connection) == 0) {
            insert(object, connection, versioning);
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
     * Deletes the object's row, found by its key; an object whose key is not set deletes the rows
     * matching it.
     *
     * @return the number of rows deleted
     */
    public long delete(@NotNull T object, Connection connection) throws ServiceException, SQLException {
        if (!isKeySet(object)) {
            return deleteMatching(object, connection);
        }
        return getDatabaseOperations().delete(object, getTableName(), keyColumnsOf(object), connection);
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
        return jdbc().deleteMatching(filter, getTableName(),
                connection);
    }

    /**
     * Whether the exception tells of a duplicate key.
     */
    public boolean isUniqueViolation(Exception exc) {
        return jdbc().getSettings().isUniqueViolation(exc);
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
     * Prepares a business object that replaces its stored row as a whole: all its attribute
     * columns are selected, so that an update writes the ones left null as well.
     */
    public static void prepareForSave(BusinessObject bo) {
        bo.setSelectedAttributes(columnsOf(bo));
    }

    /**
     * Whether the object has key columns and all of them have a value.
     */
    public static boolean isKeySet(BusinessObject bo) {
        try {
            for (String key : keyColumnsOf(bo)) {
                if (getAttribute(bo, key) == null) {
                    return false;
                }
            }
            return keyColumnsOf(bo).length > 0;
        } catch (InvocationTargetException | IllegalAccessException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- objects and maps

    /** The attribute of the business object with this name in any case, or null. */
    public static String attributeNameOf(BusinessObject bo, String name) {
        if (name == null) {
            return null;
        }
        for (String attribute : attributeNamesOf(bo)) {
            if (attribute.equalsIgnoreCase(name.trim())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Returns the key and attribute names of a business object.
     */
    public static List<String> attributeNamesOf(BusinessObject bo) {
        List<String> names = new ArrayList<>(Arrays.asList(keyColumnsOf(bo)));
        names.addAll(Arrays.asList(columnsOf(bo)));
        return names;
    }

    /**
     * Returns the set attribute values of a business object by lower-case attribute name.
     */
    public static Map<String, Object> toMap(BusinessObject bo) {
        return toMap(bo, false, false);
    }

    /**
     * Returns the attribute values of a business object by lower-case attribute name.
     *
     * @param withNull whether attributes without value are included
     * @param dateAsLong whether dates are given as milliseconds
     */
    public static Map<String, Object> toMap(BusinessObject bo, boolean withNull, boolean dateAsLong) {
        return toMap(bo, attributeNamesOf(bo).toArray(new String[0]), withNull, dateAsLong, false);
    }

    /**
     * Returns the values of the given attributes by lower-case attribute name.
     */
    public static Map<String, Object> toMap(BusinessObject bo, String[] attributes, boolean withNull,
                                            boolean dateAsLong) {
        return toMap(bo, attributes, withNull, dateAsLong, false);
    }

    /**
     * Returns the values of the given attributes by lower-case attribute name.
     *
     * @param overlayNull whether attributes without value are included as null, so that the map
     *                    clears them when laid over another
     */
    public static Map<String, Object> toMap(BusinessObject bo, String[] attributes, boolean withNull,
                                            boolean dateAsLong, boolean overlayNull) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String attr : attributes) {
            Object value;
            try {
                value = getAttribute(bo, attr);
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + bo.getClass().getSimpleName() + "." + attr, e);
            }
            if (value == null && !withNull && !overlayNull) {
                continue;
            }
            map.put(attr.toLowerCase(Locale.ROOT), dateAsLong && value instanceof Date ? ((Date) value).getTime() : value);
        }
        return map;
    }

    /**
     * Returns the items by the key the function gives for each.
     */
    public static <K, V> Map<K, V> toMap(List<V> items, Function<V, K> key) {
        Map<K, V> map = new LinkedHashMap<>();
        for (V item : items) {
            map.put(key.apply(item), item);
        }
        return map;
    }

    /**
     * Returns the attribute maps of business objects; see {@link #toMap(BusinessObject, boolean, boolean)}.
     */
    public static List<Map<String, Object>> toMaps(List<? extends BusinessObject> bos, boolean withNull,
                                                   boolean dateAsLong) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (BusinessObject bo : bos) {
            maps.add(toMap(bo, withNull, dateAsLong));
        }
        return maps;
    }

    /**
     * Sets the attributes of a business object from a map keyed by attribute name (in any case).
     */
    public static <B extends BusinessObject> B toBo(Map<String, ?> map, B bo) {
        return toBo(map, bo, null);
    }

    /**
     * Sets the attributes of a business object from a map keyed by attribute name (in any case);
     * a converter given for an attribute (by lower-case name) turns its text first.
     */
    public static <B extends BusinessObject> B toBo(Map<String, ?> map, B bo,
                                                   Map<String, Function<String, Object>> converters) {
        Map<String, Object> byName = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            byName.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        for (String attr : attributeNamesOf(bo)) {
            String key = attr.toLowerCase(Locale.ROOT);
            if (!byName.containsKey(key)) {
                continue;
            }
            Object value = byName.get(key);
            if (converters != null && converters.containsKey(key) && value != null) {
                value = converters.get(key).apply(String.valueOf(value));
            }
            setAttribute(bo, attr, value);
        }
        return bo;
    }

    /**
     * Like {@link #toBo(Map, BusinessObject)} for values sent by a client: a value that does not convert to its
     * attribute's type is reported as ConfigParseException.
     */
    public static <B extends BusinessObject> B parseBo(Map<String, ?> map, B bo) throws ConfigParseException {
        try {
            return toBo(map, bo);
        } catch (IllegalArgumentException e) {
            throw new ConfigParseException("Cannot read " + bo.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Creates a business object for each map; see {@link #toBo(Map, BusinessObject)}.
     */
    public static <B extends BusinessObject> List<B> toBoList(List<Map<String, Object>> maps, Supplier<B> factory) {
        List<B> bos = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            bos.add(toBo(map, factory.get()));
        }
        return bos;
    }

    /**
     * Copies every attribute the target has a setter for from the source, values not set as well.
     */
    public static <B extends BusinessObject> B copyAttributes(BusinessObject source, B target) {
        return copyAttributes(source, target, false);
    }

    /**
     * Copies every attribute the target has a setter for from the source.
     *
     * @param skipNull whether attributes without value in the source leave the target's value
     */
    public static <B extends BusinessObject> B copyAttributes(BusinessObject source, B target, boolean skipNull) {
        return copyAttributes(source, target, skipNull, null);
    }

    /**
     * Copies every attribute the target has a setter for from the source, except the one read by
     * the named getter (e.g. "getFormInstanceId"), or none if null.
     */
    public static <B extends BusinessObject> B copyAttributes(BusinessObject source, B target, String excludedGetter) {
        return copyAttributes(source, target, false, excludedGetter);
    }

    private static <B extends BusinessObject> B copyAttributes(BusinessObject source, B target, boolean skipNull,
                                                               String excludedGetter) {
        for (String attr : attributeNamesOf(source)) {
            Method getter = getGetter(source, attr);
            if (getter != null && getter.getName().equals(excludedGetter) || getSetter(target, attr) == null) {
                continue;
            }
            try {
                Object value = getAttribute(source, attr);
                if (value != null || !skipNull) {
                    setAttribute(target, attr, value);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + source.getClass().getSimpleName() + "." + attr, e);
            }
        }
        return target;
    }

    /**
     * Clears the named attributes of a business object; a name the object does not have is left out.
     */
    public static void clearFields(BusinessObject bo, List<String> attributes) {
        for (String attr : attributes) {
            if (getSetter(bo, attr) != null) {
                setAttribute(bo, attr, null);
            }
        }
    }

    /**
     * Sets an attribute through its setter, converting the value to the setter's type (numbers,
     * texts, dates as milliseconds, Base64 text for bytes).
     *
     * @throws IllegalArgumentException if the attribute has no setter or the value does not convert
     */
    public static void setAttribute(BusinessObject bo, String attributeName, Object value) {
        Method setter = getSetter(bo, attributeName);
        if (setter == null) {
            throw new IllegalArgumentException(bo.getClass().getSimpleName() + " has no attribute " + attributeName);
        }
        try {
            setter.invoke(bo, convert(value, setter.getParameterTypes()[0], attributeName));
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot set " + bo.getClass().getSimpleName() + "." + attributeName, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type, String attributeName) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("No value for " + attributeName);
            }
            return null;
        }
        Class<?> boxed = type == long.class ? Long.class : type == int.class ? Integer.class
                : type == short.class ? Short.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type == float.class ? Float.class : type;
        if (boxed.isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value).trim();
        Number number = value instanceof Number ? (Number) value : null;
        try {
            if (boxed == String.class) {
                return String.valueOf(value);
            } else if (boxed == Long.class) {
                return number != null ? number.longValue() : Long.valueOf(text);
            } else if (boxed == Integer.class) {
                return number != null ? number.intValue() : Integer.valueOf(text);
            } else if (boxed == Short.class) {
                return number != null ? number.shortValue() : Short.valueOf(text);
            } else if (boxed == Double.class) {
                return number != null ? number.doubleValue() : Double.valueOf(text);
            } else if (boxed == Float.class) {
                return number != null ? number.floatValue() : Float.valueOf(text);
            } else if (boxed == BigDecimal.class) {
                return new BigDecimal(text);
            } else if (boxed == Boolean.class) {
                return number != null ? number.intValue() > 0 : text.equalsIgnoreCase("true") || text.equals("1");
            } else if (Date.class.isAssignableFrom(boxed)) {
                long millis = number != null ? number.longValue()
                        : value instanceof Date ? ((Date) value).getTime() : Long.parseLong(text);
                return boxed == java.sql.Timestamp.class ? new java.sql.Timestamp(millis)
                        : boxed == java.sql.Date.class ? new java.sql.Date(millis)
                        : boxed == java.sql.Time.class ? new java.sql.Time(millis) : new Date(millis);
            } else if (boxed == byte[].class) {
                return java.util.Base64.getDecoder().decode(text);
            } else if (boxed.isEnum()) {
                return Enum.valueOf((Class<Enum>) boxed, text);
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Value \"" + text + "\" does not fit " + attributeName
                    + " of type " + type.getSimpleName(), e);
        }
        throw new IllegalArgumentException("A " + value.getClass().getSimpleName() + " does not fit "
                + attributeName + " of type " + type.getSimpleName());
    }

    /**
     * Validates a business object.
     *
     * @throws ServiceException naming the attribute that fails
     */
    public static void validate(BusinessObject bo) throws ServiceException {
        try {
            bo.validate();
        } catch (MaxLengthException e) {
            throw new ServiceException("Invalid " + bo.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns a hash of all attribute values of a business object, to tell whether it changed.
     */
    public static int hashOf(BusinessObject bo) {
        int hash = 1;
        for (Object value : toMap(bo, true, false).values()) {
            hash = 31 * hash + (value instanceof byte[] ? Arrays.hashCode((byte[]) value) : Objects.hashCode(value));
        }
        return hash;
    }

    /**
     * Returns the ID of a business object, or null for null.
     */
    public static Long idOf(BusinessObject bo) {
        if (bo == null) {
            return null;
        }
        if (bo.isSimpleIdentifiable() && hasOwnAttribute(bo, bo.getIdName())) {
            try {
                Object id = getAttribute(bo, bo.getIdName());
                return id instanceof Number ? ((Number) id).longValue() : bo.getId();
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot read the ID of " + bo.getClass().getSimpleName(), e);
            }
        }
        return bo.getId();
    }

    /**
     * Returns the IDs of business objects, in their order.
     */
    public static List<Long> collectIds(List<? extends BusinessObject> bos) {
        List<Long> ids = new ArrayList<>();
        for (BusinessObject bo : bos) {
            ids.add(idOf(bo));
        }
        return ids;
    }

    /**
     * Returns business objects by their ID.
     */
    public static <B extends BusinessObject> Map<Long, B> toIdMap(List<B> bos) {
        return toMap(bos, BaseDao::idOf);
    }

    /**
     * Returns the value the function gives for each business object, by its ID as text, in list
     * order.
     */
    public static <B extends BusinessObject> Map<String, Object> toIdMap(List<B> bos, Function<B, ?> value) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (B bo : bos) {
            result.put(String.valueOf(idOf(bo)), value.apply(bo));
        }
        return result;
    }

    /**
     * Returns the set of values the function gives for the items.
     */
    public static <K, V> Set<K> toSet(List<V> items, Function<V, K> value) {
        Set<K> set = new LinkedHashSet<>();
        for (V item : items) {
            set.add(value.apply(item));
        }
        return set;
    }

    /**
     * Returns the only object of a result.
     *
     * @param typeName the object type, for messages
     * @param key the key looked for, for messages
     * @param required whether an empty result is an error rather than null
     * @throws RestException 404 for a required object that is missing, 409 for several
     */
    public static <B> B getSingleResult(List<B> result, String typeName, Object key, boolean required)
            throws RestException {
        if (result.size() > 1) {
            throw new RestException("More than one " + typeName + " found for " + key + ".", 409);
        }
        if (result.isEmpty()) {
            if (required) {
                throw new RestException(typeName + " " + key + " not found.", 404);
            }
            return null;
        }
        return result.get(0);
    }

    /**
     * The only object of a query result, for callers working with ServiceException.
     *
     * @param typeName the object type, for messages
     * @param key the key looked for, for messages
     * @param required whether an empty result is an error rather than null
     * @throws ServiceException code 2 for a required object that is missing, code 115 for several
     */
    public static <B> B selectUnique(List<B> result, String typeName, Object key, boolean required)
            throws ServiceException {
        if (result.size() > 1) {
            throw new ServiceException(115, "More than one " + typeName + " found for " + key + ".");
        }
        if (result.isEmpty()) {
            if (required) {
                throw new ServiceException(2, typeName + " " + key + " not found.");
            }
            return null;
        }
        return result.get(0);
    }

    /**
     * The first object of a query result that should hold one, or null for an empty result;
     * further objects are reported as a warning and ignored.
     *
     * @param typeName the object type, for messages
     * @param key the key looked for, for messages
     */
    public static <B> B selectSingle(List<B> result, String typeName, Object key) {
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            Logger.logWarning("Found " + result.size() + " " + typeName + " objects for " + key + "; using the first.");
        }
        return result.get(0);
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
     * Reads an attribute of a business object through its getter, else through its field; null if
     * it has neither.
     */
    public static Object getAttribute(BusinessObject bo, String attributeName)
            throws InvocationTargetException, IllegalAccessException {
        Method m = getGetter(bo, attributeName);
        if (m == null) {
            Field f = getField(bo, attributeName);
            return f == null ? null : f.get(bo);
        }
        return m.invoke(bo);
    }

    /**
     * The instance field named like the attribute (in any case) in the class or a superclass, or null.
     */
    public static Field getField(BusinessObject bo, String attributeName) {
        for (Class<?> c = bo.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(attributeName)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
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

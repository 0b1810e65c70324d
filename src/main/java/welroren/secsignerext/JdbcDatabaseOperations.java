/*
 * Builds SQL text and its bound values together in a small Sql buffer; prepare then binds each
 * value with its type code through ConnectionSettings. Writes read attribute values by reflection
 * through BaseDao, and reads map result columns back onto new business objects by setter. Filters
 * become WHERE text in appendConditions, which recurses into joins, sub-selects and patterns and
 * keeps placeholders and values in the same order. An instance does not change after construction:
 * forSchema returns a new one whose schema qualifies table names that have no schema of their own.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The database operations of {@link BaseDao} over JDBC: SQL made from business objects, with all
 * values bound as parameters in the dialect of the {@link ConnectionSettings}.
 * <p>
 * A business object used as a filter gives one condition per set attribute (column = value), and
 * one per condition added to it, with the operator of {@link FieldMetadata#sqlOperator(int)};
 * LIKE and equal-ignoring-case compare in lower case, and IN takes a collection of values or a
 * business object, which gives a sub-select of the same column. AND, OR and NOT patterns and a
 * custom WHERE clause are applied too; patterns with joins, EXISTS patterns or sub-queries are
 * refused.
 */
public class JdbcDatabaseOperations implements DatabaseOperations {

    private static final int BATCH_SIZE = 100;

    /** A sort item: "name", "LOWER(name)", each optionally followed by ASC or DESC. */
    private static final java.util.regex.Pattern ORDER_ITEM = java.util.regex.Pattern.compile(
            "(?i)(?:(lower)\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\)|([A-Za-z_][A-Za-z0-9_]*))(?:\\s+(asc|desc))?");

    private final ConnectionSettings settings;

    /** The schema the tables are in, or null for the connection's search path. */
    private final String schema;

    public JdbcDatabaseOperations(ConnectionSettings settings) {
        this(settings, null);
    }

    private JdbcDatabaseOperations(ConnectionSettings settings, String schema) {
        this.settings = settings;
        this.schema = schema;
    }

    /**
     * Returns operations on the tables of the given schema.
     */
    public JdbcDatabaseOperations forSchema(String schemaName) {
        // The new instance shares the settings; this one keeps its own schema.
        return new JdbcDatabaseOperations(settings, schemaName);
    }

    /**
     * Returns the columns of a table's list that the table lacks.
     */
    public List<String> missingColumns(String tableName, List<String> columns, Connection connection)
            throws SQLException {
        List<String> present = new ArrayList<>();
        // Table and schema names are lowercased here to match the lowercased quoted identifiers
        // this class writes. Without an explicit schema, the connection's current schema is
        // searched.
        String tableSchema = schema != null ? schema.toLowerCase(Locale.ROOT) : connection.getSchema();
        try (ResultSet rs = connection.getMetaData().getColumns(null, tableSchema,
                tableName.toLowerCase(Locale.ROOT), null)) {
            while (rs.next()) {
                present.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        }
        List<String> missing = new ArrayList<>();
        for (String column : columns) {
            // The comparison ignores case, and each missing column is returned as spelled in the
            // given list.
            if (!present.contains(column.toLowerCase(Locale.ROOT))) {
                missing.add(column);
            }
        }
        return missing;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    /**
     * SQL text with its parameters.
     */
    private static final class Sql {
        /**
         * text, values and types grow together: the i-th '?' in text is bound to values[i] with
         * types[i]. Any code that merges two Sql objects must append both lists in the same order
         * as the texts are joined.
         */
        private final StringBuilder text = new StringBuilder();
        private final List<Object> values = new ArrayList<>();
        private final List<Integer> types = new ArrayList<>();

        Sql append(String s) {
            text.append(s);
            return this;
        }

        Sql param(Object value) {
            text.append('?');
            values.add(value);
            // A null value has no class to inspect, so it gets the generic object type code.
            types.add(value == null ? ConnectionSettings.TYPE_OBJECT : ConnectionSettings.typeCodeOf(value.getClass()));
            return this;
        }

        Sql param(Object value, int type) {
            text.append('?');
            values.add(value);
            types.add(type);
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    // ---------------------------------------------------------------- writing

    @Override
    public <T extends BusinessObject> void insert(T object, String tableName, String[] keyColumns, String[] columns,
                                                  boolean versioning, Connection connection)
            throws ServiceException, SQLException {
        if (versioning) {
            long now = System.currentTimeMillis();
            object.setCreateTime(now);
            object.setUpdateTime(now);
        }
        // The ID counts as generated when the object has a single ID that is unset. The key
        // columns are then left out of the INSERT, and the ID is read back afterwards.
        boolean generatedId = object.isSimpleIdentifiable() && read(object, object.getIdName()) == null;
        List<String> names = new ArrayList<>();
        if (!generatedId) {
            names.addAll(Arrays.asList(keyColumns));
        }
        names.addAll(Arrays.asList(columns));

        Sql sql = new Sql();
        List<String> used = new ArrayList<>();
        // Only non-null attributes are written, so unset columns take their database defaults
        // rather than NULL.
        for (String name : names) {
            if (read(object, name) != null) {
                used.add(name);
            }
        }
        // When nothing is set, the dialect's default-values INSERT is used, because an INSERT with
        // an empty column list is not valid SQL.
        if (used.isEmpty()) {
            sql.append(settings.getDefaultValuesInsertSql(tableName, object.getIdName()));
        } else {
            sql.append("INSERT INTO ").append(table(tableName)).append(" (");
            for (int i = 0; i < used.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(column(used.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < used.size(); i++) {
                sql.append(i > 0 ? ", " : "");
                bindAttribute(sql, object, used.get(i));
            }
            sql.append(")");
        }
        executeUpdate(sql, connection);

        // The generated ID is fetched with the dialect's current-value query for the table's
        // sequence, on the same connection as the INSERT, and written back through the ID setter.
        // Without sequences it stays unset on the object.
        if (generatedId && settings.isUseSequences()) {
            String seq = settings.getSequenceName(tableName).toLowerCase(Locale.ROOT);
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(settings.getCurrvalSql(
                         schema != null ? schema + "." + tableName : tableName, seq))) {
                if (rs.next()) {
                    Method setter = BaseDao.getSetter(object, object.getIdName());
                    settings.invokeSetter(setter, object, new Object[] {rs.getLong(1)}, connection);
                }
            }
        }
    }

    @Override
    public <T extends BusinessObject> int update(T object, String tableName, String[] keyColumns, String[] columns,
                                                 Connection connection) throws ServiceException, SQLException {
        // Every key value must be set. Otherwise appendEquals would write IS NULL, and the update
        // could hit rows with a NULL key instead of failing.
        requireKey(object, keyColumns, "update");
        if (columns.length == 0) {
            // With no value columns to write, this reports 1 or 0 by whether the row exists, so
            // batchSave still inserts a row that is missing.
            return exists(object, keyColumns, tableName, connection) ? 1 : 0;
        }
        Sql sql = new Sql().append("UPDATE ").append(table(tableName)).append(" SET ");
        appendAssignments(sql, object, Arrays.asList(columns));
        sql.append(" WHERE ");
        appendEquals(sql, object, keyColumns);
        return executeUpdate(sql, connection);
    }

    @Override
    public <T extends BusinessObject> int updateWithOld(T object, T previousObject, String table, String[] keyColumns,
                                                        String[] columns, String[] previousKeyColumns,
                                                        String[] previousColumns, Connection connection)
            throws ServiceException, SQLException {
        // Key and value columns are assigned from object and matched against the old values of
        // previousObject, so the key itself can change.
        List<String> assigned = new ArrayList<>(Arrays.asList(keyColumns));
        assigned.addAll(Arrays.asList(columns));
        List<String> matched = new ArrayList<>(Arrays.asList(previousKeyColumns));
        matched.addAll(Arrays.asList(previousColumns));
        // Both lists must be non-empty: an empty SET is invalid, and an empty WHERE would match
        // every row.
        if (assigned.isEmpty() || matched.isEmpty()) {
            throw new ServiceException("Update of " + table + " needs columns to write and to match.");
        }
        Sql sql = new Sql().append("UPDATE ").append(table(table)).append(" SET ");
        appendAssignments(sql, object, assigned);
        sql.append(" WHERE ");
        appendEquals(sql, previousObject, matched.toArray(new String[0]));
        return executeUpdate(sql, connection);
    }

    /**
     * Writes the set attributes of values, and its selected and NULL-marked attributes even when
     * not set, to the rows matching the filter; the number of matching rows, also when there is
     * nothing to write.
     */
    public long updateMatching(BusinessObject values, BusinessObject filter, String tableName, Connection connection)
            throws ServiceException, SQLException {
        // Names from getSelectedAttributes are written even when their value is null.
        List<String> selected = values.getSelectedAttributes() != null
                ? new ArrayList<>(Arrays.asList(values.getSelectedAttributes())) : new ArrayList<>();
        if (values.getAttributes() != null) {
            for (FieldMetadata.Condition c : values.getAttributes().getConditions()) {
                // A condition with operator 1 marks an attribute to be written even when it is
                // unset, so SET col = NULL can be produced.
                if (c.getOperator() == 1) {
                    selected.add(c.getAttribute());
                }
            }
        }
        List<String> assigned = new ArrayList<>();
        for (String name : allColumns(values)) {
            // Selected names match the columns regardless of case.
            if (read(values, name) != null || selected.stream().anyMatch(name::equalsIgnoreCase)) {
                assigned.add(name);
            }
        }
        if (assigned.isEmpty()) {
            // The count is returned, so callers get the matched-row number also when there is
            // nothing to write.
            return count(filter, tableName, connection);
        }
        Sql sql = new Sql().append("UPDATE ").append(table(tableName)).append(" SET ");
        appendAssignments(sql, values, assigned);
        // An empty filter adds no WHERE, so every row of the table is written.
        appendWhere(sql, filter);
        return executeUpdate(sql, connection);
    }

    @Override
    public <T extends BusinessObject> int delete(T object, String tableName, String[] keyColumns, Connection connection)
            throws ServiceException, SQLException {
        // Every key value must be set, as for update; a null key is refused rather than matched
        // with IS NULL.
        requireKey(object, keyColumns, "delete");
        Sql sql = new Sql().append("DELETE FROM ").append(table(tableName)).append(" WHERE ");
        appendEquals(sql, object, keyColumns);
        return executeUpdate(sql, connection);
    }

    /**
     * Deletes the rows matching the filter.
     */
    public long deleteMatching(BusinessObject filter, String tableName, Connection connection) throws SQLException {
        Sql sql = new Sql().append("DELETE FROM ").append(table(tableName));
        // An empty filter adds no WHERE, so every row of the table is deleted.
        appendWhere(sql, filter);
        return executeUpdate(sql, connection);
    }

    @Override
    public int deleteBatch(Iterator<? extends BusinessObject> objects, String tableName, Connection connection,
                           int size) throws ServiceException {
        int deleted = 0;
        try {
            while (objects.hasNext()) {
                BusinessObject bo = objects.next();
                // Key columns are looked up for each object rather than passed in. A SQLException
                // stops the loop after the deletes that already ran and is rethrown as
                // ServiceException.
                deleted += delete(bo, tableName, BaseDao.keyColumnsOf(bo), connection);
            }
        } catch (SQLException e) {
            throw new ServiceException("Delete from " + tableName + " failed: " + e.getMessage(), e);
        }
        return deleted;
    }

    @Override
    public long saveBatch(Iterator<? extends BusinessObject> objects, Iterator<? extends BusinessObject> previousObjects,
                          BaseDao<? extends BusinessObject> dao, String tableName, String[] keyColumns,
                          String[] columns, String[] previousKeyColumns, String[] previousColumns,
                          Connection connection, int batchSize) throws ServiceException, SQLException {
        long written = 0;
        while (objects.hasNext()) {
            BusinessObject bo = objects.next();
            // Objects and previous objects are paired by position. Once previousObjects runs out,
            // or when it is null, the remaining objects go straight to insert.
            BusinessObject previous = previousObjects != null && previousObjects.hasNext() ? previousObjects.next() : null;
            int count = previous == null ? 0 : updateWithOld(bo, previous, tableName, keyColumns, columns,
                    previousKeyColumns, previousColumns, connection);
            // When no old row matched, the object is inserted and counts as one row written.
            // Creation and update times are not set on this path.
            if (count == 0) {
                insert(bo, tableName, keyColumns, columns, false, connection);
                count = 1;
            }
            written += count;
        }
        return written;
    }

    @Override
    public void batchSave(Iterator<? extends BusinessObject> objects, BaseDao<? extends BusinessObject> dao,
                          String tableName, String[] keyColumns, String[] columns, boolean versioning,
                          Connection connection, int batchSize) throws ServiceException, SQLException {
        while (objects.hasNext()) {
            BusinessObject bo = objects.next();
            // An object whose ID will be generated skips the UPDATE and is inserted directly. The
            // others are inserted only when the update matched no row.
            boolean generated = bo.isSimpleIdentifiable() && read(bo, bo.getIdName()) == null;
            if (generated || update(bo, tableName, keyColumns, columns, connection) == 0) {
                insert(bo, tableName, keyColumns, columns, versioning, connection);
            }
        }
    }

    // ---------------------------------------------------------------- reading

    @Override
    public <T extends BusinessObject> List<T> select(T object, String tableName, String[] keyColumns, String[] columns,
                                                     Connection connection) throws SQLException {
        // Key columns come first in the SELECT list, then the value columns; mapResults maps them
        // by label, so the order only affects the SQL text.
        List<String> selected = new ArrayList<>(Arrays.asList(keyColumns));
        selected.addAll(Arrays.asList(columns));
        Sql sql = new Sql().append("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(column(selected.get(i)));
        }
        sql.append(" FROM ").append(table(tableName));
        appendWhere(sql, object);
        // Without explicit sort attributes the rows are ordered by the key columns, so repeated
        // selects return them in the same order.
        appendOrder(sql, object, keyColumns);
        // The row limit is written as literal text from an int, not as a parameter. It is left out
        // when maxRows is 0 or negative.
        if (object.getAttributes() != null && object.getAttributes().getMaxRows() > 0) {
            sql.append(" LIMIT " + object.getAttributes().getMaxRows());
        }
        try (PreparedStatement pstmt = prepare(sql, connection); ResultSet rs = pstmt.executeQuery()) {
            return mapResults(object, rs);
        } catch (ServiceException e) {
            // mapResults reports failures as ServiceException; select rethrows them as
            // SQLException to keep its signature.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public <T extends BusinessObject> void selectEach(T object, Consumer<T> consumer, Connection connection)
            throws SQLException {
        // Reads every matching row, with all key and value columns, into a list first, then passes
        // the rows to the consumer one by one.
        select(object, tableOf(object), BaseDao.keyColumnsOf(object), BaseDao.columnsOf(object),
                connection).forEach(consumer);
    }

    /**
     * Counts the rows matching the filter.
     */
    public long count(BusinessObject filter, String tableName, Connection connection) throws SQLException {
        Sql sql = new Sql().append("SELECT COUNT(*) FROM ").append(table(tableName));
        appendWhere(sql, filter);
        try (PreparedStatement pstmt = prepare(sql, connection); ResultSet rs = pstmt.executeQuery()) {
            // COUNT(*) always returns exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Returns the highest value of a numeric column among the rows matching the filter, or null.
     */
    public Long max(BusinessObject filter, String tableName, String column, Connection connection)
            throws SQLException {
        Sql sql = new Sql().append("SELECT MAX(").append(column(column)).append(") FROM ").append(table(tableName));
        appendWhere(sql, filter);
        try (PreparedStatement pstmt = prepare(sql, connection); ResultSet rs = pstmt.executeQuery()) {
            rs.next();
            // MAX over no rows gives SQL NULL. getLong then returns 0, and wasNull tells that case
            // apart from a real maximum of 0.
            long max = rs.getLong(1);
            return rs.wasNull() ? null : max;
        }
    }

    @Override
    public boolean exists(BusinessObject object, String tableNameToCheck, Connection connection) throws SQLException {
        Sql sql = new Sql().append("SELECT 1 FROM ").append(table(tableNameToCheck));
        appendWhere(sql, object);
        // One row is enough to answer, so the database may stop at the first match.
        sql.append(" LIMIT 1");
        try (PreparedStatement pstmt = prepare(sql, connection); ResultSet rs = pstmt.executeQuery()) {
            return rs.next();
        }
    }

    private boolean exists(BusinessObject object, String[] keyColumns, String tableName, Connection connection)
            throws SQLException {
        // Matches by the key columns only, with IS NULL for unset keys, unlike the public exists,
        // which uses the full filter.
        Sql sql = new Sql().append("SELECT 1 FROM ").append(table(tableName)).append(" WHERE ");
        appendEquals(sql, object, keyColumns);
        try (PreparedStatement pstmt = prepare(sql, connection); ResultSet rs = pstmt.executeQuery()) {
            return rs.next();
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <T extends BusinessObject> List<T> mapResults(T object, ResultSet resultSet) throws ServiceException {
        List<T> result = new ArrayList<>();
        try {
            ResultSetMetaData md = resultSet.getMetaData();
            // The statement's connection is passed to invokeSetter; it is null when the result set
            // has no statement.
            Connection conn = resultSet.getStatement() != null ? resultSet.getStatement().getConnection() : null;
            while (resultSet.next()) {
                // Each row becomes a new object of the filter's runtime class, made with its
                // no-argument constructor. A class without one fails as ServiceException.
                T bo = (T) object.getClass().getDeclaredConstructor().newInstance();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = resultSet.getObject(i);
                    // Columns are matched to setters by label. Columns without a setter, and NULL
                    // values, are skipped, so those fields keep their defaults.
                    Method setter = BaseDao.getSetter(bo, md.getColumnLabel(i));
                    if (value != null && setter != null) {
                        settings.invokeSetter(setter, bo, new Object[] {toSetterType(value, setter)}, conn);
                    }
                }
                result.add(bo);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new ServiceException("Cannot read " + object.getClass().getSimpleName() + " rows: " + e.getMessage(), e);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toSetterType(Object value, Method setter) {
        Class<?> type = setter.getParameterTypes()[0];
        // Base64 text becomes a CertFingerprint, and text becomes an enum constant by exact name,
        // where valueOf throws on an unknown name. A non-text value for a String setter becomes
        // its toString; anything else passes through unchanged.
        if (type == CertFingerprint.class && value instanceof String) {
            return new CertFingerprint(java.util.Base64.getDecoder().decode((String) value));
        }
        if (type.isEnum() && value instanceof String) {
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        if (type == String.class && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    // ---------------------------------------------------------------- connections

    @Override
    public Connection openConnection() throws SQLException {
        return settings.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) {
        settings.releaseConnection(connection);
    }

    @Override
    public void rollback(Connection connection, Throwable error) throws SQLException {
        // A Throwable that is not an Exception, such as an Error, is wrapped, so the settings'
        // rollback always receives an Exception.
        settings.rollbackConnection(connection, error instanceof Exception ? (Exception) error : new Exception(error));
    }

    @Override
    public boolean isRetryable(Exception exception) {
        // Connection errors recognised by the dialect settings count as retryable before the SQL
        // state is checked.
        if (settings.isConnectionError(exception)) {
            return true;
        }
        String state = exception instanceof SQLException ? ((SQLException) exception).getSQLState() : null;
        // serialization failure, deadlock, connection failure
        return state != null && (state.equals("40001") || state.equals("40P01") || state.startsWith("08"));
    }

    @Override
    public int getBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // Doubling embedded quotes keeps the identifier one token: ab becomes "ab", and a"b
        // becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void executeStatement(String statement, String context, Connection connection) throws SQLException {
        // The statement text is run as given, with no parameters bound.
        settings.log("JDBC " + context + ": " + statement, 1);
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(statement);
        }
    }

    @Override
    public void executeScript(String script, Connection connection) throws SQLException {
        settings.executeScript(script, true, connection);
    }

    // ---------------------------------------------------------------- SQL pieces

    private String table(String tableName) {
        // A name that already holds a dot is taken as schema-qualified and gets no schema prefix.
        // Each part is trimmed, lowercased and quoted: schema audit and table IpBlockLog give
        // "audit"."ipblocklog".
        if (schema != null && tableName.indexOf('.') < 0) {
            tableName = schema + "." + tableName;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : tableName.split("\\.")) {
            sb.append(sb.length() > 0 ? "." : "").append(quoteIdentifier(part.trim().toLowerCase(Locale.ROOT)));
        }
        return sb.toString();
    }

    private String column(String attribute) {
        // Lowercased, so attribute names in any case reach the same quoted column.
        return quoteIdentifier(attribute.trim().toLowerCase(Locale.ROOT));
    }

    private static List<String> allColumns(BusinessObject bo) {
        List<String> names = new ArrayList<>(Arrays.asList(BaseDao.keyColumnsOf(bo)));
        names.addAll(Arrays.asList(BaseDao.columnsOf(bo)));
        return names;
    }

    /**
     * Reads an attribute; a single ID attribute with a getter of its own that is not set falls back
     * to the ID set through setId().
     */
    private static Object read(BusinessObject bo, String attribute) throws SQLException {
        try {
            Object value = BaseDao.getAttribute(bo, attribute);
            // The fallback applies only to the single ID attribute, compared ignoring case, so
            // other unset attributes stay null.
            if (value == null && bo.isSimpleIdentifiable() && attribute.equalsIgnoreCase(bo.getIdName())) {
                value = bo.getId();
            }
            return value;
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new SQLException("Cannot read " + bo.getClass().getSimpleName() + "." + attribute, e);
        }
    }

    /**
     * The type code comes from the getter's return type, else from the field's type, else it is
     * the generic object code. It is recorded even for null values, so bind can set a typed NULL.
     */
    private static int typeOf(BusinessObject bo, String attribute) {
        Method getter = BaseDao.getGetter(bo, attribute);
        if (getter == null) {
            Field field = BaseDao.getField(bo, attribute);
            return field == null ? ConnectionSettings.TYPE_OBJECT : ConnectionSettings.typeCodeOf(field.getType());
        }
        return ConnectionSettings.typeCodeOf(getter.getReturnType());
    }

    private void bindAttribute(Sql sql, BusinessObject bo, String attribute) throws SQLException {
        sql.param(read(bo, attribute), typeOf(bo, attribute));
    }

    private void appendAssignments(Sql sql, BusinessObject bo, List<String> attributes) throws SQLException {
        for (int i = 0; i < attributes.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(column(attributes.get(i))).append(" = ");
            bindAttribute(sql, bo, attributes.get(i));
        }
    }

    /** Appends "a = ? AND b = ?" for the attributes; null values match NULL. */
    private void appendEquals(Sql sql, BusinessObject bo, String[] attributes) throws SQLException {
        for (int i = 0; i < attributes.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(column(attributes[i]));
            Object value = read(bo, attributes[i]);
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ");
                sql.param(value, typeOf(bo, attributes[i]));
            }
        }
    }

    private static <T extends BusinessObject> void requireKey(T object, String[] keyColumns, String action)
            throws ServiceException, SQLException {
        if (keyColumns.length == 0) {
            throw new ServiceException("Cannot " + action + " " + object.getClass().getSimpleName()
                    + ": it has no key.");
        }
        for (String key : keyColumns) {
            if (read(object, key) == null) {
                throw new ServiceException("Cannot " + action + " " + object.getClass().getSimpleName()
                        + " without a value of its key " + key + ".");
            }
        }
    }

    private void appendWhere(Sql sql, BusinessObject filter) throws SQLException {
        Sql conditions = new Sql();
        appendConditions(conditions, filter);
        // An empty filter adds no WHERE at all, rather than an empty one.
        if (conditions.text.length() > 0) {
            sql.append(" WHERE ").append(conditions.toString());
            // Values are added after those already in sql, in the order the text was appended, so
            // the placeholders stay aligned.
            sql.values.addAll(conditions.values);
            sql.types.addAll(conditions.types);
        }
    }

    /**
     * Appends the conditions of a filter joined by AND: its set attributes, its added conditions,
     * its custom WHERE clause and its AND and NOT patterns; its OR patterns are alternatives to
     * all of these (or, when there are none of these, their union). Appends nothing if the filter
     * matches every row.
     */
    private void appendConditions(Sql sql, BusinessObject filter) throws SQLException {
        FieldMetadata md = filter.getAttributes();
        List<String> parts = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (String attr : allColumns(filter)) {
            Object value = read(filter, attr);
            // Each set attribute becomes an equality test, with LOWER on both sides where the
            // metadata asks for it. Values that are business objects are skipped here.
            if (value != null && !(value instanceof BusinessObject)) {
                parts.add(md != null && md.isLowerCompared(attr) ? "LOWER(" + column(attr) + ") = LOWER(?)" : column(attr) + " = ?");
                values.add(value);
                types.add(typeOf(filter, attr));
            }
        }
        if (md != null) {
            // Sub-query patterns restrict no rows: their set attributes only name the selected
            // column (see selectedColumn).
            if (md.getExistsPatterns() != null || md.getFromClause() != null || md.getHavingClause() != null) {
                // Refused rather than left out, so that no query matches (or deletes) more rows
                // than the pattern means.
                throw new SQLException("EXISTS patterns and extra FROM or HAVING clauses of "
                        + filter.getClass().getSimpleName() + " patterns are not supported.");
            }
            // A joined pattern keeps the rows that have a matching row of it: each row once.
            List<BusinessObject> joins = nonNull(md.getJoins());
            for (int i = 0; i < joins.size(); i++) {
                BusinessObject join = joins.get(i);
                // Each join at this level gets the alias j plus its index. Its column pairs
                // correlate that alias with the outer table by equality and bind no values.
                Sql one = new Sql().append("EXISTS (SELECT 1 FROM ").append(table(tableOf(join))).append(" j" + i + " WHERE ");
                for (int k = 0; k < md.getJoinColumns().get(i).length; k++) {
                    one.append(k > 0 ? " AND " : "").append("j" + i + "." + column(md.getJoinOtherColumns().get(i)[k]))
                            .append(" = ").append(table(tableOf(filter)) + "." + column(md.getJoinColumns().get(i)[k]));
                }
                Sql inner = new Sql();
                appendConditions(inner, join);
                // The join's own filter goes inside the same EXISTS, and its values follow in that
                // order.
                parts.add(one + (inner.text.length() > 0 ? " AND " + inner : "") + ")");
                values.addAll(inner.values);
                types.addAll(inner.types);
            }
            for (FieldMetadata.Condition c : md.getConditions()) {
                // Each added condition is built in its own buffer, so its text and values join
                // parts, values and types together.
                Sql one = new Sql();
                appendCondition(one, filter, c);
                parts.add(one.toString());
                values.addAll(one.values);
                types.addAll(one.types);
            }
            if (md.getWhereClause() != null) {
                // The custom clause is inserted as text with no parameters, so it adds nothing to
                // values.
                parts.add(md.getWhereClause());
            }
            for (BusinessObject and : nonNull(md.getAndPatterns())) {
                // An AND or NOT pattern that yields no conditions is dropped by addPattern, rather
                // than being written as empty parentheses.
                addPattern(parts, values, types, and, "");
            }
            for (BusinessObject not : nonNull(md.getNotPatterns())) {
                addPattern(parts, values, types, not, "NOT ");
            }
        }
        String text = String.join(" AND ", parts);
        if (md != null && md.getOrPatterns() != null) {
            List<String> any = new ArrayList<>();
            // A base without conditions adds no alternative: a pattern holding only OR patterns
            // matches their union.
            if (!text.isEmpty()) {
                any.add("(" + text + ")");
            }
            for (BusinessObject alt : md.getOrPatterns()) {
                Sql one = new Sql();
                appendConditions(one, alt);
                // An alternative with no conditions matches every row and is written as TRUE.
                // Example: base a = ? with alternatives b = ? and an empty one gives ((a = ?) OR
                // (b = ?) OR TRUE).
                any.add(one.text.length() > 0 ? "(" + one + ")" : "TRUE");
                values.addAll(one.values);
                types.addAll(one.types);
            }
            // The outer parentheses keep the OR group whole when a caller joins it with AND.
            text = "(" + String.join(" OR ", any) + ")";
        }
        // Text and values are added to sql in one step, so the caller's placeholders keep their
        // order.
        sql.append(text);
        sql.values.addAll(values);
        sql.types.addAll(types);
    }

    private void addPattern(List<String> parts, List<Object> values, List<Integer> types, BusinessObject pattern,
                            String prefix) throws SQLException {
        Sql one = new Sql();
        appendConditions(one, pattern);
        if (one.text.length() > 0) {
            parts.add(prefix + "(" + one + ")");
            values.addAll(one.values);
            types.addAll(one.types);
        }
    }

    /**
     * Appends one added condition; the operator's SQL comes from {@link FieldMetadata#sqlOperator(int)}.
     */
    private void appendCondition(Sql sql, BusinessObject filter, FieldMetadata.Condition c) throws SQLException {
        String attr = c.getAttribute();
        int op = c.getOperator();
        String symbol = FieldMetadata.sqlOperator(op);
        // sqlOperator returns null for an operator it does not know, and that operator is refused
        // here.
        if (symbol == null) {
            throw new SQLException("Unknown condition operator " + op + " on " + attr + ".");
        }
        String col = column(attr);
        int type = typeOf(filter, attr);
        Object value = c.getValue();
        // Operators 1 and 2 take no value: only the column and the operator symbol are written.
        if (op == 1 || op == 2) {
            sql.append(col).append(" ").append(symbol);
        } else if (op == FieldMetadata.LIKE || op == FieldMetadata.NOT_LIKE) {
            // Both the column and the pattern are lowercased, so matching ignores case. The value
            // is bound as its String.valueOf text.
            sql.append("LOWER(").append(col).append(") ").append(symbol).append(" LOWER(").param(String.valueOf(value)).append(")");
        } else if (op == FieldMetadata.LOWER_EQUAL) {
            sql.append("LOWER(").append(col).append(") = LOWER(").param(String.valueOf(value)).append(")");
        } else if (op == 10) {
            // Operator 10 binds two values joined by AND, getValue and then getValue2. Each
            // value's type comes from its own class.
            sql.append(col).append(" ").append(symbol).append(" ").param(value).append(" AND ").param(c.getValue2());
        } else if (op == 12 || op == 13) {
            // A business object value becomes a sub-select of one column from its table, filtered
            // by its own conditions.
            if (value instanceof BusinessObject) {
                BusinessObject sub = (BusinessObject) value;
                sql.append(col).append(" ").append(symbol).append(" (SELECT ").append(column(selectedColumn(sub, attr)))
                        .append(" FROM ").append(table(sub.getAttributes() != null && sub.getAttributes().getTableName() != null
                                ? sub.getAttributes().getTableName() : sub.getClass().getSimpleName()));
                Sql where = new Sql();
                appendWhere(where, sub);
                // The sub-select's values are added right after its text, keeping the placeholder
                // order.
                sql.append(where.toString()).append(")");
                sql.values.addAll(where.values);
                sql.types.addAll(where.types);
            } else {
                Object[] items = toArray(value);
                // An empty list is written as a constant: operator 12 matches no row and operator
                // 13 matches every row. An empty IN () list is not valid SQL.
                if (items.length == 0) {
                    sql.append(op == 12 ? "FALSE" : "TRUE");
                    return;
                }
                sql.append(col).append(" ").append(symbol).append(" (");
                for (int i = 0; i < items.length; i++) {
                    // Each item is bound with the column's type code, not with a code from the
                    // item's class.
                    sql.append(i > 0 ? ", " : "").param(items[i], type);
                }
                sql.append(")");
            }
        } else {
            // Any other operator needs a value. A null value is refused, because comparing with
            // NULL in SQL matches no row.
            if (value == null) {
                throw new SQLException("Condition " + symbol + " on " + attr + " has no value.");
            }
            sql.append(col).append(" ").append(symbol).append(" ").param(value, type);
        }
    }

    private static String tableOf(BusinessObject bo) {
        return bo.getAttributes() != null && bo.getAttributes().getTableName() != null
                ? bo.getAttributes().getTableName() : bo.getClass().getSimpleName();
    }

    /**
     * The column a pattern used as IN sub-select returns: the attribute its sub-query pattern sets
     * (to a placeholder value), else its one selected attribute (setSelectPattern), else the
     * compared attribute.
     */
    private static String selectedColumn(BusinessObject sub, String attr) throws SQLException {
        // The first set attribute of the first sub-query marker that has one decides the column;
        // markers are read in list order.
        for (BusinessObject marker : nonNull(sub.getAttributes() != null ? sub.getAttributes().getSubqueries() : null)) {
            for (String a : allColumns(marker)) {
                if (read(marker, a) != null) {
                    return a;
                }
            }
        }
        String[] selected = sub.getAttributes() != null ? sub.getSelectAttributes() : null;
        // The selected attribute is used only when it is a plain identifier, so no free text
        // reaches the column list.
        return selected != null && selected.length == 1 && isIdentifier(selected[0]) ? selected[0] : attr;
    }

    private static List<BusinessObject> nonNull(List<BusinessObject> list) {
        return list != null ? list : new ArrayList<>();
    }

    private static boolean isIdentifier(String s) {
        return s.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    private static Object[] toArray(Object collection) {
        if (collection instanceof Collection) {
            return ((Collection<?>) collection).toArray();
        }
        if (collection instanceof Object[]) {
            return (Object[]) collection;
        }
        // A single value is treated as a one-item list and null as an empty one. A primitive array
        // is not an Object[] and so becomes one item.
        return collection == null ? new Object[0] : new Object[] {collection};
    }

    /**
     * Appends the ORDER BY of the filter's sort attributes or order-by list; else orders by the
     * key columns. Only attribute names, optionally in LOWER() and with ASC or DESC, are taken.
     */
    private void appendOrder(Sql sql, BusinessObject filter, String[] keyColumns) throws SQLException {
        List<String> items = new ArrayList<>();
        FieldMetadata md = filter.getAttributes();
        // Sort attributes take priority over the order-by text, which in turn takes priority over
        // the key columns.
        if (md != null && md.getSortAttributes() != null) {
            items.addAll(Arrays.asList(md.getSortAttributes()));
        } else if (md != null && md.getOrderBy() != null) {
            // The order-by text is split at commas, and each piece is checked on its own.
            items.addAll(Arrays.asList(md.getOrderBy().split(",")));
        } else {
            items.addAll(Arrays.asList(keyColumns));
        }
        List<String> order = new ArrayList<>();
        for (String item : items) {
            java.util.regex.Matcher m = ORDER_ITEM.matcher(item.trim());
            // Every item must match ORDER_ITEM completely: "lower(name) desc" becomes
            // LOWER("name") DESC. Any other form, such as an expression, is refused, so no free
            // text reaches the SQL.
            if (!m.matches()) {
                throw new SQLException("Invalid sort attribute \"" + item + "\".");
            }
            // Group 2 is the name inside lower(), group 3 a plain name; exactly one of them is
            // set.
            String col = column(m.group(2) != null ? m.group(2) : m.group(3));
            order.add((m.group(1) != null ? "LOWER(" + col + ")" : col)
                    + (m.group(4) != null ? " " + m.group(4).toUpperCase(Locale.ROOT) : ""));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
    }

    private PreparedStatement prepare(Sql sql, Connection connection) throws SQLException {
        // The SQL text is logged before it is prepared; the bound values are not part of that
        // text.
        settings.log("JDBC: " + sql, 1, 20);
        PreparedStatement pstmt = connection.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < sql.values.size(); i++) {
                settings.bind(pstmt, i + 1, sql.values.get(i), sql.types.get(i));
            }
        } catch (SQLException e) {
            // The statement is closed here when binding fails, because it never reaches the
            // caller's try-with-resources.
            pstmt.close();
            throw e;
        }
        return pstmt;
    }

    private int executeUpdate(Sql sql, Connection connection) throws SQLException {
        try (PreparedStatement pstmt = prepare(sql, connection)) {
            // Returns the number of rows the statement changed, as reported by the driver.
            return pstmt.executeUpdate();
        }
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Handles all database persistence for BaseDao.
 */
public interface DatabaseOperations {

    /**
     * Inserts an object into the database.
     */
    <T extends BusinessObject> void insert(T object, String tableName, String[] keyColumns,
                                           String[] columns, boolean versioning,
                                           Connection connection) throws ServiceException, SQLException;

    /**
     * Updates an object in the database.
     */
    <T extends BusinessObject> int update(T object, String tableName, String[] keyColumns, String[] columns,
                                          Connection connection)
            throws ServiceException, SQLException;

    /**
     * Updates an object in the database.
     *
     * @param object current object
     * @param previousObject previous version of object
     * @param table table name
     * @param keyColumns key columns
     * @param columns columns to write
     * @param previousKeyColumns previous version key columns
     * @param previousColumns previous version field columns
     * @param connection connection to write in
     * @param <T> type of object
     * @return number of updated rows
     * @throws ServiceException if any error occurs
     * @throws SQLException if any error occurs
     */
    <T extends BusinessObject> int updateWithOld(T object, T previousObject,
                                                 String table, String[] keyColumns, String[] columns,
                                                 String[] previousKeyColumns, String[] previousColumns,
                                                 Connection connection)
            throws ServiceException, SQLException;

    /**
     * Saves multiple objects in one step.
     */
    long saveBatch(Iterator<? extends BusinessObject> objects,
                   Iterator<? extends BusinessObject> previousObjects, BaseDao<? extends BusinessObject> dao, String tableName,
                   String[] keyColumns,
                   String[] columns,
                   String[] previousKeyColumns, String[] previousColumns, Connection connection, int batchSize)
            throws ServiceException, SQLException, MaxLengthException;

    /**
     * Deletes an object from the database.
     */
    <T extends BusinessObject> int delete(T object, String tableName, String[] keyColumns, Connection connection)
            throws ServiceException, SQLException;

    /**
     * Deletes multiple objects from the database.
     */
    int deleteBatch(Iterator<? extends BusinessObject> objects, String tableName,
                    Connection connection, int size) throws ServiceException;

    /**
     * Opens a transactional connection.
     */
    Connection openConnection() throws SQLException;

    /**
     * Releases a connection back to the pool.
     */
    void releaseConnection(Connection connection);

    /**
     * Maps database results to business objects.
     */
    @NotNull <T extends BusinessObject> List<T> mapResults(T object, ResultSet resultSet) throws ServiceException;

    /**
     * Selects multiple objects from the database.
     */
    <T extends BusinessObject> List<T> select(T object, String tableName, String[] keyColumns, String[] columns,
                                              Connection connection)
            throws SQLException;

    /**
     * Selects multiple objects from the database.
     */
    <T extends BusinessObject> void selectEach(T object, Consumer<T> consumer, Connection connection)
            throws SQLException;

    /**
     * Saves multiple objects in a batch.
     */
    void batchSave(Iterator<? extends BusinessObject> objects,
                   BaseDao<? extends BusinessObject> dao,
                   String tableName, String[] keyColumns, String[] columns,
                   boolean versioning, Connection connection,
                   int batchSize) throws ServiceException, SQLException, MaxLengthException;

    /**
     * Rolls back the current transaction.
     */
    void rollback(Connection connection, Throwable error) throws SQLException;

    /**
     * Indicates if an exception is retryable.
     */
    boolean isRetryable(Exception exception);

    /**
     * Returns the configured batch size.
     */
    int getBatchSize();

    /**
     * Quotes an identifier for this database.
     */
    String quoteIdentifier(String identifier);

    /**
     * Checks whether data exists for the given object.
     */
    boolean exists(BusinessObject object, String tableNameToCheck, Connection connection) throws SQLException;

    /**
     * Executes a SQL statement.
     */
    void executeStatement(String statement, String context, Connection connection)
            throws SQLException;

    /**
     * Executes a SQL script.
     */
    void executeScript(String script, Connection connection) throws SQLException;
}

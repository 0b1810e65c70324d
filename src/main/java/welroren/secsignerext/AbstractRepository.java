/*
 * Implements the generic repository operations by forwarding each one to the DAO from getDao,
 * always passing the connection from getConnection. Subclasses supply the DAO, the connection and
 * newEntity; nothing else is overridden. Checked SQL, service and database exceptions from the DAO
 * are wrapped in a DaoException whose message holds the argument and the cause's message.
 * findByIds builds a blank entity with an id condition and reuses the DAO's findMatching, and
 * refresh flushes a TransactionConnection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@Unresolvable
public abstract class AbstractRepository<T extends BusinessObject> extends BaseRepository<T> {

    /**
     * Fetched anew at the start of every operation; this class never stores the result.
     */
    protected abstract BaseDao<T> getDao();

    /**
     * Every DAO call and refresh use the value returned here; this class never opens or closes it.
     */
    protected abstract Connection getConnection();

    /**
     * Each call creates a throwaway entity through newEntity just to read its id column name.
     */
    protected String getIdFieldName() {
        return newEntity().getIdName();
    }

    @Override
    public void save(T object) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            executor.save(object, getConnection());
        } catch (SQLException | ServiceException | DatabaseException e) {
            throw new DaoException("Error while creating single object " + object + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void saveAll(List<T> entityList) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            executor.saveAll(entityList, getConnection());
        } catch (SQLException | ServiceException | DatabaseException e) {
            throw new DaoException("Error while creating multiple objects " + entityList + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @NotNull
    @Override
    public List<T> findMatching(T identifier) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            // Only SQLException is wrapped here; other unchecked failures from the DAO pass
            // through unchanged.
            return executor.findMatching(identifier, getConnection());
        } catch (SQLException e) {
            throw new DaoException("Error while reading object for criteria " + identifier + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<T> findByIds(Set<Long> ids) throws DaoException {
        // A null or empty set fails at once with DaoException, before the DAO or the connection is
        // touched.
        if (CollectionUtils.isEmpty(ids)) {
            throw new DaoException("Error while reading object for id list " + ids + " Reason: The provided set of IDs is null or empty");
        }
        BaseDao<T> executor = getDao();
        try {
            // The blank entity acts as a query template, so the id condition added next is its
            // only criterion; code 12 is the same condition code deleteByIds uses for its id
            // collection.
            T identifier = newEntity();
            identifier.addCondition(getIdFieldName(), 12, ids);
            return executor.findMatching(identifier, getConnection());
        } catch (SQLException | DatabaseException e) {
            throw new DaoException("Error while reading object for id list " + ids + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long updateMatching(T identifier, T objectToSave) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            // The DAO takes the values to set first and the criteria second, the reverse of this
            // method's parameters; keep that order when changing either signature.
            return executor.updateMatching(objectToSave, identifier, getConnection());
        } catch (SQLException | DatabaseException | ServiceException e) {
            throw new DaoException("Error while updating object for where " + identifier + " and set " + objectToSave + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void syncAll(List<T> updates, List<T> upsertFilter) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            // Both lists are turned into iterators before the try, so a null list throws
            // NullPointerException rather than DaoException.
            executor.syncAll(updates.iterator(), upsertFilter.iterator(), getConnection());
        } catch (SQLException | DatabaseException | ServiceException e) {
            throw new DaoException("Error while updating object for where " + upsertFilter + " and set " + updates + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void remove(T entity) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            executor.remove(entity, getConnection());
        } catch (SQLException | ServiceException e) {
            throw new DaoException("Error while deleting object " + entity + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long deleteMatching(T identifier) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            return executor.deleteMatching(identifier, getConnection());
        } catch (SQLException | ServiceException e) {
            throw new DaoException("Error while deleting objects " + identifier + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long countMatching(T identifier) throws DaoException {
        BaseDao<T> executor = getDao();
        try {
            return executor.countMatching(identifier, getConnection());
        } catch (SQLException e) {
            throw new DaoException("Error while deleting object " + identifier + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Flushes the connection if it is a {@link TransactionConnection}.
     */
    public void refresh() {
        // instanceof is false for null, so a null connection is skipped without error.
        if (getConnection() instanceof TransactionConnection) {
            ((TransactionConnection) getConnection()).flush();
        }
    }

}

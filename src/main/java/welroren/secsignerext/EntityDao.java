/*
 * Generic persistence contract for business objects: save, look up, update, sync, remove, delete
 * and count. In updateMatching, deleteMatching and countMatching an entity serves as a match
 * filter, as the implementations below use them.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@Unresolvable
public interface EntityDao<T extends BusinessObject> {
    void save(T entity) throws DaoException;

    void saveAll(List<T> entities) throws DaoException;

    List<T> findAll() throws DaoException;

    @NotNull List<T> findMatching(T entity) throws DaoException;

    List<T> findByIds(Set<Long> Ids) throws DaoException;

    T findFirstMatching(T entity) throws DaoException;

    T findById(Long id) throws DaoException;

    T findUnique(T entity) throws DaoException;

    T findByKey(Long key) throws DaoException;

    /**
     * Takes the filter entity first and a second entity carrying the new values.
     */
    long updateMatching(T entity, T values) throws DaoException;

    void syncAll(List<T> entities, List<T> targetEntities) throws DaoException;

    void remove(T entity) throws DaoException;

    long deleteMatching(T entity) throws DaoException;

    long countMatching(T entity) throws DaoException;

}

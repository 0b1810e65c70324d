/*
 * Builds the single-entity and find-all lookups of EntityDao from the subclass's findMatching.
 * Each lookup uses a fresh entity from newEntity as its filter.
 */
package welroren.secsignerext;

import java.util.List;

@Unresolvable
public abstract class BaseRepository<T extends BusinessObject> implements EntityDao<T> {
    public BaseRepository() {
    }

    protected abstract T newEntity();

    @Override
    public T findFirstMatching(T filter) throws DaoException {
        List<T> entities = this.findMatching(filter);
        // An empty result gives null, and with several matches the first one in findMatching's
        // order wins.
        return entities.isEmpty() ? null : entities.get(0);
    }

    @Override
    public T findById(Long id) throws DaoException {
        T entity = this.newEntity();
        entity.setId(id);
        return this.findFirstMatching(entity);
    }

    @Override
    public T findUnique(T filter) throws DaoException {
        List<T> entities = this.findMatching(filter);
        if (entities.isEmpty()) {
            // Error codes 2 and 115 tell an empty result apart from an ambiguous one.
            throw new DaoException("Error while reading single object from repository: no results found for " + filter, 2);
        } else if (entities.size() > 1) {
            throw new DaoException("Error while reading single object from repository: more than one result found for " + filter, 115);
        } else {
            return entities.get(0);
        }
    }

    @Override
    public T findByKey(Long id) throws DaoException {
        T entity = this.newEntity();
        entity.setId(id);
        // Unlike findById, which returns null or the first match, this throws when the id matches
        // no entity or matches several.
        return this.findUnique(entity);
    }

    @Override
    public List<T> findAll() throws DaoException {
        // A fresh entity with nothing set is passed as the filter, so how broadly it matches is up
        // to findMatching.
        return this.findMatching(this.newEntity());
    }
}

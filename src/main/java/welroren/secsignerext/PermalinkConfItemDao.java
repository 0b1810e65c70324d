package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.PermalinkConfItem;

/**
 * Data access for the column entries of permalink configurations (PermalinkConfItem rows).
 */
public class PermalinkConfItemDao extends BaseDao<PermalinkConfItem> {

    public PermalinkConfItemDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PermalinkConfItem newEntity() {
        return new PermalinkConfItem();
    }

    /**
     * The entries of the permalink configuration.
     *
     * @throws ServiceException for a null id
     */
    public List<PermalinkConfItem> findItems(Long permalinkConfId, Connection connection) throws ServiceException, SQLException {
        if (permalinkConfId == null) {
            throw new ServiceException("Cannot read permalink config items. Permalink config ID is null.");
        }
        final PermalinkConfItem filter = new PermalinkConfItem();
        filter.setPermalinkConfId(permalinkConfId);
        return findMatching(filter, connection);
    }

    /**
     * Deletes the entries of the permalink configuration; nothing when the id is null.
     *
     * @return the number of rows deleted
     */
    public long deleteByPermalinkConfId(Long permalinkConfId, Connection connection) throws ServiceException, SQLException {
        if (permalinkConfId == null) {
            return 0;
        }
        final PermalinkConfItem filter = new PermalinkConfItem();
        filter.setPermalinkConfId(permalinkConfId);
        return deleteMatching(filter, connection);
    }

    /**
     * Inserts the entries, in list order.
     */
    public void insertAll(List<PermalinkConfItem> items, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        for (PermalinkConfItem item : items) {
            insert(item, connection);
        }
    }
}

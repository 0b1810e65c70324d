/*
 * Connects AbstractRepository to DataItemDao, supplies blank DataItem entities and the injected
 * connection, so every inherited DataItemRepository operation works on data items.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.DataItem;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class DataItemRepositoryImpl extends AbstractRepository<DataItem> implements DataItemRepository
{
    /**
     * Injected per request and returned unchanged by getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<DataItem> getDao()
    {
        return DaoFactory.getDao(DataItemDao.class);
    }

    @Override
    protected DataItem newEntity()
    {
        return new DataItem();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

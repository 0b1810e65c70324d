/*
 * Connects AbstractRepository to GenericUserGroupDao, creates empty GenericUserGroup entities and
 * supplies the injected connection. These hooks are all the inherited GenericUserGroupRepository
 * operations need.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.GenericUserGroup;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class GenericUserGroupRepositoryImpl extends AbstractRepository<GenericUserGroup> implements GenericUserGroupRepository
{
    /**
     * Injected per request and passed on as is by getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<GenericUserGroup> getDao()
    {
        return DaoFactory.getDao(GenericUserGroupDao.class);
    }

    @Override
    protected GenericUserGroup newEntity()
    {
        return new GenericUserGroup();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

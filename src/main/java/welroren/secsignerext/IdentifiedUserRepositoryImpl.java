/*
 * Gives AbstractRepository the IdentifiedUser DAO, fresh IdentifiedUser entities and the injected
 * connection. The inherited IdentifiedUserRepository operations rely on these three hooks.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.IdentifiedUser;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class IdentifiedUserRepositoryImpl extends AbstractRepository<IdentifiedUser> implements IdentifiedUserRepository
{
    /**
     * Injected per request; getConnection hands it to the base class unchanged.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<IdentifiedUser> getDao()
    {
        return DaoFactory.getDao(IdentifiedUserDao.class);
    }

    @Override
    protected IdentifiedUser newEntity()
    {
        return new IdentifiedUser();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

/*
 * Supplies AbstractRepository with IdProfileDao, blank IdProfile entities and the injected
 * connection, so the inherited IdProfileRepository operations run for these profiles.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class IdProfileRepositoryImpl extends AbstractRepository<IdProfile> implements IdProfileRepository
{
    /**
     * Injected; returned unchanged by getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<IdProfile> getDao()
    {
        return DaoFactory.getDao(IdProfileDao.class);
    }

    @Override
    protected IdProfile newEntity()
    {
        return new IdProfile();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

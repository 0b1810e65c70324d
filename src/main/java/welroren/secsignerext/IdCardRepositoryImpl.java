/*
 * Supplies AbstractRepository with IdCardDao, blank IdCard entities and the injected connection,
 * so the inherited IdCardRepository operations run for ID cards.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.IdCard;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class IdCardRepositoryImpl extends AbstractRepository<IdCard> implements IdCardRepository
{
    /**
     * Injected; returned unchanged by getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<IdCard> getDao()
    {
        return DaoFactory.getDao(IdCardDao.class);
    }

    @Override
    protected IdCard newEntity()
    {
        return new IdCard();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }

}

/*
 * Gives AbstractRepository the EmailEncrCon DAO, fresh EmailEncrCon entities and the injected
 * connection. The inherited operations of EmailEncrConRepository rely on these three hooks.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrCon;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class EmailEncrConRepositoryImpl extends AbstractRepository<EmailEncrCon> implements EmailEncrConRepository
{
    /**
     * Injected; getConnection hands it to the base class unchanged.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<EmailEncrCon> getDao()
    {
        return DaoFactory.getDao(EmailEncrConDao.class);
    }

    @Override
    protected EmailEncrCon newEntity()
    {
        return new EmailEncrCon();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

/*
 * Gives AbstractRepository the EmailEncrConHist DAO, fresh EmailEncrConHist entities and the
 * injected connection. The inherited operations of EmailEncrConHistRepository rely on these three
 * hooks.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrConHist;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false)
public class EmailEncrConHistRepositoryImpl extends AbstractRepository<EmailEncrConHist> implements EmailEncrConHistRepository
{
    /**
     * Injected; getConnection hands it to the base class unchanged.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<EmailEncrConHist> getDao()
    {
        return DaoFactory.getDao(EmailEncrConHistDao.class);
    }

    @Override
    protected EmailEncrConHist newEntity()
    {
        return new EmailEncrConHist();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}

/*
 * Connects AbstractRepository to the EmailSignConHistDao from DaoFactory, blank EmailSignConHist
 * instances and the injected Connection, which gives EmailSignConHistRepository its inherited
 * operations.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignConHist;

/**
 * Request-scoped repository for EmailSignConHist over the injected connection. Its ServiceComponent
 * sets async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailSignConHistDbRepository extends AbstractRepository<EmailSignConHist> implements EmailSignConHistRepository {
    /**
     * Filled by injection; getConnection returns it unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<EmailSignConHist> getDao() {
        return DaoFactory.getDao(EmailSignConHistDao.class);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}

/*
 * Connects AbstractRepository to the EmailSignConDao from DaoFactory, blank EmailSignCon instances
 * and the injected Connection, which gives EmailSignConRepository its inherited operations.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignCon;

/**
 * Request-scoped repository for EmailSignCon over the injected connection. Its ServiceComponent sets
 * async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailSignConDbRepository extends AbstractRepository<EmailSignCon> implements EmailSignConRepository {
    /**
     * Filled by injection; getConnection returns it unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<EmailSignCon> getDao() {
        return DaoFactory.getDao(EmailSignConDao.class);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}

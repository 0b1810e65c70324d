package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Request-scoped IDSERVER binding with enabled false. SmtpInboxClientDao is the mapper;
 * SmtpInboxClientRepository is the interface implemented here.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SmtpInboxClientDaoImpl extends AbstractRepository<SmtpInboxClient> implements SmtpInboxClientRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<SmtpInboxClient> getDao() {
        return DaoFactory.getDao(SmtpInboxClientDao.class);
    }

    @Override
    protected SmtpInboxClient newEntity() {
        return new SmtpInboxClient();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

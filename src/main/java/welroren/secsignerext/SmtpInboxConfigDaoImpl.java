package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Request-scoped IDSERVER binding with enabled false. SmtpInboxConfigDao is the mapper;
 * SmtpInboxConfigRepository is the interface implemented here.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SmtpInboxConfigDaoImpl extends AbstractRepository<SmtpInboxConfig> implements SmtpInboxConfigRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<SmtpInboxConfig> getDao() {
        return DaoFactory.getDao(SmtpInboxConfigDao.class);
    }

    @Override
    protected SmtpInboxConfig newEntity() {
        return new SmtpInboxConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

/*
 * Repository for MailAdminConfig, registered request-scoped with async = true. It supplies its
 * DaoFactory mapper, new entities and the injected connection to the EntityDao methods inherited
 * from AbstractRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.MailAdminConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class MailAdminConfigDaoImpl extends AbstractRepository<MailAdminConfig> implements MailAdminConfigDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<MailAdminConfig> getDao() {
        return DaoFactory.getDao(MailAdminConfigMapper.class);
    }

    @Override
    protected MailAdminConfig newEntity() {
        return new MailAdminConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

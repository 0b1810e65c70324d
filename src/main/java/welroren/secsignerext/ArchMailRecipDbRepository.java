/*
 * Request-scoped ArchMailRecip repository whose overrides give AbstractRepository the
 * ArchMailRecipDao from DaoFactory, fresh ArchMailRecip instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.ArchMailRecip;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ArchMailRecipDbRepository extends AbstractRepository<ArchMailRecip> implements ArchMailRecipRepository {
    /**
     * Filled by injection; getConnection hands it out unchanged, so it is null until injected.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ArchMailRecip> getDao() {
        return DaoFactory.getDao(ArchMailRecipDao.class);
    }

    @Override
    protected ArchMailRecip newEntity() {
        return new ArchMailRecip();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

/*
 * Request-scoped ArchMailRef repository whose overrides supply AbstractRepository with the
 * ArchMailRefDao from DaoFactory, new ArchMailRef instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.ArchMailRef;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ArchMailRefDbRepository extends AbstractRepository<ArchMailRef> implements ArchMailRefRepository {
    /**
     * Set by injection and returned unchanged by getConnection; null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ArchMailRef> getDao() {
        return DaoFactory.getDao(ArchMailRefDao.class);
    }

    @Override
    protected ArchMailRef newEntity() {
        return new ArchMailRef();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

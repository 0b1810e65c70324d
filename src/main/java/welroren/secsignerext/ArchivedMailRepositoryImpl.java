/*
 * Wires AbstractRepository to ArchivedMail through ArchivedMailDao, with every inherited operation
 * running on the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.ArchivedMail;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ArchivedMailRepositoryImpl extends AbstractRepository<ArchivedMail> implements ArchivedMailRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<ArchivedMail> getDao() {
        return DaoFactory.getDao(ArchivedMailDao.class);
    }

    @Override
    protected ArchivedMail newEntity() {
        return new ArchivedMail();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

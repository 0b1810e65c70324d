/*
 * Request-scoped SecSignID repository. It hands AbstractRepository fresh SecSignID objects and the
 * injected connection, and gets findByUserId from SecSignIdDao.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Request-scoped IDSERVER binding with enabled false; PasswordService is the mapper given to
 * DaoFactory.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope= ServiceScope.REQUEST, async=false)
public class SecSignIdDaoImpl extends AbstractRepository<SecSignID> implements SecSignIdDao {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<SecSignID> getDao() {
        return DaoFactory.getDao(PasswordService.class);
    }

    @Override
    protected SecSignID newEntity() {
        return new SecSignID();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

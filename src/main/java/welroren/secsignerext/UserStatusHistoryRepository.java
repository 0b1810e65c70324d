/*
 * Request-scoped repository for UserStatusHistory that fills the three AbstractRepository hooks:
 * the mapper DAO from DaoFactory, a blank entity, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatusHistory;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserStatusHistoryRepository extends AbstractRepository<UserStatusHistory> implements UserStatusHistoryDao {
    /**
     * Injected for the request, and handed to the base class through getConnection.
     */
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserStatusHistory> getDao() {
        return DaoFactory.getDao(UserStatusHistoryMapper.class);
    }

    @Override
    protected UserStatusHistory newEntity() {
        return new UserStatusHistory();
    }


    @Override
    protected Connection getConnection() {
        return connection;
    }
}

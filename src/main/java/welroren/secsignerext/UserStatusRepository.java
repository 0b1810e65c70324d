/*
 * Request-scoped repository for UserStatus that supplies the DAO, a blank entity and the injected
 * connection to AbstractRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserStatus;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserStatusRepository extends AbstractRepository<UserStatus> implements UserStatusDao {
    /**
     * Injected for the request and returned by getConnection to the base class.
     */
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserStatus> getDao() {
        return DaoFactory.getDao(UserStatusService.class);
    }

    @Override
    protected UserStatus newEntity() {
        return new UserStatus();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

/*
 * Request-scoped UserId repository. AbstractRepository runs its operations using the DAO that
 * DaoFactory returns for UserIdManager.class, new UserId instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserId;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserIdRepositoryImpl extends AbstractRepository<UserId> implements UserIdRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserId> getDao() {
        return DaoFactory.getDao(UserIdManager.class);
    }

    @Override
    protected UserId newEntity() {
        return new UserId();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

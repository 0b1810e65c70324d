/*
 * Request-scoped UserIdType repository. AbstractRepository carries out its operations using
 * UserIdTypeDao from DaoFactory, fresh UserIdType instances and the Connection injected for the
 * request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserIdType;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserIdTypeRepositoryImpl extends AbstractRepository<UserIdType> implements UserIdTypeRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserIdType> getDao() {
        return DaoFactory.getDao(UserIdTypeDao.class);
    }

    @Override
    protected UserIdType newEntity() {
        return new UserIdType();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

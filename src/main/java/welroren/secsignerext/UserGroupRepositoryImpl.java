/*
 * Request-scoped UserGroup repository. AbstractRepository does the work, using UserGroupDao from
 * DaoFactory, new UserGroup instances and the Connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserGroup;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserGroupRepositoryImpl extends AbstractRepository<UserGroup> implements UserGroupRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserGroup> getDao() {
        return DaoFactory.getDao(UserGroupDao.class);
    }

    @Override
    protected UserGroup newEntity() {
        return new UserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

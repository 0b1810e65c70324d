/*
 * Request-scoped UserRole repository. AbstractRepository does the work, using UserRoleDao from
 * DaoFactory, new UserRole instances and the Connection injected for each request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserRole;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserRoleRepositoryImpl extends AbstractRepository<UserRole> implements UserRoleRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserRole> getDao() {
        return DaoFactory.getDao(UserRoleDao.class);
    }

    @Override
    protected UserRole newEntity() {
        return new UserRole();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

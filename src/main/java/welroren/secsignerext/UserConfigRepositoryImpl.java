/*
 * Request-scoped UserConfig repository. AbstractRepository performs its operations using the DAO
 * that DaoFactory returns for UserConfigDefaults.class, fresh UserConfig instances and the
 * injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserConfigRepositoryImpl extends AbstractRepository<UserConfig> implements UserConfigRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserConfig> getDao() {
        return DaoFactory.getDao(UserConfigDefaults.class);
    }

    @Override
    protected UserConfig newEntity() {
        return new UserConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserConfigRepositoryImpl extends AbstractRepository<UserConfig> implements UserConfigRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserConfig> getDao() {
        // This DAO comes from ContingentService.getUserConfigDao instead of DaoFactory, unlike the
        // sibling repositories.
        return ContingentService.getUserConfigDao();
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

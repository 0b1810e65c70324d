/*
 * Request-scoped UserSetting repository. AbstractRepository performs its operations using
 * UserSettingDao from DaoFactory, fresh UserSetting instances and the Connection injected for the
 * current request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.UserSetting;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserSettingRepositoryImpl extends AbstractRepository<UserSetting> implements UserSettingRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UserSetting> getDao() {
        return DaoFactory.getDao(UserSettingDao.class);
    }

    @Override
    protected UserSetting newEntity() {
        return new UserSetting();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}

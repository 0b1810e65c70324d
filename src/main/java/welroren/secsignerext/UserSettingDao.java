/*
 * Binds the inherited BaseDao data access to UserSetting rows; newEntity hands the base class a
 * new, empty UserSetting.
 */
package welroren.secsignerext;

import welroren.secpki.bo.UserSetting;

/**
 * Data access for per-user settings (UserSetting rows).
 */
public class UserSettingDao extends BaseDao<UserSetting> {

    public UserSettingDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserSetting newEntity() {
        return new UserSetting();
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

/**
 * Data access for the user configuration of the orgs (UserConfig rows, one per org), and the
 * configuration an org without a row of its own works with.
 */
public class UserConfigDefaults extends BaseDao<UserConfig> {

    public UserConfigDefaults(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserConfig newEntity() {
        return new UserConfig();
    }

    /**
     * The configuration of an org that has none stored: new SecSign IDs and users are active, the
     * user may set absence and a delegate, nothing is locked or deleted after inactivity, and a
     * deleted SecSign ID is deleted only (deletion type 2).
     */
    @NotNull
    public static UserConfig defaultConfig(@NotNull Long orgId) {
        final UserConfig config = new UserConfig();
        config.setOrgId(orgId);
        config.setEnableUserContngnt(Boolean.FALSE);
        config.setInitSecSignStatus(1);
        config.setInitUserStatus(1);
        config.setSendCreatedMail(Boolean.TRUE);
        config.setActivateRestoratn(Boolean.FALSE);
        config.setAlwAbsenceDate(Boolean.TRUE);
        config.setAlwAbsenceDelegate(Boolean.TRUE);
        config.setLockAfterInactive(0L);
        config.setDelProfileAftrIna(0L);
        config.setDelExtUserAftrIna(0L);
        config.setDltTransHistOlder(0L);
        config.setDltUsageHistOlder(0L);
        config.setSecSignIdDelTypeId(2L);
        return config;
    }

    /**
     * The stored configuration of the org, or null.
     */
    public UserConfig findByOrgId(@NotNull Long orgId, Connection connection) throws SQLException {
        final UserConfig filter = new UserConfig();
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        UserConfig filter = new UserConfig();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}

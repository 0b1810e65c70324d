package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

/**
 * The user configuration an org works with: its stored UserConfig, else the defaults.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserConfigService {

    @Injected
    private Connection connection;

    @Injected
    private OrgConfigInheritance persistenceService;

    @NotNull
    public UserConfig getUserConfig(@NotNull Long orgId) throws SQLException, ServiceException {
        if (orgId == null) {
            throw new ServiceException("Cannot get the user configuration. OrgId is null.");
        }
        final UserConfig stored = ((UserConfigDefaults) OrgConfigInheritance.getRepository(UserConfig.class)).findByOrgId(orgId, connection);
        return stored != null ? stored : UserConfigDefaults.defaultConfig(orgId);
    }

    /**
     * Stores the user configuration of the org as its org configuration.
     */
    public void saveConfig(@NotNull UserConfig config, @NotNull Long orgId) throws RestException, SQLException, ServiceException {
        persistenceService.updateOrgConfig(orgId, OrgInheritConfigName.USER_CONFIG, config, connection);
    }
}

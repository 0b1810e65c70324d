package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers whether an organisation works with user contingents: its user configuration has
 * enableUserContngnt set.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContingentService {

    @Injected
    private UserConfigService userConfigService;

    /**
     * Whether user contingents are enabled for the organisation. An unset flag counts as disabled.
     */
    public boolean isUserContingentsEnabled(@NotNull Long orgId) throws SQLException, ServiceException {
        return Boolean.TRUE.equals(userConfigService.getUserConfig(orgId).getEnableUserContngnt());
    }
}

package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Answers whether an organisation works with user contingents: its user configuration has
 * enableUserContngnt set.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContingentService {

    @Injected
    private UserConfigService userConfigService;

    @Injected
    private ContactDirConfigService contactDirConfigService;

    @Injected
    private UserSettingService userSettingService;

    /**
     * Whether user contingents are enabled for the organisation. An unset flag counts as disabled.
     */
    public boolean isUserContingentsEnabled(@NotNull Long orgId) throws SQLException, ServiceException {
        return Boolean.TRUE.equals(userConfigService.getUserConfig(orgId).getEnableUserContngnt());
    }

    /**
     * The scopes the user may search in: the search scopes of the organisation, without the
     * address books when the user has turned off contact suggestions from contact directories.
     */
    public Set<SearchScope> getScopes(@NotNull Long orgId, Long userId) throws ServiceException, RestException {
        Set<ContactSource> searchScopes = contactDirConfigService.getSearchScopes(orgId);
        boolean searchAddressbook = userSettingService.getBooleanSetting(UserSettingService.BooleanSetting.suggest_contacts_from_contact_directories, userId);
        if (!searchAddressbook) {
            searchScopes.remove(ContactSource.ADDRESSBOOK);
        }
        return searchScopes.stream().map(source -> SearchScope.valueOf(source.name())).collect(Collectors.toSet());
    }
}

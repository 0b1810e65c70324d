/*
 * Works out which contact sources a user may search. It starts from the organization's configured
 * search scopes, then drops the address book when the user has switched off suggestions from
 * contact directories; that setting defaults to true when unset.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ContactSourceService {
  @Injected
  private ContactDirConfigService organizationService;
  @Injected
  private UserSettingService configService;

  public Set<ContactSource> getContactSources(@NotNull Long orgId, @NotNull Long userId) throws RestException {

    Set<ContactSource> contactSources;
    try {
      contactSources = organizationService.getSearchScopes(orgId);
    } catch (ServiceException e) {
      // A service failure becomes a RestException with status 500 that names the organization id.
      throw new RestException("Cannot read contact sources of org " + orgId, 500, e);
    }
    if (!configService.getBooleanSetting(UserSettingService.BooleanSetting.suggest_contacts_from_contact_directories, userId, Boolean.TRUE)) {
      // This removes the entry from the set that getSearchScopes returned, not from a copy made
      // here.
      contactSources.remove(ContactSource.ADDRESSBOOK);
    }

    return contactSources;
  }
}

package welroren.secsignerext;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service for looking up users
 *
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SecSignIdUserLookup
{
	@Injected private ContactDirConfigService settingsService;
	@Injected private UserSettingService userSettingService;
	@Injected private UserSearch contactDirLookup;

	/**
	 * Lookup a user and return the entries we found for them on this tenant.
	 *
	 * @param orgId the OrgId of the organization to lookup the user no
	 * @param userId the id of the user to lookup the user
	 * @param letters the first letters of the username or email address
	 * @param languageCode 	The language of the user.
	 * 
	 * @throws ServiceException in case something unexpected goes wrong
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Map<String, Object>> lookupSecSignIdUsers(@NotNull Long orgId, @NotNull Long userId, @Nullable String letters, @Nullable String languageCode) throws ServiceException, RestException
	{
		Objects.requireNonNull(orgId, "lookupSecSignIdUsers: orgId must not be null");
		Objects.requireNonNull(userId, "lookupSecSignIdUsers: userIdId must not be null");

		Set<ContactSource> searchScopes = this.settingsService.getSearchScopes(orgId);

		// The org's search scopes set the limit; this user setting can only narrow them by
		// dropping ADDRESSBOOK, never add it.
		boolean searchAddressbook  = this.userSettingService.getBooleanSetting(UserSettingService.BooleanSetting.suggest_contacts_from_contact_directories, userId);
		// Remove ContactSource.ADDRESSBOOK if user has disabled address book access.
		if (!searchAddressbook)
		{
			searchScopes.remove(ContactSource.ADDRESSBOOK);
		}

		return contactDirLookup.searchSecSignIds(letters, languageCode, searchScopes.stream().map(source -> SearchScope.valueOf(source.name())).collect(Collectors.toSet()));
	}

	/**
	 * Lookup a user and return the entries we found for them on this tenant.
	 * Same as lookupSecSignIdUsers, but removes the entries of the user who searches.
	 *
	 * @param orgId the OrgId of the organization to lookup the user no
	 * @param userId the id of the user to lookup
	 * @param letters the first letters of the username or email address
	 * @param languageCode 	The language of the user.
	 * @return the found entries without the searching user's own entries
	 * @throws ServiceException
	 */
	public Map<String, Map<String, Object>> lookupSecSignIdUsersWithoutOwnUser(@NotNull Long orgId, @NotNull Long userId, @Nullable String letters, @Nullable String languageCode) throws ServiceException, RestException
	{
		Objects.requireNonNull(orgId, "lookupSecSignIdUsersWithoutOwnUser: orgId must not be null");
		Objects.requireNonNull(userId, "lookupSecSignIdUsersWithoutOwnUser: userIdId must not be null");

		Map<String, Map<String, Object>> mapWithUserAndOwnUser = lookupSecSignIdUsers(orgId, userId, letters, languageCode);

		// Find the username of the user as key in the outer map if they are in there and we delete them from the map to remove them.
		Set<String> usernames2Remove = new HashSet<>();
		mapWithUserAndOwnUser.forEach((username, userMap) ->
		{
			// Own entries are recognized by the "useridid" value, which must be a Long equal to
			// userId. An Integer with the same number does not match.
			Object v = userMap.getOrDefault("useridid", null);
			if (v instanceof Long && v.equals(userId))
				usernames2Remove.add(username);
		});
		// Keys are removed after forEach finishes, because removing them while iterating the map
		// would fail with ConcurrentModificationException for the standard maps.
		mapWithUserAndOwnUser.keySet().removeAll(usernames2Remove);
		
		return mapWithUserAndOwnUser;
	}
}

/*
 * Runs contact and group searches through the user search service and hides entries the caller may
 * not see. Each search method fetches a map keyed by entry. When the organization has permission
 * checks enabled and a dataPermission is given, a new map keeps only the keys that pass the
 * visibility checker. Searches for SecSignIDs and external users check user access, while searches
 * for external signers, groups and external groups check group access. getAllMaps applies no
 * check. Contact sources are converted to search scopes by enum name before searching.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class VisibilityFilteredDataService {

  @Injected
  private WorkflowConfigService organizationService;
  @Injected
  private UserSearch contactFilterService;
  @Injected
  private DataPermissionChecker visibilityChecker;
  @Injected
  private SessionContext sessionContext;

  /**
   * The organization id is read from the session on every call, so each check uses the request's
   * current organization.
   */
  private final Long currentOrgId() {
    return sessionContext.getOrgId();
  }

  public Map<String, Map<String, Object>> getVisibleMaps(String uniqueEmail, Integer dataPermission, String operationName, Set<ContactSource> sources) throws ServiceException {
    var userDataMaps = contactFilterService.searchSecSignIds(uniqueEmail, operationName, toSearchScopes(sources));

    // Filtering needs both conditions. A null dataPermission, or an organization with checks
    // disabled, gets the search result back unfiltered.
    if (organizationService.isPermissionCheckEnabled(currentOrgId()) && dataPermission != null) {
      var filteredUserDataMaps = new HashMap<String, Map<String, Object>>();
      // The filter fills a new map, so the map returned by the search is left unchanged.
      userDataMaps.forEach((email, userDataMap) -> {
              if (visibilityChecker.checkUserAccess(dataPermission,email, currentOrgId()))
                filteredUserDataMaps.put(email, userDataMap);
            });

      return filteredUserDataMaps;
    }

    return userDataMaps;
  }

  public Map<String, Map<String, Object>> getVisibleMapsExtended(String uniqueEmail, Integer dataPermission, String operationName, Set<ContactSource> sources) throws ServiceException {
    // This has the same structure as getVisibleMaps, but it searches external signers and tests
    // each key with checkGroupAccess.
    var userDataMaps = contactFilterService.searchExternalSigners(uniqueEmail, operationName, toSearchScopes(sources));

    if (organizationService.isPermissionCheckEnabled(currentOrgId()) && dataPermission != null) {
      Map<String, Map<String, Object>> filteredUserDataMaps = new HashMap();

      for (var userDataItem : userDataMaps.entrySet()) {
        if (visibilityChecker.checkGroupAccess(dataPermission, userDataItem.getKey(), currentOrgId())) {
          filteredUserDataMaps.put(userDataItem.getKey(), userDataItem.getValue());
        }
      }
      return filteredUserDataMaps;
    }
    return userDataMaps;
  }

  public Map<String, Map<String, Object>> getVisibleMapsFiltered(String filterName, Integer dataPermission, String operationName, Set<ContactSource> sources) throws ServiceException {
    // Groups matching filterName are searched within the given sources, and each key is tested for
    // group access.
    Map<String, Map<String, Object>> userDataMaps = contactFilterService.searchGroups(filterName, operationName, toSearchScopes(sources));
    if (organizationService.isPermissionCheckEnabled(currentOrgId()) && dataPermission  != null) {
      Map<String, Map<String, Object>> filteredUserDataMaps = new HashMap();
      for (var userDataItem : userDataMaps.entrySet()) {
        if (visibilityChecker.checkGroupAccess(dataPermission, userDataItem.getKey(), currentOrgId())) {
          filteredUserDataMaps.put(userDataItem.getKey(), userDataItem.getValue());
        }
      }
      return filteredUserDataMaps;
    }
    return userDataMaps;
  }

  public Map<String, Map<String, Object>> getVisibleMapsByName(String filterName, Integer dataPermission, String operationName) {
    // External groups are searched without contact sources, and unlike the source-based searches
    // this method declares no checked exception.
    var userDataMaps = contactFilterService.searchExternalGroups(filterName, operationName);

    if (organizationService.isPermissionCheckEnabled(currentOrgId()) && dataPermission != null) {
      Map<String, Map<String, Object>> filteredUserDataMaps = new HashMap();
      for (var userDataItem : userDataMaps.entrySet()) {
        if (visibilityChecker.checkGroupAccess(dataPermission, userDataItem.getKey(), currentOrgId())) {
          filteredUserDataMaps.put(userDataItem.getKey(), userDataItem.getValue());
        }
      }
      return filteredUserDataMaps;
    }
    return userDataMaps;
  }

  public Map<String, Map<String, Object>> getVisibleMapsByStatus(String filterName, Integer dataPermission, String operationName) {
    // External users are searched by filterName, and each key is tested with checkUserAccess.
    var userDataMaps = contactFilterService.searchExternalUsers(filterName, operationName);

    if (organizationService.isPermissionCheckEnabled(currentOrgId()) && dataPermission != null) {
      Map<String, Map<String, Object>> filteredUserDataMaps = new HashMap();
      for (var userDataItem : userDataMaps.entrySet()) {
        if (visibilityChecker.checkUserAccess(dataPermission,userDataItem.getKey(), currentOrgId())) {
          filteredUserDataMaps.put(userDataItem.getKey(), userDataItem.getValue());
        }
      }
      return filteredUserDataMaps;
    }
    return userDataMaps;
  }

  public Map<String, Map<String, Object>> getAllMaps(String filterName, String operationName, Set<ContactSource> sources) throws ServiceException {
    // There is no permission check here: every external signer the search finds is returned.
    return contactFilterService.searchExternalSigners(filterName, operationName, toSearchScopes(sources));
  }

  /**
   * The user search takes the same sources as SearchScope values.
   */
  private static Set<SearchScope> toSearchScopes(Set<ContactSource> sources) {
    // A source becomes the SearchScope constant with the same name, e.g. ADDRESSBOOK maps to
    // SearchScope.ADDRESSBOOK. valueOf throws IllegalArgumentException for a name SearchScope
    // lacks.
    return sources.stream().map(source -> SearchScope.valueOf(source.name())).collect(Collectors.toSet());
  }

  public Map<String, Object> getMapEntry(String email, Map<String, Map<String, Object>> userDataMaps) {
    return contactFilterService.getMapEntry(email, userDataMaps);
  }
}

/*
 * Searches workflow participants in each search portal named in the first path parameter and
 * merges all hits into one ordered map. Before a portal block searches, it demands its own right
 * for the portfolio/workflow-step pair. Each block then queries UserSearch with the text from
 * "name". User contingents, when enabled outside tenant orgs, switch the group search to its
 * contingent variant and turn off both external portals. If no block ran, the generic
 * portal-search rights are demanded instead, and the merged map is then sorted or copied into
 * result.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

public class ParticipantSearchAction extends WorkflowSignatureBase {

	private static final Set<Integer> allowedMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}
	@Override
	protected void handleRequest(RequestContext context, Connection con) throws SQLException, ServiceException, RestException {

		String portalName = getParamAt(0);
		// A request without a portal segment must hold the generic portal-search rights before
		// anything else is read.
		if (portalName == null) {
			requireRights(ApiMethodNames.signaturePortalSearchMethods);
		}
		String[] tmpPortalArray = StringUtil.splitAny(portalName, RequestPath.plusSpaceChars);
		String sessId = getRequestParam("name");
		// An absent or empty search text ends the request before any portal right is checked or
		// any search runs, and nothing is written to result here.
		if (StringUtil.isNullOrEmpty(sessId)) {
			return;
		}
		Long folderId = getLongFirst("portfolioid");
		Long stepId = getLongFirst("workflowstepid");
		Integer workflowActionType = getIntegerFirst("action");
		String colKey = getRequestParam("sortByColumn");
		// doSort is true only when no sortByColumn was sent. Then the merged hits go through
		// sortResults; a given column key is instead passed to each search call and the merged map
		// is copied as is.
		boolean doSort = StringUtil.isNullOrEmpty(colKey);
		// Hits keep the order in which the portal blocks run. A key returned by two portals keeps
		// its first position but takes the later value: a key found by SecSignId and then by
		// ExternMailAddress holds the ExternMailAddress entry.
		Map<String, Map<String, Object>> resultAll = new LinkedHashMap();
		WorkflowConf mdc = loadWorkflowConf(getOrgId3(), context, con);
		Set<SearchScope> userCanSearchOnScopes = ServiceLocator.getInstance().getService(ContingentService.class).getScopes(getOrgId3(), getSessionUserId());
		boolean contingents = ServiceLocator.getInstance().getService(ContingentService.class).isUserContingentsEnabled(getOrgId3())
				&& !OrgDao.isTenant(getOrgId3(), con);
		if (contingents) {
			Logger.logSevere("User contingents are enabled. Workflow participant search will use the following scopes: " + userCanSearchOnScopes);
		}
		boolean noSearchPortal = true;
		Map<String, Map<String, Object>> resultSecSignID;
		// Portal names match whole tokens ignoring case, so a token "externmailaddress" triggers
		// only the ExternMailAddress block, not Extern or ExternUserGroup.
		if (containsIgnoreCase(tmpPortalArray, "SecSignId")) {
			requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile");
			noSearchPortal = false;
			resultAll.putAll(ServiceLocator.getInstance().getService(UserSearch.class).searchSecSignIds(sessId, colKey, userCanSearchOnScopes));
		}
		
		if (containsIgnoreCase(tmpPortalArray, "UserGroup")) {
			requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups");
			noSearchPortal = false;
			// The right is demanded and noSearchPortal cleared even when the workflow
			// configuration disallows group search; nothing is added then.
			if (loadWorkflowConf(getOrgId3(), context, con).isUserGroupSearchAllowed()) {
				resultSecSignID = ((contingents)
						? ServiceLocator.getInstance().getService(UserSearch.class).searchUserGroupsWithContingents(sessId, colKey, userCanSearchOnScopes)
						: ServiceLocator.getInstance().getService(UserSearch.class).searchGroups(sessId, colKey, userCanSearchOnScopes));
				resultAll.putAll(resultSecSignID);
			}
		}

		if (!contingents && containsIgnoreCase(tmpPortalArray, "ExternUserGroup")) {
			requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups");
			noSearchPortal = false;
			if (mdc.isUserGroupSearchAllowed()) {
				resultAll.putAll(ServiceLocator.getInstance().getService(UserSearch.class).searchExternalGroups(sessId, colKey));
			}
		}
		if (!contingents && containsIgnoreCase(tmpPortalArray, "Extern")) {
			requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile");
			noSearchPortal = false;
			resultAll.putAll(ServiceLocator.getInstance().getService(UserSearch.class).searchExternalUsers(sessId, colKey));
		}
		
		if (containsIgnoreCase(tmpPortalArray, "ExternMailAddress")) {
			requireRightForPair(folderId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");
			noSearchPortal = false;
			// Runs only when allow_search_external_user and external search are both on, unless
			// the user is scope-restricted and lacks the ADDRESSBOOK scope.
			if (mdc.getBooleanValue("allow_search_external_user") && mdc.isExternalSearchEnabled() && !(mdc.isScopeRestricted() && !userCanSearchOnScopes.contains(SearchScope.ADDRESSBOOK))) {
				resultSecSignID = ServiceLocator.getInstance().getService(UserSearch.class).searchExternalSigners(sessId, colKey, userCanSearchOnScopes);
				resultAll.putAll(resultSecSignID);
			}
		}
		// Still true when no token named a handled portal, or when the only names were Extern
		// portals suppressed by contingents; the merged map then stays empty.
		if (noSearchPortal) {
			requireRights(ApiMethodNames.signaturePortalSearchMethods);
		}
		try {
			result = doSort
					? ServiceLocator.getInstance().getService(UserSearch.class).sortResults(sessId, resultAll)
					: new LinkedHashMap(resultAll);
		} catch (Exception e) {
			throw serverErrorWithCause("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}
	
	/**
	 * A null array yields false, and null elements are skipped rather than compared.
	 */
	private static boolean containsIgnoreCase(String[] searched, String part) {
		if (searched == null) {
			return false;
		}
		for (String str : searched) {
			if (str != null && str.equalsIgnoreCase(part)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void handleUpdate(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowed();
	}

}

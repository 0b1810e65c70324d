/*
 * Exposes the users of a tenant organization that belongs to the caller's organization. Each
 * handler reads the tenant id from the first URL parameter and calls
 * OrgTenantUtils.assertTenantOfOrg against the session organization before doing anything else. A
 * read with one parameter lists the users; "<org>/SecSignId/<name>" returns the groups and payment
 * details of one user. An update on that same three-part path changes either group roles or the
 * contingent user type, chosen by the "update" request parameter. A delete takes "<org>/<ids>" and
 * removes each comma-separated SecSign ID. getEmptyHtml and getDefaultPath pick the list or
 * details view by the same parameter shapes, and the HTML builders remove the helper entries from
 * result before rendering the user data.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

public class TenantUserPage extends RestRequest {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALL_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection con)
			throws SQLException, ServiceException, RestException {
		// A missing session fails with a NullPointerException before any right is checked.
		if (this.serverSession == null) {
			throw new NullPointerException("Session is null.");
		}
		
		if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.getTenantUsers")) {
			throw new RestException("User is not allowed to get tenant users",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		// The tenant id is parsed and asserted before the parameter count is looked at, so every
		// later branch works on a verified tenant.
		Long tenantOrgId = getLongParam(0);
		OrgTenantUtils.assertTenantOfOrg(tenantOrgId, getOrgId3(), con);
		// The list result holds one entry per user plus the string entries "orgshortname" and
		// "orgid", which buildListHtml removes again.
		if (hasUrlParams() && getParamCount() == 1) {
			this.result = listUsers(tenantOrgId, requestContext, con);
			this.result.put("orgshortname", OrgDao.getShortNameByOrgId(tenantOrgId, con));
			this.result.put("orgid", String.valueOf(tenantOrgId));
		} else if (hasDataRight("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails") && hasUrlParams()
				&& getParamCount() == 3 && "SecSignId".equalsIgnoreCase(getParamAt(1))) {
			SecSignIdProvider secSignService = ServiceLocator.getInstance().getService(SecSignIdProvider.class);
			// The third URL parameter is the user name, looked up within the tenant organization.
			SecSignID userSsid = secSignService.getSecSignIdForUsername(getParamAt(2), tenantOrgId, true);
			this.result = buildUserDetails(userSsid, tenantOrgId, requestContext, con);
			
			// These two entries sit beside the single user entry; buildDetailsHtml removes them
			// before it reads the user entry.
			this.result.put("secsignid", getParamAt(2));
			this.result.put("orgid", String.valueOf(tenantOrgId));
		} else {
			throw wrongParameterCount();
		}
	}
	
	/**
	 * The shape is {userName: {"groups": ..., "paymentuserinfo": ...}}, with exactly one top-level
	 * entry.
	 */
	private final Map<String, Object> buildUserDetails(final SecSignID userSsid, final Long tenantOrgId,
			final RequestContext requestContext, final Connection con) throws RestException, SQLException, ServiceException {
		
		final Map<String, Object> userDetails = new HashMap<>();
		final Map<String, Object> secSignIdDetailsMap = new HashMap<>();
		secSignIdDetailsMap.put("groups", buildGroups(userSsid, requestContext, con));
		secSignIdDetailsMap.put("paymentuserinfo", buildPaymentInfo(userSsid, requestContext, con));
		
		userDetails.put(userSsid.getUserName(), secSignIdDetailsMap);
		return userDetails;
	}

	private final Map<String, Object> listUsers(final Long tenantOrgId, final RequestContext requestContext, final Connection con)
			throws SQLException { 
		// The search matches on the tenant organization only and sorts by user name in ascending
		// order.
		final AllSecSignIdUseDao oAllSecSignIdUseDao = new AllSecSignIdUseDao(requestContext, getRequestContext());
		final AllSecSignIDUse search = new AllSecSignIDUse();
		search.setOrgId(tenantOrgId);
		search.setOrderBy("userName ASC");
		
		final List<AllSecSignIDUse> secSignIdList = oAllSecSignIdUseDao.findMatching(search, con);
		
		// build result
		final Map<String, Object> usersMap = new LinkedHashMap<>();
		// An empty list returns an empty map, to which handleRequest still adds the org name and
		// id.
		if (secSignIdList.isEmpty()) {
			return usersMap;
		}
		
		// The LinkedHashMap keeps the DAO's user-name order for the rendered list.
		for (AllSecSignIDUse nextEntry : secSignIdList) {
			String userName = nextEntry.getUserName();
			
			final Map<String, Object> nextSsidMap = new HashMap<>();
			nextSsidMap.put("name", userName);
			
			// The status map is built from the status type id alone.
			UserStatus userStatus =  new UserStatus();
			userStatus.setUserStatusTypeId(nextEntry.getUserStatusTypeId());
			Map<String, Object> userStatusMap = toUserStatusMap(userStatus, requestContext, con, false);
			nextSsidMap.put("status", userStatusMap);
			
			final Map<String, Object> userMap = new HashMap<>();
			userMap.put("firstname", nextEntry.getFirstName());
			userMap.put("lastname", nextEntry.getLastName());
			userMap.put("emailaddress", nextEntry.getEmailAddress());
			userMap.put("mobilphonenr", nextEntry.getMobilPhoneNr());
			userMap.put("datecreated", nextEntry.getDateCreated());
			userMap.put("lastlogindate", nextEntry.getLastLoginDate());
			userMap.put("useridid", nextEntry.getUserIdId());
			// "lastlogindatetime" holds epoch milliseconds, or 0 for a user who has never logged
			// in.
			if (nextEntry.getLastLoginDate() != null) {
				userMap.put("lastlogindatetime", nextEntry.getLastLoginDate().getTime());
			} else {
				userMap.put("lastlogindatetime", 0);
			}
			
			nextSsidMap.put("idprofile", userMap);
			
			// Keys are lowercased. Names that differ only in case share a key, and the later entry
			// replaces the earlier one.
			usersMap.put(userName.toLowerCase(), nextSsidMap);
		}
		
		return usersMap;
	}
	
	private final @NotNull Map<String, Object> buildGroups(final @NotNull SecSignID userSsid, final RequestContext requestContext,
			final Connection con) throws SQLException, ServiceException, RestException {
		final Map<String, Object> groupsMap = new HashMap<>();
		UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
		// Groups are keyed by name, so two groups with the same name keep only the last.
		List<UserGroup> groupList = groupDao.findGroupsOfUser(userSsid.getUserIdId(), false, true, con);
		Iterator<UserGroup> it = groupList.iterator();
		while (it.hasNext()) {
			UserGroup nextGrp = it.next();
			Map<String, Object> nextMap = toUserGroupMap(nextGrp, con);
			groupsMap.put(nextGrp.getName(), nextMap);
		}
		return groupsMap;
	}
	
	private final @NotNull Map<String, Object> buildPaymentInfo(final @NotNull SecSignID userSsid, final RequestContext requestContext,
			final Connection con) throws RestException {
		PaymentUserInfoDao paymentUserInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
		UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
		try {
			PaymentUserInfo paymentUserInfo = paymentUserInfoDao.findPaymentUserInfo(userSsid.getUserIdId(), userSsid.getOrgId());
			// A user without payment info gets an empty object, so the details view still has a
			// map to render.
			if (paymentUserInfo == null) {
				paymentUserInfo = new PaymentUserInfo();
			}
			Map<String, Object> nextMap = toMapWithId(paymentUserInfo); 
			
			// The boolean is true only when the session language is "de".
			Map<Long, String> usertypeidtotitlemap = userTypeService.getUserTypeOptions(userSsid.getOrgId(),
					"de".equals(getLanguageCode()), true);
			nextMap.put("usertypeidtotitlemap", usertypeidtotitlemap);
			
			return nextMap;
		} catch (DaoException e) {
			// A DaoException becomes an HTTP 500.
			throw new RestException("Can't get paymentuserinfo", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection con)
			throws SQLException, ServiceException, RestException {

		if (this.serverSession == null) {
			throw new NullPointerException("Session is null.");
		}
		Long tenantOrgId = getLongParam(0);
		OrgTenantUtils.assertTenantOfOrg(tenantOrgId, getOrgId3(), con);
		
		// Updates are accepted only on the three-part "<org>/SecSignId/<name>" path.
		if (hasUrlParams() && getParamCount() == 3 && "SecSignId".equalsIgnoreCase(getParamAt(1))) {
			// The "update" request parameter chooses what to change, compared without regard to
			// case.
			String objectType = getRequestParam("update");
			if ("groups".equalsIgnoreCase(objectType)) {
				// Changing groups needs both this tenant right and the general user-role right
				// below.
				if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserGroups")) {
					throw new RestException("User is not allowed to update tenant groups",
							HttpURLConnection.HTTP_FORBIDDEN);
				}
				if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserRole")) {
					throw new RestException("User '" + this.serverSession.getUserName()
							+ "' is not allowed to update secsign id usergroups.",
							HttpURLConnection.HTTP_FORBIDDEN);
				}
				
				SecSignIdProvider secSignService = ServiceLocator.getInstance().getService(SecSignIdProvider.class);
				SecSignID userSsid = secSignService.getSecSignIdForUsername(getParamAt(2), tenantOrgId, true);
				// The new group names come from the "groups" request parameter.
				List<String> groups = getStringList("groups");
				UserRoleUpdater groupService = ServiceLocator.getInstance().getService(UserRoleUpdater.class);
				groupService.updateUserRoles(userSsid.getUserIdId(), groups, false, true, tenantOrgId,
						getRequestContext());
			} else if ("cntngntUserTypeId".equalsIgnoreCase(objectType)) {
				if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType")) {
					throw new RestException("User is not allowed to update cntngntUserTypeId",
							HttpURLConnection.HTTP_FORBIDDEN);
				}
				SecSignIdProvider secSignService = ServiceLocator.getInstance().getService(SecSignIdProvider.class);
				SecSignID userSsid = secSignService.getSecSignIdForUsername(getParamAt(2), tenantOrgId, true);
				
				// Only the first value of each parameter is used.
				Long contUserTypeIdNew = getLongFirst("cntngntUserTypeId");
				boolean adaptRights = getBooleanFirst("setaccessrights");
				
				UserContingentManager userTypeService = ServiceLocator.getInstance().getService(UserContingentManager.class);
				userTypeService.setUserType(userSsid, contUserTypeIdNew, adaptRights);
			} else if (objectType != null) {
				throw new RestException("Updating " + objectType + " for a tenant user is not implemented currently",
						HttpURLConnection.HTTP_FORBIDDEN);
			} else {
				throw wrongParameterCount();
			}
		} else {
			throw wrongParameterCount();
		}

	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection con)
			throws RestException {
		if (this.serverSession == null) {
			throw new NullPointerException("Session is null.");
		}
		
		Long orgId = getLongParam(0);
		OrgTenantUtils.assertTenantOfOrg(orgId, getOrgId3(), con);
		// The count is checked only after the tenant assertion, and a delete needs exactly the org
		// id and the list of ids.
		if (!hasUrlParams() || getParamCount() != 2) {
			throw wrongParameterCount();
		}
		if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.deleteTenantUser")) {
			throw new RestException("User is not allowed to delete tenant users",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")) {
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to delete a SecSign ID.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		// delete each of the comma-separated SecSign IDs
		String[] secSignIds = getParamAt(1).split(",");
		// If one deletion fails, the loop stops with an error, and the ids before it have already
		// been passed to deleteSecSignId.
		for (String nextSecSignId : secSignIds) {
			Logger.logInfo("Delete secsign id  '" + nextSecSignId + "' for tenant " + orgId);
			
			try {
				DaoFactory.getDao(PasswordService.class)
						.deleteSecSignId(nextSecSignId, orgId, false, null, con);
			} catch (SQLException | ServiceException | DatabaseException e) {
				throw new RestException(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public StringBuilder getEmptyHtml() {
		// The same parameter shapes as in handleRequest choose the list or the details view; any
		// other shape yields null.
		if (hasUrlParams() && getParamCount() == 1) {
			return buildListHtml();
		} else if (hasUrlParams() && getParamCount() == 3 && "SecSignId".equalsIgnoreCase(getParamAt(1))) {
			return buildDetailsHtml();
		} else {
			return null;
		}
	}
	
	protected StringBuilder buildListHtml() {	
		StringBuilder htmlBodyPattern = new StringBuilder();
		htmlBodyPattern.append(getPattern("pattern/pattern_secsignid_create_secsignid.html"));
		htmlBodyPattern.append(getPattern("pattern/pattern_secsignid_list_tenant.html"));
		
		Map<String, String> listReplacements = toStringMap((Map<String, Object>) null);
		
		// Removing "orgshortname" and "orgid" leaves only user entries, so %meta% counts users.
		// Example: three users give five entries before the removal and "3" after.
		String orgShortname = (String) this.result.remove("orgshortname");
		listReplacements.put("%org%", orgShortname);
		
		String tenantOrgId = (String) this.result.remove("orgid");
		listReplacements.put("%tenantOrgId%", tenantOrgId);
		
		// replace the values inside the list
		listReplacements.put("%meta%", String.valueOf(this.result.size()));

		// get list pattern
		htmlBodyPattern.append(getPattern("pattern/pattern_listview_start.html"));
		htmlBodyPattern.append(getPattern("pattern/pattern_secsignid_listhead.html"));

		// Placeholders are replaced on both branches, but only the empty branch appends the
		// no-results pattern.
		if (this.result.isEmpty()) {
			// there are no items -> insert no results view
			htmlBodyPattern.append(getPattern("pattern/pattern_listview_empty.html"));
			StringUtil.replacePlaceholders(htmlBodyPattern, listReplacements);
		} else {
			// now fill data
			StringUtil.replacePlaceholders(htmlBodyPattern, listReplacements);
			final List<String> keyList = new ArrayList<>(this.result.keySet());
			// Replace values for each item in the list
			final StringBuilder itemTemplate = getPattern("pattern/pattern_secsignid_listitem.html");
			for (String nextItemName : keyList) {
				Object nextItemValues = result.get(nextItemName);
				// Only HashMap values are rendered as rows; the user entries built by listUsers
				// are HashMaps.
				if (nextItemValues instanceof HashMap) {
					@SuppressWarnings("unchecked") final Map<String, Object> itemValues = (Map<String, Object>) nextItemValues;

					final StringBuilder filledItemTemplate = new StringBuilder(itemTemplate);

					String secSignIdStr = (String) itemValues.get("name");
					Map<String, String> rowRepl = toStringMap((Map<String, Object>) itemValues.get("idprofile"));
					// Example: package path "/p", org 7 and user "a b" give "/p/7/SecSignId/"
					// followed by the URL-encoded name.
					rowRepl.put("%details_url%", getPackagePath() + '/' + getParamAt(0) + "/SecSignId/"
							+ StringUtil.encodeUrlPart(secSignIdStr));
					rowRepl.put("%itemresturl%", getPackagePath() + '/' + getParamAt(0) + "/SecSignId/"
							+ StringUtil.encodeUrlPart(secSignIdStr));

					Map<String, Object> userStatusMap = (Map<String, Object>) itemValues.get("status");
					mergeStringMap(rowRepl, userStatusMap);
					// The shadow flag is true when either the status map or the user entry has a
					// "shadow" key.
					rowRepl.put("%shadowuserstatus%", Boolean.toString(userStatusMap.get("shadow") != null || itemValues.get("shadow") != null));
					
					StringUtil.replacePlaceholders(filledItemTemplate, rowRepl);
					
					// %secsignid% is filled in a separate pass through replaceWithOptions, after
					// the row's other placeholders.
					StringUtil.replaceWithOptions(filledItemTemplate, Collections.singletonMap("%secsignid%", secSignIdStr), null, null,
							true, false);

					htmlBodyPattern.append(filledItemTemplate);
				}
			}
		}
		// get closing tags
		htmlBodyPattern.append(getPattern("pattern/pattern_listview_end.html"));
		return htmlBodyPattern;
	}
	
	protected StringBuilder buildDetailsHtml() {
		Map<String, String> replacements = toStringMap((Map<String, Object>) null);
		
		// After "secsignid" and "orgid" are removed, the single user entry left is read by its
		// position, index 0.
		String secSignIdStr = (String) this.result.remove("secsignid");
		replacements.put("%secsignid%", secSignIdStr);
		
		String tenantOrgId = (String) this.result.remove("orgid");
		replacements.put("%tenantOrgId%", tenantOrgId);

        final StringBuilder htmlBodyPattern = getPattern("pattern/pattern_secsignid_details_tenant.html");
        
        final ArrayList<String> keyList = new ArrayList<>(this.result.keySet());
        final List<Object> valueList = new ArrayList<>(this.result.values());
        String secSignIdNew = keyList.get(0);
        
        Map<String, Object> resultMap = (Map<String, Object>) valueList.get(0);
        
		// put groups
        Map<String, Object> groupsMap = (Map<String, Object>) resultMap.get("groups");
        // The groups section is added only when the user entry has a groups map; otherwise an
        // empty builder is appended.
        final StringBuilder groupsHtml = groupsMap == null 
				? new StringBuilder() : getPattern("pattern/pattern_details_groups_list.html");
		if (groupsMap != null) {
			groupsHtml.append(renderMap(groupsMap, "usergroup", false));
			groupsHtml.append(getPattern("pattern/pattern_details_groups_list_end.html"));
		}
		htmlBodyPattern.append(groupsHtml);
        
		// put payment info
		Map<String, Object> paymentUserInfoMap = (Map<String, Object>) resultMap.get("paymentuserinfo");
		StringBuilder paymentUserInfoHtml;
		if (paymentUserInfoMap != null) {
			paymentUserInfoHtml = getPattern("pattern/pattern_details_paymentuserinfo.html");
			Map<String, String> paymentUserRepl = new HashMap<>();
			
			paymentUserRepl.put("%stripecustomerid%", (String) paymentUserInfoMap.get("stripecustomerid"));
			// The current type is read as a Long, and no current type leaves the blank option
			// selected.
			Long cntngntUserTypeId = (Long) paymentUserInfoMap.get("cntngntusertypeid");
			Map<Long, String> usertypeidtotitlemap = (Map<Long, String>) paymentUserInfoMap.get("usertypeidtotitlemap");
			boolean noUserTypeSelected = cntngntUserTypeId == null;
			// Example: types {1: "Basic", 2: "Pro"} with current type 2 give a blank option, then
			// option 1, then option 2 marked selected. Each title is HTML-escaped.
			String selectContUserType = "<option value=\"\" " + (noUserTypeSelected ? "selected" : "") + ">"
					+ "</option>";
			for (Long nextUsertypeId : usertypeidtotitlemap.keySet()) {
				boolean isSelected = nextUsertypeId.equals(cntngntUserTypeId);
				selectContUserType += "<option value=\"" + nextUsertypeId + "\" " + (isSelected ? "selected" : "") + ">"
						+ StringUtil.escapeHtml(usertypeidtotitlemap.get(nextUsertypeId)) + "</option>";
			}
			paymentUserRepl.put("%cntngntusertypeid%", selectContUserType);
			
			StringUtil.replaceAll(paymentUserInfoHtml, paymentUserRepl, false);
		} else {
			paymentUserInfoHtml = new StringBuilder();
		}
		htmlBodyPattern.append(paymentUserInfoHtml);
        
		// Page-level replacements run last, so they also reach the groups and payment sections
		// appended above.
		StringUtil.replaceAll(htmlBodyPattern, replacements, false);
		
		return htmlBodyPattern;
	}
	
	@Override
	public String getDefaultPath(RequestContext requestContext, Connection con) {
		// The list view defaults to the organization's own path, and the details view defaults to
		// that tenant's user list.
		if (hasUrlParams() && getParamCount() == 1) {
			return "/rest/v1/Organization/" + getLongParam(0);
		} else if (hasUrlParams() && getParamCount() == 3 && "SecSignId".equalsIgnoreCase(getParamAt(1))) {
			return "/rest/v1/TenantUsers/" + getLongParam(0);
		}
		return super.getDefaultPath(requestContext, con);
	}

}

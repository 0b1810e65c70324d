/*
 * Serves the REST endpoint for email template groups: reading a list or one group's details,
 * creating a group as a copy, updating or resetting a group, and deleting it. Each operation first
 * checks two data rights, a general one and an "accessible" one; the accessible right also needs a
 * non-strict per-group access check through the group service for the session user. The handlers
 * store their answer in the inherited result field, and getEmptyHtml later renders that same map
 * as either a list page or a details page. The pattern handler built in the constructor loads the
 * group's email patterns for the details and renders them into the page.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.GenericUserGroup;

public class EMailGroupRestResource extends RestRequest {

   static String restPath = "/rest/v1/EMailTemplateGroup";

   /**
    * Built once per resource instance, so both getGroupDetails and buildDetailsHtml go through the
    * same handler object.
    */
   private EMailPatternRestHandler patternHandler;

   public EMailGroupRestResource() throws RestException {
      patternHandler = createRequest(EMailPatternRestHandler.class, this);
   }

   /**
    * Checks whether the given user may access the given email group.
    */
   private final boolean isGroupAccessible(final Long id, final EMailGroup group, final boolean strict) throws ServiceException, SQLException, RestException {
      // Forwards the session's org id and passes the server session twice; the strict flag is
      // passed through unchanged, and every caller in this class passes false.
      return (getGroupService().isEMailGroupAccessible(id, group.getId(), strict, getOrgId3(), serverSession, serverSession));
   }

   /**
    * Answers 403 without either read right and 400 for a null id. It then loads the group and,
    * when only the accessible right is held, runs the access check. After that it builds the group
    * map and adds userCanEdit, the patterns in the request language and the linked generic user
    * groups.
    */
   private final Map<String, Object> getGroupDetails(final Long groupId, final RequestContext requestContext, final Connection conn)
         throws RestException, SQLException, ServiceException {

      final EMailGroup group;
      final boolean checkedByAccess;
      final boolean allowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails");
      final boolean allowedAccess = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails");
      if (!allowed && !allowedAccess) {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get details of an email group", 403);
      }
      if (groupId == null) {
         throw new RestException("Cannot get details for email group. Email group id is null.", 400);
      }
      group = getGroupService().getEMailGroup(groupId, getOrgId3());
      // With the general read right no access check runs and the group counts as accessible, so
      // the check happens only when the user relies on the accessible right.
      checkedByAccess = !allowed ? isGroupAccessible(getSessionUserId(), group, false) : true;

      // The general update right enables editing outright. The accessible update right enables it
      // only when the group passes the non-strict access check. The result is returned as
      // "userCanEdit" and decides whether the page shows the generic group editor.
      boolean updateAllowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup");
      if (!updateAllowed && hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup")) {
         // If the general read right was held, no access check has run yet, so it runs here.
         // Otherwise the earlier result is reused. Example: accessible read and accessible update
         // rights only, group not accessible: the request fails at the next step anyway.
         updateAllowed = allowed ? isGroupAccessible(getSessionUserId(), group, false) : checkedByAccess;
      }

      // Without the general right, a group that fails the access check is refused with 400, not
      // 403, so the refusal differs from a missing right.
      if (!allowed) {
         if (!allowedAccess) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to get details of an email group"), 403);
         }
         else if (!checkedByAccess) {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get details of the particular email group", 400);
         }
      }
      // Get details of email group.
      final Map<String, Object> emailGroup = getGroupService().toMap(group, getLanguage());
      emailGroup.put("userCanEdit", updateAllowed);

      // Get list of corresponding email pattern for email group.
      final Map<String, Object> emailPatterns = patternHandler.loadTemplatesForLanguage(groupId, getLanguageCode(), requestContext, conn);
      // No patterns means a null entry and a count of 0; buildDetailsHtml swaps the null for an
      // empty map before rendering.
      if (CollectionUtils.isEmpty(emailPatterns)) {
         emailGroup.put("emailpattern", null);
         emailGroup.put("numofemailpattern", 0);
      }
      else {
         emailGroup.put("emailpattern", emailPatterns);
         emailGroup.put("numofemailpattern", emailPatterns.size());
      }

      final Long orgId = getOrgId3();
      // Uses the same org id as the group lookup, so the mappings are read within the session's
      // organisation.
      final List<GenericUserGroup> userGroups = getGroupService().getUserGroups(groupId, orgId);
      if (!userGroups.isEmpty()) {
         // Each user group is turned into a map with the same connection and collected into a
         // HashMap; an empty list is stored as null instead.
         emailGroup.put("genericgroups", toMap(userGroups, p -> toGenericGroupMap(p, conn), HashMap::new));
      }
      else {
         emailGroup.put("genericgroups", null);
      }

      return emailGroup;
   }

   /**
    * With the general list right, every group of the org is listed for the type. With only the
    * accessible right, just the groups the session user may access are listed, with the
    * global-availability flag off. A null groupType comes from the no-parameter request.
    */
   private final Map<String, Object> getGroupList(final Long groupType, final RequestContext requestContext, final Connection conn)
         throws RestException, SQLException, ServiceException {

      final Map<String, Object> finalGroupsPerType;
      final Long userIdAccess;

      final boolean allowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList");
      final boolean allowedAccess = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList");

      if (!allowed && !allowedAccess) {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get list of email groups.", 403);
      }
      if (allowed) {
         // A null user id makes buildGroupList list the whole org, so the true flag has no effect
         // on this path.
         finalGroupsPerType = buildGroupList(null, groupType, true, requestContext);
      }
      else if (allowedAccess) {
         userIdAccess = getSessionUserId();
         finalGroupsPerType = buildGroupList(userIdAccess, groupType, false, requestContext);
      }
      else {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get list of email groups.", 403);
      }

      return finalGroupsPerType;
   }

   /**
    * Allowed when the requested user is the session user or when the general list right is held;
    * the accessible list right is not consulted here. The list is always built with the
    * global-availability flag on.
    */
   private final Map<String, Object> getGroupListForUser(final Long userId, final Long groupType, final RequestContext requestContext,
                                                         final Connection conn) throws RestException, SQLException, ServiceException {

      final Map<String, Object> finalGroupsPerType;

      if ((userId != null && userId.equals(getSessionUserId())) || hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList")) {
         finalGroupsPerType = buildGroupList(userId, groupType, true, requestContext);
      }
      else {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get list of email groups.", 403);
      }

      return finalGroupsPerType;
   }

   /**
    * A null user id lists all groups of the org for the type; otherwise the user-scoped service
    * query applies the global-availability flag. Keys are group ids as text in a LinkedHashMap, so
    * the service's order is kept in the response.
    */
   private final Map<String, Object> buildGroupList(final Long userId, final Long groupType, final boolean globallyAvail,
                                                    final RequestContext requestContext) throws RestException, SQLException, ServiceException {

      List<EMailGroup> groups;
      final Map<String, Object> grouplist = new LinkedHashMap<>();
      if (userId != null) {
         groups = getGroupService().getEMailGroupsForUser(userId, getOrgId3(), groupType, globallyAvail, serverSession, serverSession);
      }
      else {
         groups = getGroupService().getEMailGroups(getOrgId3(), groupType);
      }

      // No groups gives an empty map, never null, so buildListHtml always gets a map to render.
      if (!groups.isEmpty()) {
         for (final EMailGroup eMailGroup : groups) {
            // Groups of type 3 are only listed if the mobile service of the request allows it.
            if (eMailGroup.getEMailGroupTypeId() == 3 && !requestContext.getMobileService().isMobileEnabled()) {
               continue;
            }
            Map<String, Object> groupToPut = getGroupService().toMap(eMailGroup, getLanguage());
            // One pattern count call per listed group, so a long list leads to as many service
            // calls.
            groupToPut.put("numofemailpattern", getGroupService().countEMailPatterns(eMailGroup.getId(), getOrgId3()));
            // A repeated id would overwrite the earlier value but keep its first position in the
            // map.
            grouplist.put(eMailGroup.getId().toString(), groupToPut);
         }

      }

      return grouplist;
   }

   /**
    * Delete an individual email group.
    */
   private final void deleteGroup(final Long emailGroupId, final RequestContext requestContext, final Connection conn)
         throws RestException, SQLException, ServiceException {
      final boolean checkedByAccess;

      // Follows the same gate as getGroupDetails: 403 without either right, 400 for a null id,
      // then the access check only when the general delete right is missing.
      final boolean allowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup");
      final boolean allowedAccess = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup");
      if (!allowed && !allowedAccess) {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete an email group", 403);
      }
      if (emailGroupId == null) {
         throw new RestException("Cannot delete email group. Email group id is null.", 400);
      }
      final EMailGroup group = getGroupService().getEMailGroup(emailGroupId, getOrgId3());
      checkedByAccess = !allowed ? isGroupAccessible(getSessionUserId(), group, false) : true;

      if (!allowed) {
         if (!allowedAccess) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to delete an email group"), 403);
         }
         else if (!checkedByAccess) {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete this particular email group",
                  400);
         }
      }

      // Logged before the service call, so the attempt is recorded even if the delete then throws.
      Logger.logInfo("Delete email group with ID '" + emailGroupId + "'.");
      getGroupService().deleteEMailGroup(emailGroupId, getOrgId3(), false);
   }

   /**
    * Create an email group as a copy of an existing one.
    */
   private final Map<String, Object> createGroup() throws RestException, ServiceException, SQLException, ValidationException {
      // The template group's id comes from the request parameter emailgroupid, since create is
      // reached with no URL parameters. A user holding only the accessible create right must be
      // able to access the template group; otherwise the answer is 400.
      final boolean allowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup");
      final boolean allowedAccess = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup");
      if (!allowed && !allowedAccess) {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to create an email group", 403);
      }

      final Long emailGroupIdOriginal = getLongFirst("emailgroupid");
      if (emailGroupIdOriginal == null) {
         throw new RestException("Cannot create email group. No email group id was set as original.", 400);
      }

      final EMailGroup groupOriginal = getGroupService().getEMailGroup(emailGroupIdOriginal, getOrgId3());
      if (!allowed) {
         if (!allowedAccess) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to create an email group"), 403);
         }
         else if (!isGroupAccessible(getSessionUserId(), groupOriginal, false)) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to use this particular email group as a template for a new email group"),
                  400);
         }
      }

      // copyEMailGroup reads the new group's values from the address fields: street is the name,
      // city the short name, zip the description, country the sender address, state the sender SMS.
      final ContactAddressTO data = new ContactAddressTO();
      data.setCity(getRequiredParamDecoded("shortname"));
      data.setStreet(getRequiredParamDecoded("name"));
      data.setZip(getRequestParamDecoded("description"));
      data.setCountry(getRequestParamDecoded("senderaddress"));
      data.setState(getRequestParamDecoded("sendersms"));

      // The copy is made for the session user in the session org. The response is only the group
      // map, without the pattern and generic group entries that the details call adds.
      final EMailGroup copied = getGroupService().copyEMailGroup(emailGroupIdOriginal, getOrgId3(), getSessionUserId(), data);
      return getGroupService().toMap(copied, getLanguage());
   }

   /**
    * Update an individual email group.
    */
   private final Map<String, Object> updateGroup(final Long groupId, final RequestContext requestContext, final Connection conn)
         throws RestException, ServiceException, SQLException, ValidationException {

      final boolean checkedByAccess;
      // Runs the same right and access gate as delete before any of the three update branches, so
      // adding generic groups and resetting patterns are gated exactly like a field update.
      final boolean allowed = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup");
      final boolean allowedAccess = hasDataRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup");
      if (!allowed && !allowedAccess) {
         throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update an email group", 403);
      }
      if (groupId == null) {
         throw new RestException("Cannot update email group. Email group id is null.", 400);
      }

      final EMailGroup group = getGroupService().getEMailGroup(groupId, getOrgId3());
      checkedByAccess = !allowed ? isGroupAccessible(getSessionUserId(), group, false) : true;

      if (!allowed) {
         if (!allowedAccess) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to update an email group"), 403);
         }
         else if (!checkedByAccess) {
            throw new RestException(("User '" + serverSession.getUserName() + "' is not allowed to get update this particular email group"),
                  400);
         }
      }

      // A genericgroupids parameter wins over reset, and only a request with neither of them
      // updates the group's fields.
      if (hasRequestParam("genericgroupids")) {
         return addGenericGroups(groupId, requestContext, conn);
      }
      else if (hasRequestParam("reset")) {
         return resetPatterns(groupId, conn);
      }
      else {
         final String name = getRequiredParamDecoded("name");
         final String shortName = getRequiredParamDecoded("shortname");

         // Despite its name, the list collects the optional fields sent null or empty; the
         // capacity of 3 matches the three optional fields. Example: description empty, sender
         // address missing, sender SMS set gives description and senderAddress.
         final List<String> changedFields = new ArrayList<>(3);

         final String descr = getRequestParamDecoded("description");
         if (StringUtil.isNullOrEmpty(descr)) {
            changedFields.add("description");
         }

         final String senderAddress = getRequestParamDecoded("senderaddress");
         if (StringUtil.isNullOrEmpty(senderAddress)) {
            changedFields.add("senderAddress");
         }

         final String senderSms = getRequestParamDecoded("sendersms");
         if (StringUtil.isNullOrEmpty(senderSms)) {
            changedFields.add("senderSms");
         }

         final EMailGroup groupUpdate = new EMailGroup();
         groupUpdate.setName(name);
         groupUpdate.setShortName(shortName);
         groupUpdate.setDescription(descr);
         groupUpdate.setSenderAddress(senderAddress);
         groupUpdate.setSenderSms(senderSms);
         // The session user id is stored as batch id, and the current time as the modification
         // date, on the update object.
         groupUpdate.setBatchId(getSessionUserId());
         groupUpdate.setModifiedDate(new Date());

         // Selected attributes are set only when at least one optional field was empty, so
         // applyUpdate sees null in the other case.
         if (!changedFields.isEmpty()) {
            groupUpdate.setSelectedAttributes(changedFields.toArray(new String[0]));
         }

         getGroupService().saveEMailGroup(groupId, groupUpdate, getOrgId3());
         // The response is the group as loaded before the save, overlaid with the update values;
         // nothing is read back from the service after saving.
         return applyUpdate(getGroupService().toMap(group, getLanguage()), groupUpdate);
      }
   }

   /**
    * Lays the set values of the update over the group map. Fields listed as selected attributes
    * were sent empty and are written as null, so they are cleared in the map as well.
    */
   private final Map<String, Object> applyUpdate(final Map<String, Object> groupMap, final EMailGroup groupUpdate) {
      // The default conversion of the update object is laid over the loaded map first; the second
      // step then covers only the fields listed as selected attributes.
      groupMap.putAll(BaseDao.toMap(groupUpdate));
      final String[] cleared = groupUpdate.getSelectedAttributes();
      // Null when every optional field had a value, because updateGroup sets selected attributes
      // only for a non-empty list.
      if (cleared != null) {
         groupMap.putAll(BaseDao.toMap(groupUpdate, cleared, true, false, true));
      }
      return groupMap;
   }

   /**
    * Replaces all generic group mappings of the email group: existing ones are deleted first, then
    * one mapping is created per id in the request. A missing or empty id list therefore leaves the
    * group with no mappings.
    */
   private final Map<String, Object> addGenericGroups(final Long groupId, final RequestContext requestContext, final Connection conn)
         throws RestException, SQLException, ServiceException {

      //Retrieve generic group ids from request.
      final List<Long> genericGroupIds = getLongList("genericgroupids");
      final Long orgId = getOrgId3();

      //Remove existing mappings.
      final EMailGroupService service = getGroupService();
      // Runs before the new mappings are created; reversing the order would remove the mappings
      // just added.
      service.deleteGroupUserGroupMappings(groupId);

      //Add new generic groups for email group.
      if (CollectionUtils.isNotEmpty(genericGroupIds)) {
         for (final Long genericGroupId : genericGroupIds) {
            service.createGroupUserGroupMapping(groupId, genericGroupId, orgId);
         }
      }

      //Evict cache.
      evictCache();

      //Return details map.
      return getGroupDetails(groupId, requestContext, conn);
   }

   /**
    * For each pattern of the group that has both a type and a language, the default for that type,
    * language, group and org is loaded. Subject, body, description and format are then overwritten
    * from the first loaded default; a type and language with no default leaves the pattern as it
    * is. Patterns missing a type or language are deleted. After that, the default pattern of every
    * pattern type seen is checked.
    */
   private final Map<String, Object> resetPatterns(final Long groupId, final Connection conn)
         throws RestException, SQLException, ServiceException {
      final EMailGroup emailGroup = getGroupService().getEMailGroup(groupId, getOrgId3());
      // One timestamp is shared by all patterns reset in this call, so they carry the same
      // modification date.
      final Date now = new Date();
      final Long userId = getSessionUserId();

      final List<EMailPattern> patterns = getGroupService().getEMailPatterns(groupId, null, false, getOrgId3());
      for (final EMailPattern pattern : patterns) {
         if (pattern.getEMailPttrnTypeId() != null && pattern.getLanguageId() != null) {
            // The language id is unboxed with intValue only after the null check above, so no
            // unboxing of null happens here.
            final List<EMailPattern> loadedPatterns = DefaultEMailGroup.loadEMailPatterns(pattern.getEMailPttrnTypeId(), pattern.getLanguageId().intValue(),
                  emailGroup.getId(), emailGroup.getOrgId(), conn);
            if (loadedPatterns.isEmpty()) continue;
            Logger.logSevere("Reset email pattern " + pattern + " and update with values loaded from server jar.");
            final EMailPattern resetPattern = loadedPatterns.get(0);

            // Only content fields and modification stamps are set on the new object, which is
            // saved under the stored pattern's id.
            final EMailPattern emailPattern = new EMailPattern();
            emailPattern.setSubject(resetPattern.getSubject());
            emailPattern.setEmailBody(resetPattern.getEmailBody());
            emailPattern.setDescription(resetPattern.getDescription());
            emailPattern.setOldFormat(resetPattern.getOldFormat());
            emailPattern.setModifiedDate(now);
            emailPattern.setModifiedBy(userId);

            getGroupService().saveEMailPattern(pattern.getId(), emailPattern, getOrgId3());
         }
         else {
            Logger.logSevere("Delete email pattern " + pattern + " because email pattern type or language id is null.");
            getGroupService().deleteEMailPatterns(pattern.getId(), getOrgId3());
         }
      }

      // Check the default email pattern of each pattern type in use.
      final Long orgId = getOrgId3();
      // A set, so each type is checked once even when several languages share it. Example: type 5
      // in two languages and type 7 in one give two checks. It is built from the list read before
      // the loop, so types of patterns deleted above are included.
      final Set<Integer> checkedEMailPatternType = patterns.stream().map(EMailPattern::getEMailPttrnTypeId).collect(Collectors.toSet());
      for (final Integer pType : checkedEMailPatternType) {
         try {
            DefaultEMailGroup.ensureEMailPattern(groupId, pType, null, orgId, conn);
         }
         catch (final IOException | ServiceException | SQLException ex) {
            // Any failure of a check is wrapped as a server error naming the pattern type and
            // group id, which stops the remaining checks.
            throw serverErrorWithCause("Cannot check default email pattern " + pType + " in email group with Id '" + groupId + "'", ex);
         }
      }

      // Built from the group as loaded at the start, limited to its default attributes.
      return BaseDao.toMap(emailGroup, emailGroup.defAttributes(), false, true, false);
   }

   @Override
   protected void handleRequest(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException {

      Long groupType;
      Long userId;
      // Two or four parameters select a list filtered by type and, when given, by user. One
      // parameter selects the details of a group, and none selects the list of all types; any
      // other count is rejected.
      if ((getParamCount() == 2) || (getParamCount() == 4)) {
         // A numeric type id is tried first; only when it is absent is the type taken from an enum
         // name.
         groupType = getLongParamByName("EMailGroupTypeId");
         if (groupType == null) {
            // The type is given either by numeric id or by enum name. An unknown or missing name
            // is answered with 400.
            final EMailGroupType2.GroupType grpType;
            try {
               grpType = EMailGroupType2.GroupType.valueOf(getStringParam("EMailGroupType"));
            }
            catch (final IllegalArgumentException | NullPointerException ex) {
               throw new RestException("Cannot get list of email groups. Unknown email group type.", 400, ex);
            }
            // The enum's id is widened to long so both ways of naming the type reach the list
            // methods as the same kind of value.
            groupType = (long) grpType.getId();
         }

         userId = getLongParamByName("User");
         // A user parameter switches to the per-user list with its own-user-or-general-right rule;
         // without it, the rights-based list of getGroupList applies.
         if (userId != null) {
            result = getGroupListForUser(userId, groupType, requestContext, conn);
         }
         else {
            result = getGroupList(groupType, requestContext, conn);
         }
      }
      else if (getParamCount() == 1) {
         final Long emailGroupIdParam = getLongParamByName("EMailTemplateGroup");
         result = getGroupDetails(emailGroupIdParam, requestContext, conn);
      }
      else if (getParamCount() == 0) {
         result = getGroupList(null, requestContext, conn);
      }
      else {
         throw wrongParameterCount();
      }
   }

   @Override
   protected void handleUpdate(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException {
      // One parameter updates the named group, and none creates a copy; in both cases a validation
      // failure is answered with 400 and its message.
      if (getParamCount() == 1) {
         final Long emailGroupIdParam = getLongParamByName("EMailTemplateGroup");
         try {
            result = updateGroup(emailGroupIdParam, requestContext, conn);
         }
         catch (final ValidationException ex) {
            throw new RestException(ex.getMessage(), 400, ex);
         }
      }
      else if (getParamCount() == 0) {
         try {
            result = createGroup();
         }
         catch (final ValidationException ex) {
            throw new RestException(ex.getMessage(), 400, ex);
         }
      }
      else {
         throw wrongParameterCount();
      }
   }

   @Override
   protected void handleDelete(final RequestContext requestContext, final Connection conn)
         throws SQLException, ServiceException, RestException {
      // Deletion needs exactly the group id parameter; result is not set here.
      if (getParamCount() == 1) {
         final Long emailGroupIdParam = getLongParamByName("EMailTemplateGroup");
         deleteGroup(emailGroupIdParam, requestContext, conn);
      }
      else {
         throw wrongParameterCount();
      }
   }

   private static final Set<Integer> supportedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return supportedMethods;
   }

   @Override
   public StringBuilder getEmptyHtml() {
      // Relies on result having been filled by a handler before this call: URL parameters give the
      // details page, otherwise the map is rendered as a list.
      if (hasUrlParams()) {
         return buildDetailsHtml();
      }
      else {
         return buildListHtml();
      }
   }

   private final StringBuilder buildListHtml() {
      return renderMap(result, "emailgroup", true);
   }

   private final StringBuilder buildDetailsHtml() {
      // The template is first filled from the flat group values. The generic group block, the
      // pattern list and the default sender address are put in afterwards in a second replacement
      // pass.
      StringBuilder buf = getPattern("pattern/pattern_emailgroup_details.html");

      // Transfer group details into page.
      StringUtil.replacePatternsFlagged(buf, toStringMap(result), true);

      final StringBuilder userGroupItem;
      // The generic group editor and its labels are rendered only when the details call set
      // userCanEdit; otherwise its placeholder is replaced with an empty string.
      if (ObjectUtils.isTrue((Boolean) result.get("userCanEdit"))) {
         userGroupItem = HtmlPage.renderGenericGroups(this, MapUtils.getMap(result, "genericgroups"));

         // Insert default translations.
         final Map<String, String> labelMapping = new HashMap<>();
         // Both labels are looked up by message key so the block appears in the request language.
         labelMapping.put("%genUserGroupListHeader%", translateWith("50011875"));
         labelMapping.put("%assignGenUserGroupHeader%", translateWith("50010799"));

         StringUtil.replacePatternsFlagged(userGroupItem, labelMapping, false);
      }
      else {
         userGroupItem = new StringBuilder();
      }

      // Transform pattern list into string.
      final Map<String, Object> storedPatterns = MapUtils.getMap(result, "emailpattern");
      // emailpattern is null when the group has no patterns, so an empty map is used and an empty
      // list is rendered.
      final Map<String, Object> emailPatterns = storedPatterns != null ? storedPatterns : new HashMap<>();
      final StringBuilder html = patternHandler.renderTemplates(emailPatterns.values(), true);

      final Map<String, String> replacementMap = new HashMap<>();
      replacementMap.put("%emailpatternlist%", html.toString());
      replacementMap.put("%genericgroupsitem%", userGroupItem.toString());
      // The sender address is escaped before it goes into the HTML template.
      replacementMap.put("%defaultsenderaddress%", StringUtil.escapeXmlUmlauts((String) result.get("defaultsenderaddress")));

      StringUtil.replacePatternsFlagged(buf, replacementMap, false);
      return buf;
   }

   private final EMailGroupService getGroupService() throws RestException {
      // Looked up from the service locator on every call; this class keeps no reference to the
      // service.
      return ServiceLocator.getInstance().getService(EMailGroupService.class);
   }
}

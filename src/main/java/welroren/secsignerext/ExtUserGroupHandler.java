/*
 * Manages external user groups, meaning groups tied to a provider id and a type id, within the
 * caller's org. Each one can be bound to local user groups and gets a companion generic user group
 * that carries seal links. A GET without URL parameters lists groups, optionally filtered by
 * provider; a GET with an id returns the group's details merged with the seals and seal links of
 * its generic group. An update without an id creates a group from request parameters; with an id
 * it either rebinds local groups or rewrites the group's fields. A delete removes every id in the
 * first URL parameter. Creation and deletion call the hooks of each GroupExtension in `extensions`
 * on the same connection, and every change commits and then evicts the cache. getEmptyHtml renders
 * dialogs from the `result` map left by the handlers, relying on its "seals", "links",
 * "usergroupID" and "mappedlocalusergroups" keys.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtUserGroup;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.SoftSignUserGrp;

public class ExtUserGroupHandler extends RestRequest {
    
  /**
   * createExtUserGroup calls validateCreate before anything is written and afterCreate after the
   * insert, both before the commit. deleteExtUserGroup calls afterDelete after the local bindings
   * are removed and before the group row is deleted, so a hook still sees the group in the
   * database.
   */
  private interface GroupExtension {
    
    /** Throws a RestException if the current user does not have all required data rights to create an
     * ExtUserGroup of the extended kind.
     */
    void validateCreate(RequestContext requestContext, Connection connection)
        throws RestException;
    
    /** Adapts the given dialog HTML template for creation/update of an ExtUserGroup to match the
     * extension.
     */
    StringBuilder decorateDialog(StringBuilder dialog);
    
    /** Creates extension-specific business objects for the freshly created ExtUserGroup.
     */
    void afterCreate(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) throws RestException, ServiceException, SQLException, DatabaseException;
    
    /** Deletes extension-specific business objects for the ExtUserGroup.
     */
    void afterDelete(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) throws ServiceException;
    
  }

  private class NoOpExtension implements GroupExtension {
    
    @Override
    public void validateCreate(RequestContext requestContext, Connection connection) {}

    @Override
    public StringBuilder decorateDialog(StringBuilder dialog) {
      return dialog;
    }

    @Override
    public void afterCreate(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) {}

    @Override
    public void afterDelete(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) {}
    
  }
  
  private class PinAccountExtension implements GroupExtension {
    
    @Override
    public void validateCreate(RequestContext requestContext, Connection connection)
        throws RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.PINAccount.createPINAccount")) {
        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
            + "create pin account.", 403);
      }
      if (!hasDataRight("welroren.secsignid.rest.v1.User.updateUserRole")) {
        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
            + "update members of user groups.", 403);
      }
    }

    @Override
    public StringBuilder decorateDialog(StringBuilder dialog) {
      return getTemplate("pattern/pattern_extusergroup_dialog_create_update_pinaccount.html");
    }

    @Override
    public void afterDelete(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) {}

    @Override
    public void afterCreate(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) throws RestException, ServiceException, SQLException, DatabaseException {
      UserRoleDao userRoleDao = new UserRoleDao(requestContext, getRequestContext());
      Pin pin = createPinAccount(group, requestContext, connection);
      // Get OrgID
      Long orgId = getOrgId3();
      
      List<Long> internalGroupIds = new UserGroupBindingDao(requestContext, getRequestContext()).getUserGroupIds(group.getId(), connection);
      
      if (CollectionUtils.isNotEmpty(internalGroupIds)) {
          for (Long userGroupId : internalGroupIds) {
            ExtUserGroupHandler.checkResult(userRoleDao.updateUserRole(pin.getUserIdId(), userGroupId, orgId, connection));
          }
      }
      String[] extUserAttributes = StringUtil.splitString(
              getRequestParam("extuserattributes"), ',');
      addExtUserAttributes(pin, group, extUserAttributes, requestContext, connection); 
    }
    
    private final Pin createPinAccount(ExtUserGroup group, RequestContext requestContext, Connection connection)
        throws RestException, ServiceException, SQLException {
      ReqCreateAccount reqCreateAccount = buildAccountRequest(group, requestContext, connection);
      UserId userId = new UserId();
      userId.setId(getSessionUserId());
      Long sessionOrgId = getOrgId3();
      UserIdManager userIdManager = new UserIdManager(requestContext, getRequestContext());
      ResCreateAccount resCreateAccount;
      try {
        resCreateAccount = userIdManager.createAccount(connection, userId, sessionOrgId, reqCreateAccount);
        checkResult(resCreateAccount);
      } catch (SQLException e) {
        throw new ServiceException("Error while creating new pin account", e);
      }
      return resCreateAccount.getPin();
    }

    private final ReqCreateAccount buildAccountRequest(ExtUserGroup group, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException {
      String accountName = group.getLoginName();
      String pin = AuthService.generatePin(28);
      ReqCreateAccount reqCreateAccount = new ReqCreateAccount();
      reqCreateAccount.setAccount(accountName);
      reqCreateAccount.setPIN(pin);
      reqCreateAccount.setOrgShortName(requestContext.getOrgShortName(getOrgId3(), connection));
      return reqCreateAccount;
    }
    
    private final void addExtUserAttributes(Pin pin, ExtUserGroup group, String[] extUserAttributes, 
            RequestContext requestContext, Connection connection)
        throws ServiceException, SQLException, DatabaseException {
      if (extUserAttributes.length == 0) {
          throw new ServiceException("Mandatory field extUserAttributes must not be empty");
      }
      List<ExtAppUser> extAppUsers = new ArrayList<>();
      for(String extUserAttribute: extUserAttributes) {
        ExtAppUser extAppUser = new ExtAppUser();
        extAppUser.setUserIdId(pin.getUserIdId());
        if(group.isLdap()){
            extAppUser.setExtLdapDirId(group.getProviderId());
        }
        if(group.isOidc()){
            extAppUser.setOidcIdentityProvId(group.getProviderId());
        }
        extAppUser.setExtUserAttribute(extUserAttribute);
        extAppUsers.add(extAppUser);
      }
      ExtAppUserDao extAppUserDao = new ExtAppUserDao(requestContext, getRequestContext());
      extAppUserDao.saveAll(new ArrayList<>(extAppUsers), connection);
    }

  }
  
  /**
   * Keeps a generic user group referenced by the external group's id under reference kind 2L.
   * getSealsAndLinks resolves the same reference later to find that group's seal links.
   */
  private class GenericUserGroupExtension implements GroupExtension {

    @Override
    public void validateCreate(RequestContext requestContext, Connection connection)
        throws RestException {
      // Required in addition to the createExtUserGroup right that createExtUserGroup checks
      // itself.
      if (!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup")) {
        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
            + "create a generic user group.", 403);
      }
    }

    @Override
    public StringBuilder decorateDialog(StringBuilder dialog) {
      return dialog;
    }

    @Override
    public void afterCreate(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) throws ServiceException, DatabaseException, SQLException {
      GenericUserGroupDao groupDao = new GenericUserGroupDao(requestContext, daoConfig);
      // Must use the same 2L kind and external group id that getSealsAndLinks passes to
      // findByReference, or the details view cannot locate this generic group.
      groupDao.getOrCreate(2L, 
          group.getId(), group.getName(), getOrgId3(), connection);
    }

    @Override
    public void afterDelete(ExtUserGroup group, RequestContext requestContext, DaoConfig daoConfig,
        Connection connection) throws ServiceException {
      GenericUserGroupDao groupDao = new GenericUserGroupDao(requestContext, getRequestContext());
      // Runs while the external group row still exists, because deleteExtUserGroup deletes that
      // row only after all afterDelete hooks.
      groupDao.deleteExternalBound(group.getId(), getOrgId3(), connection);
    }
    
  }
  
    /**
     * Create and delete call hooks in list order. Collections.singletonList is immutable, so
     * supporting another extension means changing this construction rather than adding to the
     * list.
     */
    private List<GroupExtension> extensions = Collections.singletonList(new GenericUserGroupExtension());

  /** Throws a RestException (403) if the PKI response reports a non-zero status code. */
  static void checkResult(SecPKIResponse response) throws RestException {
    checkStatus(response.getStatusCode(), response.getStatusMsg());
  }

  static void checkResult(ResCreateAccount response) throws RestException {
    // A null status code counts as 0, which means success. Any other value is passed to
    // checkStatus.
    checkStatus(response.getStatusCode() == null ? 0 : response.getStatusCode(), response.getStatusMsg());
  }

  /**
   * The group name is stored under both "name" and "extusergroupname". extusergrouptypename is
   * null when the type id is null; otherwise it is resolved from the id's int value.
   */
  private static Map<String, Object> toDetailMap(ExtUserGroup group, ExtUserGroupMapper extGroupDao, Connection connection) {
    Map<String, Object> detailMap = new HashMap<>();
    detailMap.put("id", group.getId());
    detailMap.put("name", group.getName());
    detailMap.put("extusergroupname", group.getName());
    detailMap.put("loginname", group.getLoginName());
    detailMap.put("extusergrouptypeid", group.getTypeId());
    detailMap.put("extusergrouptypename",
        group.getTypeId() == null ? null : ExternalUserGroupTypeDao.getProviderName(group.getTypeId().intValue()));
    detailMap.put("extusergroupprovid", group.getProviderId());
    return detailMap;
  }

  private static void checkStatus(int statusCode, String statusMsg) throws RestException {
    // Any non-zero code, negative ones included, fails with 403. For example, code 5 with message
    // "x" gives "Request failed with status code 5: x".
    if (statusCode != 0) {
      throw new RestException("Request failed with status code " + statusCode + ": " + statusMsg, 403);
    }
  }
    
    
  // -------------------------------------------------------------------------
  // Request Management
  // -------------------------------------------------------------------------

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // For a single group, the seal map is merged into the detail map. When getSealsAndLinks
        // returns its empty map, `result` gets no "links" key, and renderUpdateDialog then removes
        // the seal section.
        if(hasUrlParams()) {
            Long groupId = getLongParam(0);
            result = getGroupDetails(groupId, requestContext, connection);
            // putAll needs a mutable `result`; getGroupDetails returns a HashMap.
            result.putAll(getSealsAndLinks(groupId, requestContext, connection));
        } else {
            result = getGroupList(requestContext, connection);
        }
        
    }
    
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // With an id, update means rebinding or editing an existing group, and a DatabaseException
        // is rewrapped with that id in the message. Without an id, a new group is created and its
        // detail map becomes `result`.
        if(hasUrlParams()) {
            Long id = getLongParam(0);
            try {
                updateGroupMapping(id, requestContext, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot update the group mapping of the external user group " + id + ".", e);
            }
        } else {
            result = createExtUserGroup(requestContext, connection);
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if(hasUrlParams()) {
            // deleteExtUserGroup commits after each id, so if a later id fails, the earlier
            // deletions stay committed. A null array deletes nothing but still commits and evicts.
            Long [] ids = getLongArrayParam(0);
            if (ids != null) {
              for (Long id : ids) {
                  deleteExtUserGroup(id, requestContext, connection);
              }
            }
            requestContext.commit(connection);
            evictCache();
        } else {
            throw wrongParameterCount();
        }
    }

    
  /** If the request parameter update is "groups", replaces the mapping of local groups to an
   * ExtUserGroup using the content of the arrays groups and groupid. As the group IDs may be unknown
   * to the calling client, group names in the groups array are used to identify the desired
   * mapping. Otherwise the ExtUserGroup itself is updated from the request parameters.
   */
  private final void updateGroupMapping(Long id, RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException, DatabaseException {
    // The right is checked before any parameter is read and applies to both branches.
    if (!hasDataRight("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups")) {
      throw new RestException("User '" + CurrentUser.getUserName()
          + "' is not allowed to update ext group mapping.", 403);
    }
    // Only the exact value "groups" selects rebinding. A missing or different "update" value edits
    // the group's own fields.
    boolean providerUpdate = "groups".equals(getRequestParam("update"));
    if (providerUpdate) {
        ExtUserGroup extGroup = new ExtUserGroupMapper(requestContext, getRequestContext()).findById(id, connection);
        if (extGroup == null) {
            throw itemNotFound("ExtUserGroup", id);
        }
        // A group belonging to another org is refused with 403 even when the caller holds the
        // right.
        if (!extGroup.getOrgId().equals(getOrgId3())) {
            throw new RestException("User '" + CurrentUser.getUserName()
                + "' is not allowed to update ext group mapping of another org.", 403);
        }
        UserGroupBindingDao bindingDao = new UserGroupBindingDao(requestContext, getRequestContext());
        // All existing bindings are removed before the new lists are read, so the mapping is
        // replaced. If both lists are empty, the group ends up with no bindings.
        bindingDao.removeAllForGroup(id, connection);
        List<String> groups = getStringList("groups");
        List<Long> groupIds = getLongList("groupid");
        // Names take precedence: when "groups" is non-empty, "groupid" is ignored. Names not found
        // in the caller's org are skipped, so groups=["A","Missing"] binds only A.
        if (CollectionUtils.isNotEmpty(groups)) {
            Long orgId = getOrgId3();
            UserGroupDao userGroupDao = new UserGroupDao(requestContext, getRequestContext());
            UserGroup userGroup;
            for (String name : groups) {
              userGroup = userGroupDao.findByName(name, orgId, connection);
              if (userGroup != null) {
                bindingDao.bind(userGroup.getId(), id, connection);
              }
            }
        } else if (CollectionUtils.isNotEmpty(groupIds)) {
            // Ids are bound as given, with no lookup against the caller's org.
            for (Long userGroupId : groupIds) {
              bindingDao.bind(userGroupId, id, connection);
            }
        }
        evictCache();
    } else {
      ExtUserGroup group = readExtUserGroup();
      // ownerGroup carries only the id and the caller's org and is passed to updateMatching as the
      // match target, while `group` carries the new values read from the request.
      ExtUserGroup ownerGroup = new ExtUserGroup();
      ownerGroup.setId(id);
      ownerGroup.setOrgId(getOrgId3());
      ExtUserGroupMapper userGroupDao = new ExtUserGroupMapper(requestContext, getRequestContext());
      try {
          userGroupDao.updateMatching(group, ownerGroup, connection);
      } catch (DatabaseException ex) {
          // A DatabaseException during the field update becomes a 500 that carries the database
          // message.
          throw new RestException("External user group could not be updated: " + ex.getMessage(),
              500, ex);
      }
    }
    // Commits whichever branch ran. The rebind branch also evicted the cache earlier, inside its
    // own block.
    requestContext.commit(connection);
    evictCache();
  }  

    /** Deletes an existing external user group.
     */
  private final void deleteExtUserGroup(@NotNull Long id, RequestContext requestContext, Connection connection)
      throws ServiceException, SQLException, RestException {
    // A null id fails with NullPointerException before the data right is even checked.
    Objects.requireNonNull(id, "Cannot delete ExternalUserGroup. Given ID must not be null.");
    if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup")) {
      throw new RestException("User '" + CurrentUser.getUserName()
          + "' is not allowed to delete ExternalUserGroups.", 403);
    }
    ExtUserGroupMapper extGroupDao = new ExtUserGroupMapper(requestContext, getRequestContext());
    ExtUserGroup extGroup = extGroupDao.findById(id, connection);
    if (extGroup == null) {
      throw itemNotFound("ExtUserGroup", id);
    }
    if (!extGroup.getOrgId().equals(getOrgId3())) {
      throw new RestException("User '" + CurrentUser.getUserName()
          + "' is not allowed to delete ExternalUserGroups of another org.",
          403);
    }
    Logger.logInfo("Deleting ExternalUserGroup with ID '" + id + "'.");
    UserGroupBindingDao bindingDao = new UserGroupBindingDao(requestContext, getRequestContext());
    // Order matters: bindings go first, then extension cleanup, then the group row. The deletion
    // is committed only after all three succeed.
    bindingDao.removeAllForGroup(id, connection);
    for (GroupExtension extension : extensions) {
      extension.afterDelete(extGroup, requestContext, getRequestContext(), connection);
    }
    extGroupDao.delete(extGroup, connection);
    requestContext.commit(connection);
    evictCache();
  }

    /** Retrieves details for an existing external user group.
     */
    private final Map<String, Object> getGroupDetails(Long id, RequestContext requestContext, Connection connection)
            throws RestException, SQLException, ServiceException {
        // The data right is checked before the group is loaded.
        if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
                    + "get details of a external user group.", 403);
        }
        
        ExtUserGroupMapper extGroupDao = new ExtUserGroupMapper(requestContext, getRequestContext());
        ExtUserGroup extGroup = extGroupDao.findById(id, connection);
        if (extGroup == null) {
            throw itemNotFound("ExtUserGroup", id);
        }
        // A group from another org is refused with 403 even though it exists.
        if (!extGroup.getOrgId().equals(getOrgId3()))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
                    + "get details of a external user group of another org.", 403);
        }
        Map<String, Object> map = toDetailMap(extGroup, extGroupDao, connection);
        UserGroupBindingDao bindingDao = new UserGroupBindingDao(requestContext, getRequestContext());
        // Local groups are keyed by name, so two bound groups with the same name keep only the
        // last one. When no group is bound, the key is still set, to null, so the dialog always
        // finds it.
        List<UserGroup> userGroups = bindingDao.findUserGroups(id, getOrgId3(), connection);
        
        // User group mapping
        if(!userGroups.isEmpty()) {
            Map<String, Object> mappedLocalUserGroups = new HashMap<>();
            for(UserGroup userGroup: userGroups) {
                Map<String, Object> userGroupMap = toUserGroupMap(userGroup, connection);
                mappedLocalUserGroups.put(userGroup.getName(), userGroupMap);
            }
            map.put("mappedlocalusergroups", mappedLocalUserGroups);
        } else {
            map.put("mappedlocalusergroups", null);
        }
        
        return map;
    }
        
  /** Returns a nested map comprising a) details of all SoftSignUnits of the request's org and
   * b) details of all SoftSignUserGroupLinks for the group matching the given ID.
   * The SoftKey details are nested below their respective ID. Set flags indicate whether a seal is
   * linked to the group and whether it is tagged as main seal.
   */
  @NotNull
  private final Map<String, Object> getSealsAndLinks(@NotNull Long groupId,
      RequestContext requestContext, Connection connection) throws ServiceException, SQLException {
    // groupId is the external group's id. findByReference with kind 2L translates it into the id
    // of the generic user group created by GenericUserGroupExtension, and that id is what seal
    // links are stored under.
    Objects.requireNonNull(groupId, "Given group ID must not be null.");
    GenericUserGroupDao groupDao = new GenericUserGroupDao(requestContext, null);
    Long userGroupId = groupDao.findByReference(2L, groupId,
        getOrgId3(), connection).getId();
    SoftSignUnitDao sealDao = new SoftSignUnitDao(requestContext, null);
    SoftSignUserGrpService linkService = new SoftSignUserGrpService(requestContext, null);
    /* Request all SoftKeys and all existing links for the group at once. */
    List<SoftSignUnit> seals = sealDao.findByOrgId(getOrgId3(), false, connection);
    // All seals of the caller's org and all links of the generic group are read in two queries.
    // When both lists are empty, an immutable empty map is returned and no "links" key reaches
    // `result`.
    List<SoftSignUserGrp> links = linkService.findByGroupId(userGroupId, connection);
    if (seals.isEmpty() && links.isEmpty())
        return Collections.emptyMap();
    // Map SealUnits as a prerequisite for further processing.
    Map<Long, Map<String, Object>> usableSeals = mapSeals(seals, requestContext);
    /* Take usable SealUnits as input and mark linked ones as linked, with their link ID and main
     * flag. */
    Map<Long, Map<String, Object>> linkedSealsMap = new HashMap<>(usableSeals);
    // Map existing SealLinks by their respective ID.
    Map<Long, Map<String, Object>> linkMap = new HashMap<>();
    
    // Each link gets an entry keyed by link id: a copy of its seal's fields plus softSignUnitID
    // and main. The seal's own entry is marked linked with linkID and main. The outer map copy
    // shares its inner maps with usableSeals, so these puts change usableSeals too, and a second
    // link to the same seal copies the added keys.
    for (SoftSignUserGrp link : links) {
      Map<String, Object> linkedSeal = new HashMap<>(usableSeals.get(link.getSoftSignUnitId()));
      linkedSeal.put("softSignUnitID", link.getSoftSignUnitId());
      linkedSeal.put("main", link.getMain());
      linkMap.put(link.getId(), linkedSeal);
      linkedSealsMap.get(link.getSoftSignUnitId())
          .put("linked", Boolean.TRUE);
      linkedSealsMap.get(link.getSoftSignUnitId()).put("linkID", link.getId());
      linkedSealsMap.get(link.getSoftSignUnitId()).put("main", link.getMain());
    }
    // Remove SealUnits that are inactive and do not have links.
    linkedSealsMap.entrySet().removeIf(e
    -> {
      // Only seals explicitly marked inactive and left without a link are dropped. For example,
      // seal 3 with active=false and no link is removed, while seal 4 with active=false and a link
      // stays.
      Map<String, Object> soft = e.getValue();
      return soft.containsKey("active") && Boolean.FALSE.equals(soft.get("active"))
          && !soft.containsKey("linked");
    });

    // renderUpdateDialog takes these three keys back out of `result`.
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("seals", linkedSealsMap);
    resultMap.put("links", linkMap);
    resultMap.put("usergroupID", userGroupId);
    return resultMap;
  }
    
  /** Maps the state of a list of SoftKeys to a map of maps, keyed by the SoftKey IDs.
   */
  private final Map<Long, Map<String, Object>> mapSeals(List<SoftSignUnit> softkeys, RequestContext requestContext) {
    // Entries are keyed by seal id with subject, description, validity bounds and active flag. A
    // RestException while reading a seal's certificate subject is logged and replaced by
    // "Unknown", so one unreadable certificate does not fail the whole listing.
    Map<Long, Map<String, Object>> resultMap = new HashMap<>();
    Map<String, Object> sealMap;
    String subject;
    for (SoftSignUnit seal : softkeys) {
      sealMap = new HashMap<>();
      try {
        subject = ServiceLocator.getInstance().getService(CertificateService.class).getSubject(seal);
        sealMap.put("subject", subject);
      } catch (RestException secCommEx) {
        Logger.logError("Could not parse certificate for seal with ID " + seal.getId());
        sealMap.put("subject", "Unknown");
      }
      sealMap.put("description", seal.getDescription());
      sealMap.put("validnotbefore", seal.getValidNotBefore());
      sealMap.put("validnotafter", seal.getValidNotAfter());
      sealMap.put("active", seal.isActive());
      resultMap.put(seal.getId(), sealMap);
    }
    return resultMap;
  }
  
  private final List<Map<String, Object>> toGroupList(@NotNull Map<Long, Object> groupsMap) {
    Objects.requireNonNull(groupsMap, "Given map must not be null.");
    // Casts the link map's values to field maps without a check. Each entry is copied and gains
    // softSignUserGrpID set to its link id, and list order follows HashMap iteration.
    Map<Long, Map<String, Object>> linksMap = (Map) groupsMap;
    List<Map<String, Object>> groupList = new ArrayList<>();
    for (Map.Entry<Long, Map<String, Object>> entry : linksMap.entrySet()) {
      Long id = entry.getKey();
      Map<String, Object> linkMap = entry.getValue();
      Map<String, Object> group = new HashMap<>(linkMap);
      group.put("softSignUserGrpID", id);
      groupList.add(group);
    }
    return groupList;
  }
  
  /** Renders the linked seals as HTML list view, one row per map in the given list (fields:
   * subject, description, validnotbefore, validnotafter, main and softSignUnitID).
   */
  
  private final StringBuilder renderSeals(@NotNull List<Map<String, Object>> seals) {
    // Each row is a fresh copy of the item template with its placeholders filled. The validity
    // values are converted with toString, so every row needs both dates. main TRUE becomes
    // "checked", and the details link is built from softSignUnitID.
    Objects.requireNonNull(seals, "Given list must not be null.");
    StringBuilder linksContainer = new StringBuilder(getTemplate("pattern/pattern_listview_start.html"));
    linksContainer.append(getTemplate("pattern/pattern_usergroup_details_seals_listhead.html"));
    StringBuilder linksItem = getTemplate("pattern/pattern_usergroup_details_seals_listitem.html");
    for (Map<String, Object> group : seals) {
      Map<String, String> replacements = new HashMap<>();
      replacements.put("%subject%", (String) group.get("subject"));
      replacements.put("%description%", (String) group.get("description"));
      replacements.put("%validfrom%", group.get("validnotbefore").toString());
      replacements.put("%validto%", group.get("validnotafter").toString());
      replacements.put("%checked%",
          Boolean.TRUE.equals(group.get("main")) ? "checked" : "");
      replacements.put("%details_url%", "/rest/v1/SoftKey/" + group.get("softSignUnitID"));
      StringBuilder listItem = new StringBuilder(linksItem);
      StringUtil.replacePatterns(listItem, replacements);
      linksContainer.append(listItem);
    }
    linksContainer.append(getTemplate("pattern/pattern_listview_end.html"));
    return linksContainer;
  }
    
    /**
     * Creates a new external user group from the request parameters.
     */
    private final Map<String, Object> createExtUserGroup(RequestContext requestContext, Connection connection) throws RestException {
      // The base right and every extension's validateCreate run before anything is written, so a
      // missing right leaves the database untouched.
      if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup")) {
        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
            + "create an external user group.", 403);
      }
      for (GroupExtension extension : extensions) {
        extension.validateCreate(requestContext, connection);
      }
      // Read outside the try, so parameter errors keep their 400 status. Any exception after this
      // point, RestException included, is rethrown as a 500.
      ExtUserGroup group = readExtUserGroup();
      ExtUserGroupMapper extGroupDao = new ExtUserGroupMapper(requestContext, getRequestContext());
      try {
        extGroupDao.insert(group, connection);
        Logger.logSevere("New external user group " + group.getName() + " was created explicitly");
        for (GroupExtension extension : extensions) {
          extension.afterCreate(group, requestContext, getRequestContext(), connection);
        }
        // Bind local group to created extgroup
        Long userGroupId = getLongFirst("usergroupid");
        // Only the first "usergroupid" value is used. When it is absent, the new group is left
        // unbound.
        if (userGroupId != null) {
            UserGroupBindingDao bindingDao = new UserGroupBindingDao(requestContext, getRequestContext());
            bindingDao.bind(userGroupId, group.getId(), connection);
        }
        // Reached only when the insert, every afterCreate hook and the optional binding have all
        // succeeded.
        requestContext.commit(connection);
        evictCache();
        return toDetailMap(group, extGroupDao, connection);
      } catch (Exception ex) {
        throw new RestException("External user group could not be created: " + ex.getMessage(),
            500, ex);
      }
    }

    /**
     * Reads name, typeId and provId from request parameters into new ExtUserGroup object
     */
    private final ExtUserGroup readExtUserGroup() throws RestException {
      // The type id is optional: missing or empty leaves it null, and an unparsable value gives
      // 400.
      Long extUserGroupTypeId = null;
      try {
        String extUserGroupTypeIdString = getRequestParam("extusergrouptypeid");
        if (!StringUtil.isNullOrEmpty(extUserGroupTypeIdString)) {
          extUserGroupTypeId = Long.valueOf(extUserGroupTypeIdString);
        }
      } catch (Exception exc) {
          throw new RestException("Cannot parse extusergrouptypeid value: " + exc.getMessage(),
              400, exc);
      }
      String extUserGroupName = getRequestParam("extusergroupname");
      // A missing or empty name or provider id gives 400 before any object is built.
      if (StringUtil.isNullOrEmpty(extUserGroupName)) {
          throw new RestException("No group name for external user group given",
              400);
      }
      String extUserGroupProvId = getRequestParam("extusergroupprovid");
      if (StringUtil.isNullOrEmpty(extUserGroupProvId)) {
          throw new RestException("No group provider (e.g. LDAP or AD) for external user group given",
              400);
      }
      
      ExtUserGroup extUserGroup = new ExtUserGroup();
      // The org always comes from the session, never from the request.
      extUserGroup.setOrgId(getOrgId3());
      extUserGroup.setTypeId(extUserGroupTypeId);
      // This Long.valueOf is outside the try above, so a non-numeric provider id surfaces as a
      // NumberFormatException rather than the 400 RestException.
      extUserGroup.setProviderId(Long.valueOf(extUserGroupProvId));
      extUserGroup.setName(extUserGroupName);
      
      return extUserGroup;
    }
    
        
    /**
     * Provides a list of all available external user groups.
     */
    private final Map<String, Object> getGroupList(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // The data right is checked before any query runs.
        if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to "
                    + "get a list of external user groups.", 403);
        }
        Map<String, Object> linksMap = new HashMap<>();
        ExtUserGroupMapper extGroupDao = new ExtUserGroupMapper(requestContext, getRequestContext());
        List<ExtUserGroup> extUserGroups;
        // Filtering needs both parameters. A type id of 1 queries provider type 1, and any other
        // value, 5 for example, queries type 2. A non-numeric value throws NumberFormatException.
        if (getRequestParam("extusergroupprovid") != null && getRequestParam("extusergrouptypeid") != null) {
            Long extProvId = Long.valueOf(getRequestParam("extusergroupprovid"));
            Long extUserGroupTypeId = Long.valueOf(getRequestParam("extusergrouptypeid"));
            if (extUserGroupTypeId.equals(1L)) {
                extUserGroups = extGroupDao.findByProvider(1L, extProvId, connection);
            }
            else {
                extUserGroups = extGroupDao.findByProvider(2L, extProvId, connection);
            }
            if (extUserGroups != null) {
                // The org filter runs on a copy, so removeIf never changes the list returned by
                // the DAO.
                extUserGroups = new ArrayList<>(extUserGroups);
                extUserGroups.removeIf(g -> !getOrgId3().equals(g.getOrgId()));
            }
        }
        else {
            // Without both filter parameters, every group of the caller's org is listed.
            extUserGroups = extGroupDao.findByOrgId(getOrgId3(), connection);
        }
        // A null list gives an empty map. Otherwise entries are keyed by the id as a string and
        // carry mappedlocalusergroups as in getGroupDetails.
        if (extUserGroups != null) {
            Map<String, Object> mappedLocalUserGroups;
            for (ExtUserGroup extUserGroup : extUserGroups) {
                Map<String, Object> extUserGroupMap = toDetailMap(extUserGroup, extGroupDao, connection);
                UserGroupBindingDao bindingDao = new UserGroupBindingDao(requestContext, getRequestContext());
                List<UserGroup> userGroups = bindingDao.findUserGroups(extUserGroup.getId(), getOrgId3(), connection);
                if(!userGroups.isEmpty()) {
                    mappedLocalUserGroups = new HashMap<>();
                    for(UserGroup userGroup: userGroups) {
                        Map<String, Object> userGroupMap = toUserGroupMap(userGroup, connection);
                        mappedLocalUserGroups.put(userGroup.getName(), userGroupMap);
                    }
                    extUserGroupMap.put("mappedlocalusergroups", mappedLocalUserGroups);
                } else {
                    extUserGroupMap.put("mappedlocalusergroups", null);
                }
                linksMap.put(String.valueOf(extUserGroup.getId()), extUserGroupMap);
            }
        }
        return linksMap;
    }
    
    /**
     * All methods are allowed; each handler rejects the cases it does not accept.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }
    
    @Override
    public StringBuilder getEmptyHtml() {
        // A URL parameter means an existing group, so the update dialog is rendered; otherwise the
        // create dialog is.
        if (hasUrlParams()) {
            return renderUpdateDialog();
        } else {
            return renderCreateDialog();
        }
    }
    
    private final StringBuilder renderCreateDialog() {
        // Each extension may return a different template or the one it was given. The group-list
        // `result` is then rendered below it.
        StringBuilder dialog = getTemplate("pattern/pattern_extusergroup_dialog_create_update.html");
        for (GroupExtension extension : extensions) {
          dialog = extension.decorateDialog(dialog);
        }
        dialog.append(renderMap(result, "extusergroup", true));
        return dialog;
    }

    private final StringBuilder renderUpdateDialog() {
        StringBuilder dialog = getTemplate("pattern/pattern_extusergroup_dialog_create_update.html");
        dialog.append(getTemplate("pattern/pattern_extusergroup_details.html"));
        StringBuilder seals = null;
        Map<String, String> replacements = new HashMap<>();
        // The "links" key exists only when getSealsAndLinks found seals or links. Without it, the
        // bracketed %linkedseal% section is cut out.
        if(!result.containsKey("links")) {
            StringUtil.removeBracketedSegment(dialog, "%linkedseal%");
        } else {
            // "seals", "links" and "usergroupID" are removed from `result` so that toStringMap
            // below does not treat them as plain field values.
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> sealsMap = (Map<Long, Map<String, Object>>) result.remove("seals");
            @SuppressWarnings("unchecked")
            Map<Long, Object> linksMap = (Map<Long, Object>) result.remove("links");
            Long userGroupId = (Long) result.remove("usergroupID");
            List<Map<String, Object>> sealsList = toGroupList(linksMap);
            seals = renderSeals(sealsList);
            // All remaining seals are embedded as JSON, and the generic group id is passed to the
            // page.
            replacements.put("%usableSeals%", JsonWriter.toJson(sealsMap));
            replacements.put("%usergroupID%", userGroupId.toString());
        }
        @SuppressWarnings("unchecked")
        StringBuilder groups = HtmlPage.renderGroups(this, (Map<String, Object>) result.get("mappedlocalusergroups"));
        // Placeholders are filled from the group fields first, then from the group list and, only
        // when seals were rendered, the seal HTML, JSON and generic group id.
        StringUtil.replacePatternsFlagged(dialog, toStringMap(result), false);
        Map<String, String> replacements2 = new HashMap<>();
        replacements2.put("%groupsitem%", groups.toString());
        if (seals != null) {
            replacements2.put("%seals%", seals.toString());
            replacements2.putAll(replacements);
        }
        StringUtil.replacePatternsFlagged(dialog, replacements2, false);
        return dialog;
    }

}

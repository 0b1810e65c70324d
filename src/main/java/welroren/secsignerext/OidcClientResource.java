/*
 * Serves REST requests that manage the OpenID Connect clients of the caller's org. GET lists the
 * org's clients, returns one client's details (groups, claims, logo), or returns a freshly
 * generated secret when the first URL parameter is "recreateSecret". An update request creates or
 * updates a client, and DELETE removes every client id in the first URL parameter. Apart from
 * secret generation, each operation first checks a data right, and any operation that takes an
 * existing id also checks that the client belongs to the caller's org. A client's links to user
 * groups and to ID token claims live in separate mapping rows, which are deleted and rewritten as
 * a whole on update. The handlers store their answer in this.result, and the HTML renderers read
 * it back, so rendering relies on a handler having run first for the same request.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserGroup;

public class OidcClientResource extends RestRequest {
   @SuppressWarnings("unchecked")
   @Override
   protected void handleRequest(RequestContext context, Connection connection) throws SQLException,
   ServiceException, RestException {
      if (hasUrlParams()) {
         // The literal "recreateSecret" is tested before the parameter is read as a number. Any
         // other first parameter is taken as a client id by getLongParam.
         if (getParamAt(0).equals("recreateSecret")) {
            this.result = generateSecret();
         } else {
            // The details map is stored as this.result, and renderClientDetails later casts and
            // reads its "groups", "oidcidtokenclaim" and "oidcidtokenclaimids" entries.
            this.result = getOidcClientDetails(getLongParam(0), context, connection);
         }

      } else {
         this.result = getOidcClientList(context, connection);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void handleUpdate(RequestContext context, Connection connection) throws RestException {
      if (hasUrlParams()) {
         this.result = updateOidcClient(getLongParam(0), context, connection);
      } else {
         this.result = createOidcClient(context, connection);
      }
   }

   @Override
   protected void handleDelete(RequestContext context, Connection connection) throws SQLException,
   ServiceException, RestException {
      if (hasUrlParams()) {
         // One URL parameter can carry several ids. They are deleted one after another, so an
         // exception on a later id stops the loop after the earlier clients are already gone. A
         // null array deletes nothing and raises no error.
         Long[] clientIds = getLongArrayParam(0);
         if (clientIds != null) {
            for (Long clientId : clientIds) {
               deleteOidcClient(clientId, context, connection);
            }
         }
      } else {
         // Deleting needs an explicit id list. A bare DELETE is rejected rather than taken to mean
         // all clients.
         throw wrongParameterCount();
      }
   }

   /**
    * Updates a client in a fixed order: data right, presence of a "sub" claim, ownership, group
    * mappings, an optional early return for a groups-only update, client fields, and finally the
    * claim mappings. Any exception inside the try reaches the catch at the end and is rethrown as
    * a RestException with status 400.
    */
   private final Map<String, Object> updateOidcClient(Long clientId, RequestContext context,
   Connection connection) throws RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcClient.updateOidcClient")) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to update an OpenID Connect client.", HttpURLConnection.HTTP_FORBIDDEN);
      }
      try {
         // If no sub claim is given,
         // we CANNOT allow an update
         boolean hasSubClaim = false;
         // Each id is looked up and its result is used without a null test. An empty list leaves
         // hasSubClaim false, and the request is rejected. For example, ids [4, 7], where 7 is
         // named "sub", pass the check at the second id.
         List<Long> oidcIdTokenClaims = getLongList("oidcidtokenclaim");
         // Start Check
         OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(context, getRequestContext());
         for (Long tokenAttribId : oidcIdTokenClaims) {
            if (tokenAttribDao.findById(tokenAttribId, connection).getName().equals("sub")) {
               hasSubClaim = true;
               break;
            }
         }
         if (hasSubClaim == false) {
            throw new RestException("No 'sub'-claim given. Please check claims and add a 'sub'-claim.");
         }
         // End Check

         List<String> invalidFields = new ArrayList<String>();
         // The set removes duplicate names. With add=true, requested [a, b] and stored [b, c]
         // become {a, b, c}. Without add, only {a, b} is kept.
         Set<String> userGroups_Names = new HashSet<String>(getStringList("groups"));
         // Boolean.valueOf(String) is true only for "true", in any case. A missing parameter gives
         // false, so the requested groups replace the stored ones.
         Boolean add = Boolean.valueOf(getRequestParam("add"));
         OidcClientUsrGroupDao usergroupDao = new OidcClientUsrGroupDao(context, getRequestContext());
         UserGroupDao groupDao = new UserGroupDao(context, getRequestContext());
         final Long orgId = getOrgId();
         OidcClient ownedClient = ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
         .getIdpClient(orgId, clientId);
         // A missing client or one of another org ends the update with 403 before anything is
         // written.
         if (null == ownedClient || !ownedClient.getOrgId().equals(orgId)) {
            throw new RestException("User '" + CurrentUser.getUserName()
            + "' is not allowed to update an OpenID Connect client of another org.",
            HttpURLConnection.HTTP_FORBIDDEN);
         }

         // if groupnames given we
         // append them to the
         // usergroup ids stored for
         // this client already
         if (add) {
            try {
               OidcClientUsrGroup tmpUsergroup = new OidcClientUsrGroup();
               tmpUsergroup.setOidcClientId(clientId);
               // The existing mappings must be read here, before deleteByClient below removes
               // them. Otherwise the appended set would lose them.
               for (OidcClientUsrGroup usergroup : usergroupDao.findByClient(tmpUsergroup, connection)) {
                  // get group name
                  // to get a
                  // complete list
                  // of usergroups
                  // we will
                  // update with
                  UserGroup userGroup = groupDao.findGroupById(usergroup.getUserGroupId(), orgId, connection);
                  userGroups_Names.add(userGroup.getName());
               }
            } catch (ServiceException e) {
               // The RestException thrown next carries status 500, but the outer catch also wraps
               // it into a new RestException with status 400.
               Logger.logError("Cannot get usergroups of OpenID Connect client with id '" + clientId
               + "'");
               throw new RestException(
               "User groups of OpenID Connect client cannot be updated: " + e.getMessage(),
               HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
         }
         // Remove groups of client
         // within this org
         OidcClientUsrGroup tmpUsergroup = new OidcClientUsrGroup();
         tmpUsergroup.setOidcClientId(clientId);
         // All of the client's group mappings are removed, then one row is inserted for each name
         // in the set. An empty set leaves the client with no groups.
         usergroupDao.deleteByClient(tmpUsergroup, connection);
         for (String userGroup_Name : userGroups_Names) {
            Long userGroupId = groupDao.findIdByName(userGroup_Name, orgId, connection);
            OidcClientUsrGroup usergroup = new OidcClientUsrGroup();
            usergroup.setOidcClientId(clientId);
            usergroup.setUserGroupId(userGroupId);
            usergroupDao.insert(usergroup, connection);
         }
         // Carries only the id, so that the early return below answers with the id and otherwise
         // empty fields.
         OidcClient clientRequestedForUpdate = new OidcClient();
         // set `id` to update the
         // object later with the
         // correct client-id
         clientRequestedForUpdate.setId(clientId);
         // If only the usergroups
         // are updated, we return
         // early
         if (hasRequestParam("groups") && hasRequestParam("update")
         && getRequestParam("update").equals("groups")) {
            // In a groups-only update, the client's own fields and its claim mappings are left
            // untouched. The "sub" check above has still been applied.
            return toOidcClientMap(clientRequestedForUpdate);
         }

         // try to read parameters
         // from request
         String clientid = getRequestParam("clientid");
         String redirecturi = getRequestParam("redirecturi");

         String secret = getRequestParam("secret");
         // Check if boolean
         // `mustusepkce` could be
         // read from request
         String mustUsePkce = getRequestParam("mustusepkce");
         String logindescription = getRequestParam("logindescription");
         OidcClient client = new OidcClient();
         client.setClientId(clientid);
         client.setRedirectUri(redirecturi);
         client.setClientSecret(secret);

         // invalidFields names the attributes that the update writes as null. Leaving out the
         // secret therefore clears the stored one.
         if (secret == null) {
            invalidFields.add("secret");
         }

         // Only the exact string "true" turns PKCE on. "on", "TRUE" or a missing value all give
         // FALSE.
         if ("true".equals(mustUsePkce)) {
            client.setMustUsePkce(Boolean.TRUE);
         } else {
            client.setMustUsePkce(Boolean.FALSE);
         }

         client.setLoginDescription(logindescription);
         // A null or empty login description is written as null.
         if (StringUtil.isNullOrEmpty(logindescription)) {
            invalidFields.add("loginDescription");
         }

         // Try to add logo
         // parameter
         if (hasRequestParam("loginLogo")) {
            String logoAsBase64 = getRequestParam("loginLogo");
            if (!StringUtil.isNullOrEmpty(logoAsBase64)) {
               // ...and throw
               // exception if logo
               // is not of
               // correct type
               byte[] loginLogoBinary = Base64Util.decode(logoAsBase64);
               // Decoding happens before validation. A logo that fails validation ends the request
               // with 400 through the outer catch, and no logo is stored.
               LogoValidator.validateLogoData(loginLogoBinary);
               client.setLoginLogo(loginLogoBinary);
            } else {
               invalidFields.add("loginLogo");
            }
         } else {
            // Leaving out loginLogo, or sending it empty, clears any stored logo. For example, a
            // request with only a description and a secret gives invalidFields ["loginLogo"].
            invalidFields.add("loginLogo");
         }

         // Do we have invalid fields
         // which need to be null?
         if (!invalidFields.isEmpty()) {
            // The names become an array only when there is at least one. Otherwise no null-update
            // list is set at all.
            client.setUpdateNullAttributes(invalidFields.toArray(new String[0]));
         }

         // Update client with passed
         // parameters. If they are
         // not set, they will be set
         // to null
         ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
         .updateIdpClient(client, clientId, getOrgId());

         // Delete and re-insert
         // claims
         OidcAttrClientDao oidcattrclientDao = new OidcAttrClientDao(context, getRequestContext());
         OidcAttrClient delattr = new OidcAttrClient();
         delattr.setOidcClientId(clientId);
         // Claim mappings are replaced as a whole. The list written back is the same one that
         // passed the "sub" check.
         long deleted = oidcattrclientDao.deleteByClient(delattr, connection);
         Logger.logSevere("Deleted " + deleted + " entries in table OidcAttrClient.");
         for (Long oidcIdTokenClaim : oidcIdTokenClaims) {
            OidcAttrClient attrib = new OidcAttrClient();
            attrib.setOidcTokenAttribId(oidcIdTokenClaim);
            attrib.setOidcClientId(clientId);
            oidcattrclientDao.insert(attrib, connection);
         }

         // The response is built from the values sent in the request plus the id, not re-read from
         // storage.
         clientRequestedForUpdate = client;
         clientRequestedForUpdate.setId(clientId);
         return toOidcClientMap(clientRequestedForUpdate);
      } catch (Exception e) {
         throw new RestException("OpenID Connect client could not be created: " + e.getMessage(),
         HttpURLConnection.HTTP_BAD_REQUEST, e);
      }
   }

   /**
    * Deletes a client after the data right and ownership checks. The claim mappings and group
    * mappings are removed before the client itself, and the number of removed rows is logged for
    * each table.
    */
   private final void deleteOidcClient(Long clientId, RequestContext context, Connection connection)
   throws ServiceException, SQLException, RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient")) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to delete an OpenID Connect client.", HttpURLConnection.HTTP_FORBIDDEN);
      }
      OidcClient ownedClient = ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
      .getIdpClient(getOrgId(), clientId);
      if (null == ownedClient || !ownedClient.getOrgId().equals(getOrgId())) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to delete an OpenID Connect client of another org.",
         HttpURLConnection.HTTP_FORBIDDEN);
      }
      // Delete client token client
      // mapping
      OidcAttrClientDao oidcattrclientDao = new OidcAttrClientDao(context, getRequestContext());
      OidcAttrClient delattr = new OidcAttrClient();
      delattr.setOidcClientId(clientId);
      long deleted = oidcattrclientDao.deleteByClient(delattr, connection);
      Logger.logSevere("Deleted " + deleted + " entries in table OidcAttrClient.");
      // Delete Usergroups client
      // mapping
      OidcClientUsrGroupDao uggdao = new OidcClientUsrGroupDao(context, getRequestContext());
      OidcClientUsrGroup tmpug = new OidcClientUsrGroup();
      tmpug.setOidcClientId(clientId);
      deleted = uggdao.deleteByClient(tmpug, connection);
      Logger.logSevere("Deleted " + deleted + " entries in table OidcClientUserGroup.");
      // Remove client itself
      ServiceLocator.getInstance().getService(OidcIdpConfigService.class).deleteIdpClient(getOrgId(), clientId);
   }

   /**
    * Builds the detail view of one client from three sources: the client record, its group
    * mappings (resolved to full groups), and its claim mappings plus the claims configured for the
    * org. When the request has a "groups" parameter, only the groups map is returned.
    */
   private final Map<String, Object> getOidcClientDetails(Long clientId,
   RequestContext context, Connection connection) throws SQLException, ServiceException,
   RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails")) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to get the details of an OpenID Connect client.",
         HttpURLConnection.HTTP_FORBIDDEN);
      }
      OidcClient client;
      client = ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
      .getIdpClient(getOrgId(), clientId);

      if (!client.getOrgId().equals(getOrgId())) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to get the details of an OpenID Connect client of another org.",
         HttpURLConnection.HTTP_FORBIDDEN);
      }

      // Read groups which are
      // valid for this client
      OidcClientUsrGroupDao ocugdao = new OidcClientUsrGroupDao(context, getRequestContext());
      OidcClientUsrGroup tmpug = new OidcClientUsrGroup();
      tmpug.setOidcClientId(clientId);
      List<OidcClientUsrGroup> clientugMappings = ocugdao.findByClient(tmpug, connection);
      Map<String, Object> usergroups = new HashMap<String, Object>();
      if (!clientugMappings.isEmpty()) {
         UserGroupDao ugdao = new UserGroupDao(context, getRequestContext());
         // Each mapping is resolved to its group and stored under the group's name.
         // renderClientDetails joins these names into %groups%.
         for (OidcClientUsrGroup tmp : clientugMappings) {
            UserGroup group = ugdao.findById(tmp.getUserGroupId(), connection);
            Map<String, Object> ug = toUserGroupMap(group, connection);
            usergroups.put(group.getName(), ug);
         }
      }
      if (hasRequestParam("groups")) {
         // Returns the groups map, keyed by group name, instead of the full client map.
         return usergroups;
      }

      Map<String, Object> clientMap = toOidcClientMap(client);
      clientMap.put("groups", usergroups);

      // Read all claims
      // which are valid for this
      // client
      OidcAttrClientDao oidcaclidao = new OidcAttrClientDao(context, getRequestContext());
      OidcAttrClient tmpoac = new OidcAttrClient();
      tmpoac.setOidcClientId(clientId);
      List<OidcAttrClient> oidcClientTokenClaims = oidcaclidao.findByClient(tmpoac, connection);
      // An empty mapping list is stored as null, so renderClientDetails falls back to an empty
      // array and renders "[]".
      clientMap.put("oidcidtokenclaimids", oidcClientTokenClaims.isEmpty()
      ? null : oidcClientTokenClaims);
      clientMap.put("personDataTypeMap", PersonDataTypes.findByOrgId(
      getOrgId(), connection));
      // Read all claims
      // configured under
      // OpenID Token Authority
      OidcTokenAttribDao oidcatauthDao = new OidcTokenAttribDao(context, getRequestContext());
      try {
         // A database failure is only logged. The "oidcidtokenclaim" key then stays absent, and
         // renderClientDetails leaves the claim list empty.
         final OidcTokenAttrib[] tokenattributes = oidcatauthDao.findTokenAttribs(clientId,
         getOrgId(), connection);
         clientMap.put("oidcidtokenclaim", tokenattributes);
      } catch (final DatabaseException de) {
         Logger.logStackTraceWithMessage(
         de,
         "Could not retrieve the configured ID Token claims for the OpenID Connect client with ID "
         + clientId);
      }
      clientMap.put("secret", (String) clientMap.get("secret"));

      // If a logo is...
      if (client.getLoginLogo() != null) {
         // ...set

         // Set flag for
         // isLoginLogoSet
         clientMap.put("loginLogo",
         Base64Util.encode(client.getLoginLogo()));
         // Overwrites the flag from toOidcClientMap with the same value. The logo itself enters
         // the map only here, as Base64 text.
         clientMap.put("isLoginLogoSet", Boolean.TRUE);

      } else {
         // ...not... set
         clientMap.put("isLoginLogoSet", Boolean.FALSE);
         // The key is set explicitly to null, so the map has a "loginLogo" entry in both branches.
         clientMap.put("loginLogo", null);
      }
      return clientMap;
   }

   /**
    * Creates a client in the caller's org. It needs the same "sub" claim as an update and then
    * inserts one claim mapping per requested claim id. No user groups are stored here.
    */
   private final Map<String, Object> createOidcClient(RequestContext context, Connection connection)
   throws RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcClient.createOidcClient")) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to create an OpenID Connect client.", HttpURLConnection.HTTP_FORBIDDEN);
      }
      try {

         // If no sub claim is given,
         // we cannot create
         boolean hasSubClaim = false;
         OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(context, getRequestContext());
         List<Long> oidcIdTokenClaims = getLongList("oidcidtokenclaim");
         // Start Check
         for (Long tokenAttribId : oidcIdTokenClaims) {
            // The same check as in updateOidcClient. An empty claim list fails it, and each id's
            // lookup result is used without a null test.
            if (tokenAttribDao.findById(tokenAttribId, connection).getName().equals("sub")) {
               hasSubClaim = true;
               break;
            }
         }
         if (hasSubClaim == false) {
            throw new RestException("No 'sub'-claim given. Please check claims and add a 'sub'-claim.");
         }
         // End Check

         // try to read parameters
         // from request
         String clientid = getRequestParam("clientid");
         String redirecturi = getRequestParam("redirecturi");
         String secret = getRequestParam("secret");
         String mustUsePkce = getRequestParam("mustusepkce");
         String logindescription = getRequestParam("logindescription");
         OidcClient client = new OidcClient();
         client.setClientId(clientid);
         client.setRedirectUri(redirecturi);
         client.setOrgId(getOrgId());
         client.setClientSecret(secret);

         // Only the exact string "true" turns PKCE on, as in the update.
         if ("true".equals(mustUsePkce)) {
            client.setMustUsePkce(Boolean.TRUE);
         } else {
            client.setMustUsePkce(Boolean.FALSE);
         }

         client.setLoginDescription(logindescription);

         // Try to add logo ...
         if (hasRequestParam("loginLogo")) {
            String logoAsBase64 = getRequestParam("loginLogo");

            // ... and throw
            // exception if logo is not
            // of correct type
            if (!StringUtil.isNullOrEmpty(logoAsBase64)) {
               byte[] loginLogoBinary = Base64Util.decode(logoAsBase64);
               LogoValidator.validateLogoData(loginLogoBinary);
               client.setLoginLogo(loginLogoBinary);
            }
         }

         ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
         .createIdpClient(client, getOrgId());

         // Add claims to oidc client
         // claims
         OidcAttrClientDao oidcattrclientDao = new OidcAttrClientDao(context, getRequestContext());
         for (Long oidcIdTokenClaim : oidcIdTokenClaims) {
            OidcAttrClient attrib = new OidcAttrClient();
            attrib.setOidcTokenAttribId(oidcIdTokenClaim);
            // The mapping rows take whatever id the client object holds after createIdpClient has
            // run.
            attrib.setOidcClientId(client.getId());
            oidcattrclientDao.insert(attrib, connection);
         }
         return toOidcClientMap(client);
      } catch (Exception e) {
         throw new RestException("OpenID Connect client could not be created: " + e.getMessage(),
         HttpURLConnection.HTTP_BAD_REQUEST, e);
      }
   }

   /**
    * Returns the caller's org's clients in one map. Each is keyed by its id as a string, for
    * example "12", and maps to the same shape as toOidcClientMap.
    */
   private final Map<String, Object> getOidcClientList(RequestContext context,
   Connection connection) throws RestException, SQLException, ServiceException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcClient.getOidcClientList")) {
         throw new RestException("User '" + CurrentUser.getUserName()
         + "' is not allowed to get the list of configured OpenID Connect clients.",
         HttpURLConnection.HTTP_FORBIDDEN);
      }

      Map<String, Object> result = new HashMap<String, Object>();

      for (OidcClient client : ServiceLocator.getInstance().getService(OidcIdpConfigService.class)
      .getIdpClients(getOrgId())) {
         Map<String, Object> clientMap = toOidcClientMap(client);
         result.put(String.valueOf(client.getId()), clientMap);
      }
      return result;
   }

   /**
    * All HTTP methods are accepted here, and the handlers above do the dispatching.
    */
   private static final Set<Integer> allowedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return allowedMethods;
   }

   /**
    * Renders the create/update dialog for OIDC Clients, together with the
    * details of a client when one is addressed.
    */
   @Override
   public StringBuilder getEmptyHtml() {
      // Without URL parameters an empty create form is rendered. Otherwise the client details held
      // in this.result are shown.
      if (getParamCount() < 1) {
         return renderClientForm();
      } else {
         return renderClientDetails();
      }
   }

   /**
    * Fills the create/update dialog and the details pattern from the map built by
    * getOidcClientDetails. The entries read from this.result are cast directly, and "groups" is
    * iterated without a null test.
    */
   private final StringBuilder renderClientDetails() {
      final StringBuilder result = getPattern("pattern/pattern_oidc_client_dialog_create_update.html");
      // factor out the details popup
      result.append(getPattern("pattern/pattern_oidc_client_details.html"));

      // substitute the easy standard
      // placeholders
      final Map<String, String> map = toStringMap(this.result);
      List<OidcAttrClient> oidcIdTokenClaimsList = (List<OidcAttrClient>) this.result
      .get("oidcidtokenclaimids");
      // Convert oidcidtokenclaim-list to array of long
      Long[] oidcidtokenclaimids = {};
      if (oidcIdTokenClaimsList != null) {
         oidcidtokenclaimids = new Long[oidcIdTokenClaimsList.size()];
         int i = 0;
         for (OidcAttrClient oidcattrclient : oidcIdTokenClaimsList) {
            oidcidtokenclaimids[i] = oidcattrclient.getOidcTokenAttribId();
            i++;
         }
      }
      // Arrays.toString renders ids 3 and 8 as "[3, 8]".
      map.put("%oidcidtokenclaimids%", Arrays.toString(oidcidtokenclaimids));
      // The endpoint URLs are all derived from getBaseUrl, the same way as in renderClientForm.
      map.put("%metaurl%", getBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
      map.put("%authendpoint%", getBaseUrl() + "/OpenID_Authorize");
      map.put("%tokenendpoint%", getBaseUrl() + "/OpenID_Token");
      map.put("%jwksendpoint%", getBaseUrl() + "/OpenID_JWKS_JSON");
      map.put("%userinfoendpoint%", getBaseUrl() + "/OpenID_UserInfo");
      map.put("%endsessionendpoint%", getBaseUrl() + "/OpenID_EndSession");
      map.put("%issuer%", getBaseUrl() + "/OpenID_Token"); // MUST
      // be
      // same
      // as
      // metaurl
      // without
      // the
      // ../.well-known/openid-configuration
      // part
      OidcTokenAttrib[] oidcidtokenclaims = (OidcTokenAttrib[]) this.result.get("oidcidtokenclaim");
      final StringBuilder oidcidtokenclaimsBuilder = new StringBuilder();
      // Only a warning is logged. The personDataTypeMap is not read anywhere else in this method.
      if (null == ((Map<String, Object>) this.result.get("personDataTypeMap"))) {
         Logger.logWarning("personDataTypeMap is null. Will not be able to resolve the"
         + " description of ExtPersonData entries of this person in the OIDC client details.");
      }
      if (oidcidtokenclaims != null) {
         // This translated text, with a leading space, follows each source attribute name in the
         // list.
         final String orgName = " " + translateWith("50011149");
         // use <ul> list here. More
         // readable than "a,b,c".
         oidcidtokenclaimsBuilder.append("<ul>");
         // Each claim becomes one list item: the escaped claim name and an arrow, then either its
         // source attribute or its fixed value in quotes.
         for (final OidcTokenAttrib oidcidtokenclaim : oidcidtokenclaims) {
            oidcidtokenclaimsBuilder.append("<li>");
            oidcidtokenclaimsBuilder.append(StringUtil.escapeXmlUmlauts(oidcidtokenclaim.getName()))
            .append(" \u2192 "); // unicode
            // for
            // html
            // entity
            // &rarr;

            if (oidcidtokenclaim.getSrcAttrName() != null) {
               String srcAttrName = StringUtil.escapeXmlUmlauts(oidcidtokenclaim.getSrcAttrName());
               // For a "group" source the enabled group kinds are listed. With internal and mapped
               // on, the text is "group ( internal  mapped )", and the double-space replacement
               // turns it into "group ( internal ; mapped )". With no kind on, it reads "group
               // ()".
               if (oidcidtokenclaim.getSrcAttrName().equals("group")) {
                  srcAttrName += " (";
                  if (Boolean.TRUE.equals(oidcidtokenclaim.getUseInternalGroups())) {
                     srcAttrName += " internal ";
                  }
                  if (Boolean.TRUE.equals(oidcidtokenclaim.getUseExternalGroups())) {
                     srcAttrName += " external ";
                  }
                  if (Boolean.TRUE.equals(oidcidtokenclaim.getUseMappedGroups())) {
                     srcAttrName += " mapped ";
                  }
                  srcAttrName += ")";
                  srcAttrName = srcAttrName.replaceAll("  ", " ; ");
               }
               oidcidtokenclaimsBuilder.append(srcAttrName).append(orgName)
               .append(" SecSign ID Server");
            } else {
               // Only claims without a source attribute reach this branch.
               String fixedAttrValue = (StringUtil.escapeXmlUmlauts(oidcidtokenclaim.getFixedAttrValue()));
               oidcidtokenclaimsBuilder.append("\"" + fixedAttrValue + "\"");
            }
            oidcidtokenclaimsBuilder.append("</li>");
         }
         oidcidtokenclaimsBuilder.append("</ul>");
      }
      final Map<String, String> groupTmp = (Map<String, String>) this.result.get("groups");
      String groups = "";
      // Joins the group names with commas, for example "admins,staff". The order follows the
      // HashMap's iteration order.
      for (String key : groupTmp.keySet()) {
         if (groups.isEmpty()) {
            groups += key;
         } else {
            groups += ',' + key;
         }
      }
      map.put("%groups%", groups);
      final StringBuilder gb = HtmlPage.renderGroups(this,
      (Map<String, String>) this.result.get("groups"));
      // substitute the remaining
      // dynamically generated placeholders
      final Map<String, String> desc = new HashMap<String, String>();
      desc.put("%oidcidtokenclaims%", oidcidtokenclaimsBuilder.toString());
      desc.put("%groupsitem%", gb.toString());
      // The generated HTML fragments are substituted first, and the plain values from map follow
      // in the next call.
      StringUtil.replacePatternsFlagged(result, desc, false);
      // substitute other easy standard
      // placeholders
      StringUtil.replacePatterns(result, map);
      return result;
   }

   private final StringBuilder renderClientForm() {
      // Every value placeholder is set to a blank default, so the dialog opens empty for a new
      // client.
      final StringBuilder result = getPattern("pattern/pattern_oidc_client_dialog_create_update.html");
      result.append(renderMap(this.result, "oidc_client", true));
      Map<String, String> specialSubstitutions = new HashMap<String, String>();
      specialSubstitutions.put("%metaurl%", getBaseUrl()
      + "/OpenID_Token/.well-known/openid-configuration");
      specialSubstitutions.put("%authendpoint%", getBaseUrl() + "/OpenID_Authorize");
      specialSubstitutions.put("%tokenendpoint%", getBaseUrl() + "/OpenID_Token");
      specialSubstitutions.put("%jwksendpoint%", getBaseUrl() + "/OpenID_JWKS_JSON");
      specialSubstitutions.put("%userinfoendpoint%", getBaseUrl() + "/OpenID_UserInfo");
      specialSubstitutions.put("%endsessionendpoint%", getBaseUrl() + "/OpenID_EndSession");
      specialSubstitutions.put("%issuer%", getBaseUrl() + "/OpenID_Token");
      // Groups start empty. The client id and redirect URI below start empty too.
      specialSubstitutions.put("%groups%", ""); // assign groups empty
      // per default
      specialSubstitutions.put("%secret%", ""); // assign empty secret
      // per default --
      // regeneration of
      // new secret can be
      // done with another
      // ajax-request
      specialSubstitutions.put("%clientid%", ""); // assign empty
      // client-id per
      // default
      specialSubstitutions.put("%redirecturi%", "");
      // This placeholder starts as "0", not as an empty string.
      specialSubstitutions.put("%tokenendauthusername%", "0");
      StringUtil.replacePatterns(result, specialSubstitutions);
      return result;
   }

   /**
    * The client under the keys its create and update requests use; the logo is sent as Base64 in
    * getOidcClientDetails only.
    */
   private static Map<String, Object> toOidcClientMap(final OidcClient client) {
      final Map<String, Object> clientMap = toMapWithId(client);
      clientMap.put("orgid", client.getOrgId());
      clientMap.put("clientid", client.getClientId());
      clientMap.put("secret", client.getClientSecret());
      clientMap.put("redirecturi", client.getRedirectUri());
      clientMap.put("mustusepkce", client.getMustUsePkce());
      clientMap.put("logindescription", client.getLoginDescription());
      clientMap.put("active", client.getActive());
      clientMap.put("urlafterlogin", client.getUrlAfterLogin());
      // Only the flag is included. The logo bytes stay out of this map.
      clientMap.put("isLoginLogoSet", Boolean.valueOf(client.getLoginLogo() != null));
      return clientMap;
   }

   /**
    * Produces a new 32-character secret from a PIN generator configuration for the caller's org
    * with special characters turned off. Minimum and maximum length are both 32, which fixes the
    * length. Nothing is stored here; the secret is only returned under "newSecret".
    */
   private final Map<String, Object> generateSecret() {
      final PinTanAdmin pinCfg = PinTanAdminFactory.createAdmin(0, getOrgId());
      pinCfg.setAllowSpecialChars(Boolean.FALSE);
      pinCfg.setMinPinLength(32);
      pinCfg.setMaxPinLength(32);
      final String newSecret = AuthService.generatePin(pinCfg);
      Map<String, Object> secret = new HashMap<String, Object>();
      secret.put("newSecret", newSecret);
      return secret;
   }
}

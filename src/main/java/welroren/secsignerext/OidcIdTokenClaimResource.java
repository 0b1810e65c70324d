/*
 * Serves REST requests for the OpenID Connect ID token claims of the caller's org. GET lists the
 * claims or returns one claim, an update request creates a claim or updates the one named by id,
 * and DELETE removes every id in the first URL parameter. Each operation checks its data right
 * first. Create and update share buildClaimFromRequest for validation, and reads and deletes of a
 * single claim also check that it belongs to the caller's org. A claim still mapped to any client
 * cannot be deleted. The HTML renderers fill patterns from this.result, which the GET handlers
 * set.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.user.bo.PersonDataType;

public class OidcIdTokenClaimResource extends RestRequest {
   @SuppressWarnings("unchecked")
   @Override
   protected void handleRequest(RequestContext context, Connection connection) throws SQLException,
   ServiceException, RestException {
      if (hasUrlParams()) {
         // The first URL parameter is read as the claim id.
         this.result = getIdTokenClaimDetails(getLongParam(0), context, connection);
      } else {
         this.result = getIdTokenClaimList(context, connection);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void handleUpdate(RequestContext context, Connection connection) throws SQLException,
   ServiceException, RestException {
      if (hasUrlParams()) {
         // The update writes the claim but does not assign this.result. Only create returns a
         // claim map.
         updateIdTokenClaim(getLongParam(0), context, connection);
      } else {
         this.result = createIdTokenClaim(context, connection);
      }
   }

   @Override
   protected void handleDelete(RequestContext context, Connection connection) throws SQLException,
   ServiceException, RestException {
      if (hasUrlParams()) {
         // Several ids can come in one parameter and are deleted in order, so an exception on one
         // id stops the loop after the earlier claims are already removed. A null array deletes
         // nothing.
         Long[] claimIds = getLongArrayParam(0);
         if (claimIds != null) {
            for (Long claimId : claimIds) {
               deleteIdTokenClaim(claimId, context, connection);
            }
         }
      } else {
         throw wrongParameterCount();
      }
   }

   private final void updateIdTokenClaim(Long claimId, RequestContext context, Connection connection) throws RestException, ServiceException, SQLException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim")) {
         throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update an OpenID Connect ID Token claim.", HttpURLConnection.HTTP_FORBIDDEN);
      } else {
         // The values come from the request. The search object below carries both the claim id and
         // the caller's org, so the match is limited to both.
         OidcTokenAttrib tokenAttrib = buildClaimFromRequest(true);
         OidcTokenAttrib TokenAttriToSearch = new OidcTokenAttrib();
         TokenAttriToSearch.setId(claimId);
         TokenAttriToSearch.setOrgId(getOrgId());
         final OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(context, getRequestContext());
         try {
            tokenAttribDao.updateMatching(tokenAttrib, TokenAttriToSearch, connection);
         } catch (final DatabaseException de) {
            // A database failure is reported as 500, unlike the 400 the client resource uses for
            // its update failures.
            throw new RestException("OpenID Connect ID Token claim could not be updated: " + de.getMessage(),
                  HttpURLConnection.HTTP_INTERNAL_ERROR, de);
         }
      }
   }

   /**
    * Deletes one claim. The usage count is checked before the ownership check, and the claim is
    * only deleted if no client mapping refers to it and it belongs to the caller's org.
    */
   private final void deleteIdTokenClaim(Long claimId, RequestContext context, Connection connection)
   throws ServiceException, SQLException, RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim")) {
         throw new RestException("User '"+CurrentUser.getUserName()
         +"' is not allowed to delete an OpenID Connect ID Token claim.",
         HttpURLConnection.HTTP_FORBIDDEN);
      }
      Logger.logInfo("Deleting OpenID Connect ID Token claim with ID '"+claimId+"'.");
      // Check if claim in OIDC clients set --- we can't remove claims which
      // are in use!
      long count = 0;
      final OidcAttrClientDao attrclientdao = new OidcAttrClientDao(context, getRequestContext());
      OidcAttrClient oidcattrclient = new OidcAttrClient();
      oidcattrclient.setOidcTokenAttribId(claimId);
      count = attrclientdao.countByClaim(oidcattrclient, connection);
      // Even one mapping row, for example a single client using the claim, blocks the delete with
      // 403.
      if (count > 0) {
         // Claim is in use -> won't be deleted
         throw new RestException("The OpenID Connect ID Token claim is in use. "
         + "Therefore it cannot be deleted", HttpURLConnection.HTTP_FORBIDDEN);
      }
      final OidcTokenAttribDao oidcatDao = new OidcTokenAttribDao(context, getRequestContext());
      final OidcTokenAttrib attrib = oidcatDao.findById(claimId, connection);
      // The claim is loaded by id alone, so the org is compared here before any delete.
      if (!attrib.getOrgId().equals(getOrgId())) {
         throw new RestException("User '" + CurrentUser.getUserName()
               + "' is not allowed to delete an OpenID Connect ID Token claim of another org.",
               HttpURLConnection.HTTP_FORBIDDEN);
      }
      oidcatDao.delete(attrib, connection);
   }

   private final Map<String, Object> getIdTokenClaimDetails(Long claimId, RequestContext context, Connection connection)
   throws RestException, SQLException, ServiceException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails")) {
         throw new RestException("User '" + CurrentUser.getUserName() +
               "' is not allowed to get details of an OpenID Connect ID Token claim.",
               HttpURLConnection.HTTP_FORBIDDEN);
      }
            final OidcTokenAttribDao oidcatDao = new OidcTokenAttribDao(context, getRequestContext());
            final OidcTokenAttrib attrib = oidcatDao.findById(claimId, connection);
            // The ownership check comes before the org's person data types are read.
            if (!attrib.getOrgId().equals(getOrgId())) {
               throw new RestException("User '" + CurrentUser.getUserName()
                     + "' is not allowed to get details of an OpenID Connect ID Token claim of another org.",
                     HttpURLConnection.HTTP_FORBIDDEN);
            }

            final Map<Long, PersonDataType> personDataTypeMap = PersonDataTypes.findByOrgId(getOrgId(), connection);

            return toClaimMap(attrib, personDataTypeMap);

   }

   private final Map<String, Object> createIdTokenClaim(RequestContext context, Connection connection)
   throws RestException, ServiceException, SQLException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim")) {
         throw new RestException("User '" + CurrentUser.getUserName() +
               "' is not allowed to create an OpenID Connect ID Token claim.",
               HttpURLConnection.HTTP_FORBIDDEN);
      }
      // Validation runs before the DAO is created, so a bad request fails with 400 without
      // touching the database.
      OidcTokenAttrib tokenAttrib = buildClaimFromRequest(true);
      OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(context, getRequestContext());
      try {
         // Here: the Claim will be created.
         tokenAttribDao.insert(tokenAttrib, connection);
         Map<Long, PersonDataType> personDataTypeMap = PersonDataTypes.findByOrgId(getOrgId(), connection);
         return toClaimMap(tokenAttrib, personDataTypeMap);
      } catch (final DatabaseException de) {
         throw new RestException("OpenID Connect ID Token claim could not be created: " + de.getMessage(),
               HttpURLConnection.HTTP_INTERNAL_ERROR, de);
      }
   }

   /**
    * Turns the request parameters into a claim of the caller's org. The name is required, and at
    * least one of the source attribute and the fixed value must be present. The fixed value is
    * read from the request parameter "fixedattrname".
    */
   private final OidcTokenAttrib buildClaimFromRequest(boolean returnException) throws RestException {
      String name = getRequestParam("name");
      if (StringUtil.isNullOrEmpty(name)) {
         throw new RestException("No name for OpenID Connect ID Token claim given.", HttpURLConnection.HTTP_BAD_REQUEST);
      }
      String srcAttrName = getRequestParam("srcattrname");
      String fixedAttrValue = getRequestParam("fixedattrname");
      OidcTokenAttrib attrib = new OidcTokenAttrib();
      attrib.setOrgId(getOrgId());
      attrib.setName(name);
      attrib.setSrcAttrName(srcAttrName);
      attrib.setFixedAttrValue(fixedAttrValue);
      if (srcAttrName == null && fixedAttrValue == null) {
         // Both values missing is rejected with 400. The message comes from a translation.
         throw new RestException(translateWith("30000419"), HttpURLConnection.HTTP_BAD_REQUEST);
      }
      // A ticked HTML checkbox sends "on" by default. Any other value, or no value, gives false.
      final boolean useInternalGroups = "on".equals(getRequestParam("useInternalGroups"));
      final boolean useExternalGroups = "on".equals(getRequestParam("useExternalGroups"));
      final boolean useMappedGroups = "on".equals(getRequestParam("useMappedGroups"));
      attrib.setUseInternalGroups(Boolean.valueOf(useInternalGroups));
      attrib.setUseExternalGroups(Boolean.valueOf(useExternalGroups));
      attrib.setUseMappedGroups(Boolean.valueOf(useMappedGroups));

      // Both callers pass true. A missing value is then listed for writing as null. For example,
      // srcattrname "email" with no fixed value gives ["FixedAttrValue"], so an update clears the
      // stored fixed value.
      if (returnException) {
         final List<String> invalidFields = new ArrayList<String>();

         if (srcAttrName == null) {
            invalidFields.add("SourceAttrName");
         }
         if (fixedAttrValue == null) {
            invalidFields.add("FixedAttrValue");
         }

         // Do we have invalid fields which need to be null?
         if (!invalidFields.isEmpty()) {
            attrib.setUpdateNullAttributes(invalidFields.toArray(new String[0]));
         }
      }
      return attrib;
   }

   private final Map<String, Object> getIdTokenClaimList(RequestContext context, Connection connection)
   throws SQLException, RestException {
      if (!hasDataRight("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList")) {
         throw new RestException("User '" + CurrentUser.getUserName() +
               "' is not allowed to the get list of OpenID Connect ID Token claims.",
               HttpURLConnection.HTTP_FORBIDDEN);
      } else {
         // Claims of the caller's org are keyed by their id as a string, for example "5".
         Map<String, Object> result = new HashMap<String, Object>();
         OidcTokenAttribDao oidcatDao = new OidcTokenAttribDao(context, getRequestContext());
         OidcTokenAttrib param = new OidcTokenAttrib();
         param.setOrgId(getOrgId());
         final List<OidcTokenAttrib> attributes = oidcatDao.find(param, connection);
         final Map<Long, PersonDataType> personDataTypeMap = PersonDataTypes.findByOrgId(getOrgId(), connection);
         for (final OidcTokenAttrib attrib : attributes) {
            final Map<String, Object> oidcAttribMap = toClaimMap(attrib, personDataTypeMap);
            result.put(String.valueOf(attrib.getId()), oidcAttribMap);
         }
         return result;
      }
   }

   private static Map<String, Object> toClaimMap(final OidcTokenAttrib attrib,
         final Map<Long, PersonDataType> personDataTypeMap) {
      // Adds the claim's source, fixed value and group flags, plus a fixed display text under
      // "extldapdirurl", to the map from toMapWithId. The personDataTypeMap parameter is not read
      // here.
      final Map<String, Object> result = toMapWithId(attrib);

      result.put("srcattrname", attrib.getSrcAttrName());
      result.put("fixedattrvalue", attrib.getFixedAttrValue());
      result.put("useinternalgroups", attrib.getUseInternalGroups());
      result.put("useexternalgroups", attrib.getUseExternalGroups());
      result.put("usemappedgroups", attrib.getUseMappedGroups());
      result.put("extldapdirurl", "SecSign ID Server");
      return result;
   }

   /**
    * All HTTP methods are accepted, and the handlers dispatch on URL parameters.
    */
   private static final Set<Integer> allowedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return allowedMethods;
   }

   /**
    * Renders the create dialog for OIDC Claims, together with the details
    * of a claim when one is addressed.
    */
   @Override
   public StringBuilder getEmptyHtml() {
      // With URL parameters the details of the claim in this.result are rendered. Without them, an
      // empty create form is rendered.
      if(hasUrlParams()) {
         return renderClaimDetails();
      } else {
         return renderClaimForm();
      }
   }

   /**
    * Every value placeholder is blank, and the three group flags start as "false", so the dialog
    * opens for a new claim.
    */
   private final StringBuilder renderClaimForm() {
      final StringBuilder result = getPattern("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
      result.append(renderMap(this.result, "oidc_idtoken_claim", true));
      Map<String, String> specialSubstitutions = new HashMap<String, String>();
      specialSubstitutions.put("%fixedattrvalue%", "");      // Will be named fixedattrname on GUI
      specialSubstitutions.put("%srcattrname%", "");      // Will be named srcattrname on GUI
      specialSubstitutions.put("%useinternalgroups%", "false");      // Will be named useInternalGroups on GUI
      specialSubstitutions.put("%useexternalgroups%", "false");      // Will be named useExternalGroups on GUI
      specialSubstitutions.put("%usemappedgroups%", "false");      // Will be named useMappedGroups on GUI
      specialSubstitutions.put("%name%", "");      // Will be named name on GUI
      specialSubstitutions.put("%id%", "");
      StringUtil.replacePatterns(result, specialSubstitutions);
      return result;
   }

   /**
    * Appends the details pattern to the create dialog and fills both from this.result converted by
    * toStringMap.
    */
   private final StringBuilder renderClaimDetails() {
      final StringBuilder result = getPattern("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
      // factor out the details popup
      result.append(getPattern("pattern/pattern_oidc_idtoken_claim_details.html"));
      // substitute the easy standard
      // placeholders
      StringUtil.replacePatterns(result, toStringMap(this.result));
      return result;
   }
}

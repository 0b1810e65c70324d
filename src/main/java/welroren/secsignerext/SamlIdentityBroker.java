/*
 * Looks up one organisation's SAML identity provider by name when constructed, then finds, creates
 * and updates local users from SAML assertions using that provider's claim mapping and the
 * organisation's profile configuration. The usual order is findLocalUser, then createUser when it
 * gives null, then updateUser with the received assertion. createUser and updateUser read the
 * provider, so they need a lookup that found one. Two static maps are shared by all instances and
 * threads: one tracks outgoing SAML request IDs with their send time, the other parks received
 * assertions under an "orgId/requestId" key until they are taken out.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

/**
 * Encapsulates aspects of a SAML Identity Broker.
 */
public class SamlIdentityBroker {
   /**
    * Keyed by SAML request ID across all organisations; old entries are pruned only inside
    * rememberSentRequest, and only once more than 50 are held.
    */
   private static Map<String, SentRequest> sentRequests = new ConcurrentHashMap<String, SentRequest>();
   /**
    * Keys are built as orgId + "/" + requestId, e.g. org 42 and ID "_r1" give "42/_r1". Entries
    * leave only through removePendingResponse.
    */
   private static Map<String, SamlAssertion> pendingResponses = new ConcurrentHashMap<String, SamlAssertion>();

   /**
    * Null when no provider matched or the lookup threw.
    */
   private SamlIdentityProv identityProvider;
   private Long orgId;

   public SamlIdentityBroker(Long orgId, Connection con, String identityBroker) {
      // orgId must be assigned before the lookup, because findIdentityProvider filters by this
      // field.
      this.orgId = orgId;
      this.identityProvider = findIdentityProvider(identityBroker, con);
   }

   /**
    * Matches on name and organisation and returns the first match the DAO gives. An empty result
    * or any exception yields null and does not propagate.
    */
   private final SamlIdentityProv findIdentityProvider(String identityBroker, Connection con) {
      try {
         SamlIdentityProv filter = new SamlIdentityProv();
         filter.setName(identityBroker);
         filter.setOrgId(orgId);
         List list = new SamlIdentityProvDao(RequestContext.current(), null)
               .findMatching(filter, con);
         if (list.isEmpty()) {
            return null;
         }
         return (SamlIdentityProv) list.get(0);
      } catch (Exception e) {
         // Lookup failures are only logged; no identity provider is returned then.
         Logger.logStackTraceWithMessage(e,
               "Cannot retrieve an Identity Provider during an Identity Broker request");
         return null;
      }
   }

   /**
    * Callers in this class treat a null result as "no such local user". SQL and service failures
    * are logged and rethrown as IdentityBrokerException, so callers see a single exception type.
    */
   public SecSignID findLocalUser(String userName, Connection con) throws IdentityBrokerException {
      PasswordService secSignIdBl = new PasswordService(RequestContext.current(), null);
      try {
         return secSignIdBl.findByUsername(userName, this.orgId, false, con);
      } catch (SQLException | ServiceException e) {
         Logger.logStackTrace(e);
         throw new IdentityBrokerException(
               "There was an error when checking whether the user of a SAML response locally exists.",
               6);
      }
   }

   /**
    * The user is created with an empty profile and tagged with the provider as "name (issuer)".
    * The user is then read back through findLocalUser, so the returned object reflects what was
    * stored. A null read-back is reported as a failure instead of returning null.
    */
   public SecSignID createUser(String userName, Connection con) throws IdentityBrokerException {
      IdProfile profile = new IdProfile();
      try {
         Logger.logSevere("Creates a new user for SAML-Response. Username: "+userName);
         DaoFactory.getDao(UserIdManager.class).createSecSignIdUser(userName, null, this.orgId, profile, true, null,
               null, new NamedNumber(2,
                     identityProvider.getName() + " (" + identityProvider.getIssuer() + ")"),
               con);
         SecSignID user = findLocalUser(userName, con);
         if (user == null) {
            throw new IdentityBrokerException(
                  "Could not get the newly created SecSign ID " + userName, 6);
         }
         return user;
      } catch (ServiceException | SQLException | ParseException | DatabaseException e) {
         Logger.logStackTraceWithMessage(e,
               "Could not create a new user during an identity broker onboarding attempt. conflicted identity broker: '"
                     + identityProvider.getName() + "' with the configured Service Url " + identityProvider.getServiceUrl()
                     + "'. Errormessage: " + e.getMessage());
         throw new IdentityBrokerException("Could not create SecSign ID " + userName,
               6);
      }
   }

   /**
    * Each attribute comes from the claim name configured on the provider or, when that is null,
    * from a fixed default claim URI. The organisation's profile configuration then decides which
    * values are applied. position, user principal name, object GUID and SID have no such flag and
    * are always passed through.
    */
   public void updateUser(SecSignID user, SamlAssertion samlAssertion, Connection con)
         throws IdentityBrokerException, ServiceException {
      final String surname = identityProvider.getSurnameClaim() != null
            ? samlAssertion.getClaim(identityProvider.getSurnameClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname");
      final String givenName = identityProvider.getGivenNameClaim() != null
            ? samlAssertion.getClaim(identityProvider.getGivenNameClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname");
      final String emailAddress = identityProvider.getEmailClaim() != null
            ? samlAssertion.getClaim(identityProvider.getEmailClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");
      final String country = identityProvider.getCountryClaim() != null
            ? samlAssertion.getClaim(identityProvider.getCountryClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/country");
      final String state = identityProvider.getStateClaim() != null
            ? samlAssertion.getClaim(identityProvider.getStateClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/stateorprovince");
      final String city = identityProvider.getLocationClaim() != null
            ? samlAssertion.getClaim(identityProvider.getLocationClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/location");
      final String department = identityProvider.getDepartmentClaim() != null
            ? samlAssertion.getClaim(identityProvider.getDepartmentClaim())
            : samlAssertion.getClaim("http://schemas.templafy.com/2016/06/identity/claims/department");
      final String companyName = identityProvider.getCompanyClaim() != null
            ? samlAssertion.getClaim(identityProvider.getCompanyClaim())
            : samlAssertion.getClaim("http://schemas.templafy.com/2016/06/identity/claims/companyname");
      final String position = identityProvider.getRoleClaim() != null
            ? samlAssertion.getClaim(identityProvider.getRoleClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role");
      final String userPrincipalName = identityProvider.getUpnClaim() != null
            ? samlAssertion.getClaim(identityProvider.getUpnClaim())
            : samlAssertion.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
      final String adObjectGuid = identityProvider.getObjectIdClaim() != null
            ? samlAssertion.getClaim(identityProvider.getObjectIdClaim())
            : samlAssertion.getClaim("http://schemas.microsoft.com/identity/claims/objectidentifier");
      final String adObjectSid = identityProvider.getPrimarySidClaim() != null
            ? samlAssertion.getClaim(identityProvider.getPrimarySidClaim())
            : samlAssertion.getClaim("http://schemas.microsoft.com/ws/2008/06/identity/claims/primarysid");

      IdProfileDao idProfileDao = new IdProfileDao(RequestContext.current(), null);
      IdProfileConf userConfig;

      // Load the profile configuration from the database.
      try {
         // The configuration is loaded on every call. Failures here surface as ServiceException,
         // not IdentityBrokerException, which is why the method declares both.
         userConfig = ServiceLocator.getInstance().getService(IdProfileConfigService.class)
               .getIdProfileConf(orgId);

      } catch (ServiceException | RestException | SQLException e) {
         throw new ServiceException(e.getClass().getSimpleName()
               + " on getProfileConfiguration for Azure AD attributes overwrite", e);
      }

      Logger.logSevere("update user '" + user.getUserName() + "'.");

      IdProfile updateProfile = new IdProfile();

      updateProfile.setFirstName(givenName);
      updateProfile.setLastName(surname);
      updateProfile.setEmailAddress(emailAddress);
      updateProfile.setCountry(country);
      updateProfile.setState(state);
      updateProfile.setCity(city);
      updateProfile.setDepartment(department);
      updateProfile.setCompanyName(companyName);
      updateProfile.setPosition(position);
      updateProfile.setUserPrincipalName(userPrincipalName);
      updateProfile.setAdObjectGUID(adObjectGuid);
      updateProfile.setAdObjectSid(adObjectSid);

      // List of attributes that may be updated to NULL.
      List<String> removableAttributeslist = new ArrayList<String>();
      if (Boolean.FALSE.equals(userConfig.getEmailAddressFEx())) {
         updateProfile.setEmailAddress(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getEmailAddress())) {
         removableAttributeslist.add("emailAddress");
      }

      if (Boolean.FALSE.equals(userConfig.getLastNameFEx())) {
         updateProfile.setLastName(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getLastName())) {
         removableAttributeslist.add("lastName");
      }

      if (Boolean.FALSE.equals(userConfig.getFirstNameFEx())) {
         updateProfile.setFirstName(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getFirstName())) {
         removableAttributeslist.add("firstName");
      }

      if (Boolean.FALSE.equals(userConfig.getCompanyNameFEx())) {
         updateProfile.setCompanyName(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getCompanyName())) {
         removableAttributeslist.add("companyName");
      }

      if (Boolean.FALSE.equals(userConfig.getDepartmentFEx())) {
         updateProfile.setDepartment(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getDepartment())) {
         removableAttributeslist.add("department");
      }

      if (Boolean.FALSE.equals(userConfig.getCityFEx())) {
         updateProfile.setCity(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getCity())) {
         removableAttributeslist.add("city");
      }

      if (Boolean.FALSE.equals(userConfig.getCountryFEx())) {
         updateProfile.setCountry(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getCountry())) {
         removableAttributeslist.add("country");
      }

      if (Boolean.FALSE.equals(userConfig.getStateFEx())) {
         updateProfile.setState(null);
      } else if (StringUtil.isNullOrEmpty(updateProfile.getState())) {
         removableAttributeslist.add("state");
      }

      // The list is handed to the profile update as an array of attribute names.
      updateProfile
            .setUpdateNullAttributes(removableAttributeslist.toArray(new String[] {}));

      // The email is marked verified exactly when text remains after filtering. For example, an
      // email flag of FALSE nulls the address, so verified becomes false even if the assertion
      // carried one.
      if (StringUtil.hasText(updateProfile.getEmailAddress())) {
         updateProfile.setEmailAddressVerifd(true);
      } else {
         updateProfile.setEmailAddressVerifd(false);
      }

      // The original profile holds only the ID, which identifies the row that the update applies
      // to.
      IdProfile originalProfile = new IdProfile();
      originalProfile.setId(user.getUserIdId());

      // Database failures are logged with the provider's name and service URL, then rethrown as
      // IdentityBrokerException.
      try {
         idProfileDao.updateProfile(updateProfile, originalProfile, con);
      } catch (DatabaseException | ServiceException | SQLException e) {
         Logger.logStackTraceWithMessage(e, "Could not update a user '" + user.getUserName()
               + "' during an SAML identity broker update attempt. conflicted identity broker: '"
               + identityProvider.getName() + "' with the configured Service Url "
               + identityProvider.getServiceUrl() + "'. Errormessage: " + e.getMessage());
         throw new IdentityBrokerException(
               "Can't update user data for SecSign ID " + user.getUserName(),
               6);
      }
   }

   public SamlIdentityProv getIdentityProvider() {
      return identityProvider;
   }

   /**
    * Builds the org-specific URL with the path "SamlIdentityBrokerLogin/<name>". A null name is
    * logged and yields null instead of a URL.
    */
   static public String buildAssertionConsumerUrl(Long orgId, String identityBroker) {
      if (identityBroker == null) {
         Logger.logError(
               "Can't get Assertion Consumer Service URL because the identity provider name is null");
         return null;
      }
      return UrlBuilder.buildUrl(orgId, "SamlIdentityBrokerLogin/" + identityBroker);
   }

   /**
    * Pruning runs only when more than 50 entries are held before the add, i.e. at 51 or more. It
    * removes entries older than ten minutes. Removing keys inside forEach is allowed on a
    * ConcurrentHashMap. Younger entries survive, so the map can stay above 50. Reusing an ID
    * replaces its earlier entry.
    */
   static public void rememberSentRequest(String samlRequestId, String idpName, Long orgId, boolean signed) {
      // Do cleanup
      if(sentRequests.size() > 50) {
         Logger.logSevere("Doing a cleanup of the Sent SAML Requests because the size of " + sentRequests.size() + " exceeds the threshold of " + 50);
         Date expiry = expiryCutoff();
         sentRequests.forEach((key, value) -> {
            if(value.sentAt.before(expiry)) {
               Logger.logSevere("Removing sent SAML request with ID " + value.id + " then was sent on " + value.sentAt + " for idp " + value.idpName);
               sentRequests.remove(key);
            }
         });
         Logger.logSevere(sentRequests.size() + " remaining sent SAML requests");
      }
      SentRequest s = new SentRequest();
      s.id = samlRequestId;
      s.idpName = idpName;
      s.ownerId = orgId; 
      s.sentAt = new Date();
      s.signed = signed;
      sentRequests.put(samlRequestId, s);
   }

   /**
    * Returns null for an unknown or already pruned ID. Because the entry is removed, each ID can
    * be claimed only once.
    */
   static public SentRequest removeSentRequest(String samlRequestId) {
      return sentRequests.remove(samlRequestId);
   }

   /**
    * The key must be built exactly as in storePendingResponse, or the lookup misses.
    */
   static public SamlAssertion removePendingResponse(Long orgId, String samlRequestId) {
      return pendingResponses.remove(orgId + "/" + samlRequestId);
   }
 
   static public void storePendingResponse(Long orgId, String samlRequestId, SamlAssertion samlAssertion) {
      pendingResponses.put(orgId + "/" + samlRequestId, samlAssertion);
   }

   static private Date expiryCutoff() {
      // Now minus 600 seconds, i.e. ten minutes ago.
      return DateUtils.secondsFromNow(-60*10);
   }
   /**
    * Plain record of one outgoing request. ownerId holds the organisation ID passed to
    * rememberSentRequest.
    */
   static public class SentRequest {
      public String id;
      public Date sentAt;
      public String idpName;
      public Long ownerId;
      public boolean signed;
   }

}

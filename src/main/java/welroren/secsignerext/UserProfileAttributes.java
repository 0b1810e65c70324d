/*
 * Serves read-only REST requests for user profile attributes. Without URL parameters it lists
 * every attribute name a profile can carry. With a user id it returns that user's external person
 * data, the CAS values that differ from the stored profile, or the full profile read from CAS or
 * from stored data. The second URL parameter picks the branch, and info params named in
 * profileSourceNames can also select CAS, LDAP or SecSignId. fetchCasProfile makes a person call
 * and an address call to CAS, fills a caller's map with the raw values and returns a mapped
 * IdProfile, while PersonDataTypeComparator fixes the order of the external data keys.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserStatus;

public class UserProfileAttributes extends RestRequest {

  /**
   * Entries are stored in lower case because defaultProfileAttributes lowercases each attribute
   * name before the membership test, so an entry with capitals would never match.
   */
  private static HashSet<String> excludedAttributes = new HashSet();

  static {
    excludedAttributes.add("userIdId".toLowerCase());
    excludedAttributes.add("nobilityTitle".toLowerCase());
    excludedAttributes.add("signatureImage".toLowerCase());
    excludedAttributes.add("annotation".toLowerCase());
    excludedAttributes.add("bbsExportDate1".toLowerCase());
    excludedAttributes.add("bbsExportDate2".toLowerCase());
  }

  @Override
  protected String[] getInfoParamNames() {
    return profileSourceNames;
  }

  /**
   * These lower-case names are the same strings tested with isInfoParam in the last branch of
   * loadProfileAttributes.
   */
  private static final String[] profileSourceNames = {"profile","cas","ldap","secsignid"};

  private static final Set<Integer> allowedMethods = READ_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

  /**
   * Verbietet update.
   */
  @Override
  protected void handleUpdate(RequestContext requestContext, Connection connection1) throws RestException {
    throw methodNotAllowed();
  }

  /**
   * Verbietet delete.
   */
  @Override
  protected void handleDelete(RequestContext requestContext, Connection connection1) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  protected void handleRequest(RequestContext requestContext, Connection connection1) throws SQLException, ServiceException, RestException {
    // The first URL parameter is the target user id, which is compared with the caller's
    // SecSignId. The optional second one selects what is loaded and stays null when absent.
    if (hasUrlParams()) {
      String userId = getParamAt(0);
      String param2;
      if (getParamCount() > 1) {
        param2 = getParamAt(1);
      }
      else
        param2 = null;

      result = loadProfileAttributes(userId, param2, requestContext, connection1);
    } else {
      result = defaultProfileAttributes(requestContext, connection1);
    }
  }

  /**
         * Liefert eine Map mit allen möglichen Attributen für Benutzerprofile.
     *
     * @return die Attributdaten
     */
  private final Map<String, Object> defaultProfileAttributes(RequestContext requestContext, Connection connection1) throws RestException, SQLException {
    String infoName = "welroren.secsignid.rest.v1.UserProfile.getProfileAttributes";
    // Listing the attribute names needs only this data right and no target user; without the right
    // the request fails with 403.
    if (!hasDataRight(infoName)) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get profile attributes.", 403);
    } else {

      // Each key is also its own value. A LinkedHashMap keeps insertion order, so all IdProfile
      // entries come before the ExtPersonData entries.
      Map<String, Object> userDataAttributes = new LinkedHashMap<>();


      String[] stringList;
      IdProfile p = new IdProfile();
      stringList = p.defAttributes();
      for (String attName : stringList) {
        final String an1 = attName.toLowerCase();
        // The test uses the lowercased name, so a name ending in public or verifd in any letter
        // case is dropped, and so is any name in excludedAttributes.
        if (!an1.endsWith("public") && !an1.endsWith("verifd") && !excludedAttributes.contains(an1)) {
          final String an = "IdProfile." + attName;
          userDataAttributes.put(an, an);
        }
      }


      PersonDataTypeDao dao = new PersonDataTypeDao(requestContext, getRequestContext());
      PersonDataType t = new PersonDataType();
      // The DAO result is copied into a new ArrayList so that it can be sorted in place below.
      List<PersonDataType> xls = new ArrayList(dao.findMatching(t, connection1));
      if (!xls.isEmpty()) {
        xls.sort(new PersonDataTypeComparator());
        String extDataName = null;
        for (PersonDataType xl : xls) {
          // Types with an id below 11 never get a key. The others are added in comparator order,
          // each as "ExtPersonData." followed by the type description.
          if (xl.getId() < 11) continue;
          extDataName = "ExtPersonData." + xl.getDescription();
          userDataAttributes.put(extDataName, extDataName);
        }
      }

      return userDataAttributes;
    }

  }

    /**
     * Checks access first, then branches on param2, ignoring case: "ExtPersonData" returns the
     * stored external data per type, "CheckCASChanges" returns only the CAS fields that differ,
     * and any other value, including null, returns a full profile from CAS or from stored data.
     */
    private final Map<String, Object> loadProfileAttributes(final String userId,final String param2, RequestContext requestContext, Connection connection1) throws RestException, SQLException, ServiceException {
        String infoName = "welroren.secsignid.rest.v1.SecSignId.getUserDetails";
        UserStatusService userStatusService = new UserStatusService(requestContext, getRequestContext());
        // The target user's status is loaded before the access check because the ident-worker
        // exception below depends on it.
        UserStatus status = userStatusService.loadUserStatus(connection1, loadSecSignId(userId, requestContext, connection1).getId());
        boolean identWorker = checkAuthorized(Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER), requestContext);
        // The ident-worker role grants access only when the target user's status type id equals 7.
        boolean isIdentWorker = identWorker && Long.valueOf(7L).equals(status.getUserStatusTypeId());
        String infoName2 = "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile";

        // Access is granted if any one of these holds: the target is the caller (compared ignoring
        // case), the caller has either of the two data rights, or the ident-worker condition above
        // is met.
        if (!userId.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasDataRight(infoName) && !hasDataRight(infoName2) && !isIdentWorker) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get (external) profile of a user.",
                    403);
        } else {
            Map<String, Object> userDataAttributes = new LinkedHashMap<>();
          // Only the external person data is requested.
            if ("ExtPersonData".equalsIgnoreCase(param2) ) {
                String extDataName = null;
                // The person row is found through the internal id of the user's SecSignId, and the
                // external data is then loaded by that person's id.
                Person person = loadPersonTable(loadSecSignId(userId,requestContext,connection1).getId(), requestContext, connection1);

                List<ExtPersonData> extDataList = new ExtPersonDataDao(requestContext, getRequestContext()).loadByPersonId(person.getId(),connection1);
                Map<String, Object> extraAtts = new HashMap<>();

                // A null list leaves extraAtts empty, so every key built below then maps to null.
                if (extDataList != null) {
                    // Each entry's attribute map gets the ExtPersonData attributes plus the two
                    // extra names ContentName and PersonDataTypeName.
                    String[] stringList = ArrayUtils.concat(new ExtPersonData().defAttributes(), new String[] { "ContentName" , "PersonDataTypeName"});

                    for (ExtPersonData extData : extDataList) {
                        // Entries with null or empty content are skipped, so their type key gets
                        // no value below.
                        if(!StringUtil.isNullOrEmpty(extData.getContent()))
                            extraAtts.put(extData.getPersonDataTypeName(), toAttributeMap(extData, stringList, false, true, false));
                    }
                }

                PersonDataTypeDao dao = new PersonDataTypeDao(requestContext, getRequestContext());
                PersonDataType t = new PersonDataType();
                List<PersonDataType> xls = new ArrayList(dao.findMatching(t, connection1));

                xls.sort(new PersonDataTypeComparator());

                // There is one key for each type with an id of 11 or above, in comparator order.
                // The value is looked up in extraAtts by the type description, while extraAtts is
                // keyed by getPersonDataTypeName, so a key only carries data when those two
                // strings are equal.
                for (PersonDataType xl : xls) {
                    if (xl.getId() < 11) continue;
                    extDataName = "ExtPersonData." + xl.getDescription();

                    userDataAttributes.put(extDataName, extraAtts.get(xl.getDescription()));
                }

                return userDataAttributes;
            } else if("CheckCASChanges".equalsIgnoreCase(param2)) {
                // Load the external person id (data type 14) of the user for the current organisation.
                PasswordService secSignIdBl = new PasswordService(requestContext,getRequestContext());
        ExtPersonData extPersonData = null;
                try {

                    // Both database failures become a 500 that names the SecSignId.
                    extPersonData = secSignIdBl.getExtPersonDataForSecSignId(userId, getOrgId3(), 14L, connection1);

        } catch (DatabaseException | SQLException e) {
          throw new RestException("Cannot load the external person id of SecSign ID '" + userId + "' to load profile data from CAS.", 500, e);
        }

        // In case there is no such external user id designated to this tenant, the currentExtPersonId will be null.
        String currentExtPersonId = null;
        // With no stored external id this stays null, and fetchCasProfile then fails with 400.
        if(extPersonData != null) {
          currentExtPersonId = extPersonData.getContent();
        }
        // currentProfile holds the data (addresses) which are currently as values for the User.
        IdProfile currentProfile = loadIdProfile(userId, false, requestContext, connection1);


        // A fresh map is passed, so the raw CAS values that fetchCasProfile writes are thrown away
        // and only the returned profile is compared.
        IdProfile newProfile = fetchCasProfile(currentExtPersonId,new LinkedHashMap<>(),requestContext,connection1);

        // Objects.equals treats null on both sides as equal and null on one side as a change. For
        // example, a stored city "Bonn" against a null city from CAS puts "city" with a null value
        // into the result. Keys are fixed lower-case names, and the zip code uses "zip".
        if(!(Objects.equals(newProfile.getSalutation(), currentProfile.getSalutation()))) {
          userDataAttributes.put("salutation", newProfile.getSalutation());
        }

        if(!(Objects.equals(newProfile.getTitle(), currentProfile.getTitle()))) {
          userDataAttributes.put("title", newProfile.getTitle());
        }

        if(!(Objects.equals(newProfile.getFirstName(), currentProfile.getFirstName()))) {
          userDataAttributes.put("firstname", newProfile.getFirstName());
        }

        if(!(Objects.equals(newProfile.getLastName(), currentProfile.getLastName()))) {
          userDataAttributes.put("lastname", newProfile.getLastName());
        }

        if(!(Objects.equals(newProfile.getAddress1(), currentProfile.getAddress1()))) {
          userDataAttributes.put("address1", newProfile.getAddress1());
        }

        if(!(Objects.equals(newProfile.getAddress2(), currentProfile.getAddress2()))) {
          userDataAttributes.put("address2", newProfile.getAddress2());
        }

        if(!(Objects.equals(newProfile.getZipCode(), currentProfile.getZipCode()))) {
          userDataAttributes.put("zip", newProfile.getZipCode());
        }

        if(!(Objects.equals(newProfile.getCity(), currentProfile.getCity()))) {
          userDataAttributes.put("city", newProfile.getCity());
        }

        if(!(Objects.equals(newProfile.getCountry(), currentProfile.getCountry()))) {
          userDataAttributes.put("country", newProfile.getCountry());
        }

                // Only the values that differ in CAS are returned.
        return userDataAttributes;
      }
            else {

      // Each flag can also come from the info params, so more than one can be true at the same
      // time; when CAS is set it takes precedence over the other two.
      boolean casProfileConfig = "CAS".equalsIgnoreCase(param2) || isInfoParam("cas");
      boolean ldapProfileConfig2 = "LDAP".equalsIgnoreCase(param2) || isInfoParam("ldap");
      boolean secSignIdProfileConfig2 = "SecSignId".equalsIgnoreCase(param2) || isInfoParam("secsignid");
      final ServerConfig serverConfig = requestContext.getServerConfig();
      // Fails with 500 before any lookup when CAS is selected but no import URL is configured,
      // because fetchCasProfile builds both CAS endpoints from that URL.
      if (casProfileConfig && serverConfig.getCasImportUrl() == null) {
        throw new RestException("Cannot get profile from CAS system because no CAS import url was specified in properties.", 500);
      }

      if (casProfileConfig) {
        // The stored external person id (data type 14) of the user for the current organisation is
        // the CAS person id. The argument is evaluated first, so the raw CAS fields land at the top
        // level and the mapped profile is nested under "profile".
        ExtPersonData extPersonData = null;
        try {
          extPersonData = new PasswordService(requestContext,getRequestContext()).getExtPersonDataForSecSignId(userId, getOrgId3(), 14L, connection1);
        } catch (DatabaseException | SQLException e) {
          throw new RestException("Cannot load the external person id of SecSign ID '" + userId + "' to load profile data from CAS.", 500, e);
        }
        userDataAttributes.put("profile", IdProfileDao.toMap(fetchCasProfile(extPersonData == null ? null : extPersonData.getContent(),userDataAttributes,requestContext,connection1)));
      } else {
        // The boolean is true only when both LDAP and SecSignId are selected. Since param2 can
        // name only one of them, at least one must come from the info params, for example param2
        // "LDAP" with the info param "secsignid".
        userDataAttributes.putAll(IdProfileDao.toMap(super.loadIdProfile(userId, ldapProfileConfig2 && secSignIdProfileConfig2, requestContext, connection1)));
      }

      return userDataAttributes;
    }
  }

    }

  /**
   * Loads the person and their addresses from CAS with an OAuth token and returns them as an
   * IdProfile. It also writes every raw CAS value it finds into userDataAtts1, so the caller's map
   * is changed. An empty person id fails with 400. An empty CAS token URL fails with a
   * server error.
   */
  private static IdProfile fetchCasProfile(String personId,Map<String,Object> userDataAtts1 ,RequestContext requestContext,Connection connection1) throws ServiceException, RestException {
    // The alias writes straight into the caller's map. Nothing is copied, so the caller sees every
    // raw value added below.
    final Map<String,Object> userDataAttributes = userDataAtts1;

    Logger.logSevere("Getting profile from CAS for person ID " + personId);
    // The person id is checked before any configuration is read or any network call is made.
    if (StringUtil.isNullOrEmpty(personId)) {
      throw new RestException("Cannot get CAS profile data. Person ID is null.", 400);
    }

    final ServerConfig serverConfig = requestContext.getServerConfig();
    final String casTokenUrl = serverConfig.getCasTokenUrl();
    final String casUser = serverConfig.getCasUser();
    final String casPassword = serverConfig.getCasPassword();
    if (StringUtil.isNullOrEmpty(casTokenUrl)) {
      throw serverError("CAS OAuth token URL is null or empty.");
    }

    OAuthTokenClient tokenClient = new OAuthTokenClient(requestContext);

    // One token is fetched and then used for both the person request and the address request.
    String authToken = tokenClient.fetchToken(casTokenUrl, casUser, null, casPassword);


    // The person and address endpoints are both built from the CAS import URL and the raw person
    // id.
    String endpoint = serverConfig.getCasImportUrl() +"/api/public/v2/persons/" + personId;
    JsonObject personJson = tokenClient.getJson(endpoint, null, authToken, null);
    endpoint = serverConfig.getCasImportUrl()+"/api/public/v2/addresses?personId=" + personId;

    JsonObject addressesJson = tokenClient.getJson(endpoint, null, authToken, null);

    JsonObject addressJson = null;
    try {
      if(addressesJson != null) {
        JsonArray addressArray = addressesJson.getArray("array");
        // A single address is taken as it is. Otherwise the first entry with addressTypeId "1"
        // wins, and failing that the last entry with "1090", because idx1090 is overwritten on
        // every match. For example, types ["1090","5","1090"] pick index 2 and ["5","1","1090"]
        // pick index 1. An empty array picks nothing and logs a warning.
        if(addressArray.size() != 1) {
          // Prefer the address of type 1, otherwise take the one of type 1090.
          Logger.logSevere("Found " + addressArray.size() + " addresses for person id " + personId);
          int idx1090 = -1;
          for(int i = 0; i < addressArray.size(); i++) {
            JsonObject address = addressArray.get(i);
            if(address.getString("addressTypeId").equals("1")) {
              Logger.logSevere("Found one address with addressTypeId==1 for person id " + personId);
              addressJson = addressArray.get(i);
              break;
            }
            if(address.getString("addressTypeId").equals("1090"))
              idx1090 = i;
          }
          if(addressJson == null) {
            if(idx1090 != -1) {
              Logger.logSevere("Found one address with addressTypeId==1090 for person id " + personId);
              addressJson = addressArray.get(idx1090);
            } else {
              Logger.logWarning("Could not find address with addressTypeId == 1 or addressTypeId == 1090. Addresses: " + addressArray);
            }
          }
        } else {
          Logger.logSevere("Found one address for person id " + personId);
          addressJson = addressArray.get(0);
        }
      }
    } catch (Exception e) {
      // Any exception while reading the addresses is logged here and leaves addressJson null, so
      // the profile gets no address fields, but the person data is still used.
      Logger.logStackTrace(e);
      Logger.logWarning("Could not parse the JSON Address CAS result. It should by an array with at least one element. But it is actually: " + addressesJson);
    }

    // The setters below read these arrays by index, so reordering either array changes which JSON
    // field fills which profile field.
    String[] personList = {"clientId","id","formOfAddress","firstName","surname","language","academicDegree","furtherFirstNames","dateOfBirth","placeOfBirth"};
    String[] addrList = {"addition1", "addition2" , "street", "houseNumber", "postalCode", "city", "country"};
    IdProfile profile = new IdProfile();

    if(personJson != null) {
      for (String personAttribute : personList) {
        if (personJson.getString(personAttribute) != null) {
          // Only values that are present go into the caller's map, and missing ones are logged.
          // The setters below still receive the missing values as returned by getString.
          userDataAttributes.put(personAttribute, personJson.getString(personAttribute));
        } else {
          Logger.logWarning(personAttribute + " is missing in persons CAS result.");
        }
      }

      profile.setSalutation(personJson.getString(personList[2]));
      profile.setFirstName(personJson.getString(personList[3]));
      profile.setLastName(personJson.getString(personList[4]));
      // The CAS language value goes through LanguageDao.normalizeCode first and then through
      // StringUtil.normalize.
      profile.setLanguage(StringUtil.normalize(LanguageDao.normalizeCode(personJson.getString(personList[5]))));
      profile.setTitle(personJson.getString(personList[6]));
      profile.setMiddleName(personJson.getString(personList[7]));
      try {
        // A birth date that cannot be parsed is logged and stored as null, and the request does
        // not fail.
        profile.setBirthDate(DateUtils.parseDate(personJson.getString(personList[8])));
      } catch (ParseException e) {
        Logger.logStackTrace(e);
        profile.setBirthDate(null);
      }
      profile.setBirthPlace(personJson.getString(personList[9]));

      try {
        String emailAddress = null;
        // Only the first email entry is used, and it is stored in the map under the key "emails".
        // Any exception while reading it is logged and leaves the email unset.
        JsonArray emails = personJson.getArray("emails");
        if (emails != null && emails.size() > 0) {
          JsonObject emailObj = emails.get(0);
          emailAddress = emailObj.getString("emailAddress");
        }
        if (emailAddress != null) {
          userDataAttributes.put("emails", emailAddress);
          profile.setEmailAddress(emailAddress);
        } else {
          Logger.logWarning("emailAddress is missing in persons CAS result.");
        }
      } catch (Exception e) {
        Logger.logStackTrace(e);
        Logger.logWarning("emailAddress is missing in persons CAS result.");
      }
    } else {
      Logger.logWarning("Could not parse the JSON Person CAS result because it it null");
    }
    // Address values go into the map under their CAS names and into the profile with a mapping:
    // street to address1, houseNumber to address2 and postalCode to the zip code.
    if(addressJson != null) {
      for (String personAttribute : addrList) {
        if (addressJson.getString(personAttribute) != null) {
          userDataAttributes.put(personAttribute, addressJson.getString(personAttribute));
        } else {
          Logger.logWarning(personAttribute + " is missing in address CAS result.");
        }
      }

      profile.setAttrAddition1(addressJson.getString(addrList[0]));
      profile.setAttrAddition2(addressJson.getString(addrList[1]));
      profile.setAddress1(addressJson.getString(addrList[2]));
      profile.setAddress2(addressJson.getString(addrList[3]));
      profile.setZipCode(addressJson.getString(addrList[4]));
      profile.setCity(addressJson.getString(addrList[5]));
      profile.setCountry(addressJson.getString(addrList[6]));
    }
    Logger.logSevere("Result from CAS: " + userDataAttributes);
    return profile;
  }

  /**
   * Orders person data types. When both ids are 17 or above, they are compared by lower-case
   * description, and a null description compares as "null"; otherwise they are compared by id. For
   * example, ids 12 and 20 sort by id with 12 first, while 18 "Zeta" and 25 "alpha" put "alpha"
   * first.
   */
  private class PersonDataTypeComparator implements Comparator<PersonDataType> {
    @Override
    public int compare(PersonDataType o1, PersonDataType o2) {
      if (o1.getId() >= 17 && o2.getId() >= 17) {
        return String.valueOf(o1.getDescription()).toLowerCase().compareTo(String.valueOf(o2.getDescription()).toLowerCase());
      } else {
        return o1.getId().compareTo(o2.getId());
      }
    }


  }
}

/*
 * Wraps Graph REST lookups of users, groups and group membership on top of the bearer-token
 * requests inherited from OAuthClient. Each query builds a URL from graphBaseUrl, a GraphPaths
 * template and OData options, sends it with sendBearerRequest, and reads the top-level value array
 * through parseResponseValues. Transport failures become ServiceException and malformed JSON
 * becomes ParseException. Caller text placed in $filter literals has its single quotes doubled and
 * is then URL-encoded, while identifiers placed in paths go through encodeUrlPart.
 * refreshAccessToken fills two token fields that decryptPdf later hands to a native library, so it
 * has to run first.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secsignid.PurviewConnector;
import welroren.user.bo.IdProfile;

public class GraphApiClient extends OAuthClient {
      /**
       * This prefix is joined with every GraphPaths template to form the request URLs.
       */
      private static String graphBaseUrl = "https://graph.microsoft.com";
      public static String graphDefaultScope = "https://graph.microsoft.com/.default";
      /**
       * Holds the result of refreshAccessTokenForScope for the rights-management scope. It stays
       * null until refreshAccessToken has run and is passed unchanged to the native decrypt call.
       */
      private String aadrmScope;
      /**
       * Counterpart of aadrmScope for the policy-sync scope, set in the same refreshAccessToken
       * call right after it.
       */
      private String purviewScope;


      /**
       * Forwards every argument to OAuthClient unchanged, inserting a null ProxyConfig, so no
       * proxy settings are given at this level.
       */
      public GraphApiClient(String oAuthUrl,
                            HttpClientConfig httpClientConfig,
                            String clientIdOrName,
                            String clientKey,
                            String scopeUrl,
                            OidcTokenResponse jwtAccessToken,
                            boolean alwaysUseUrlConnection) {
            super(oAuthUrl, httpClientConfig, (ProxyConfig) null, clientIdOrName, clientKey, scopeUrl,
                        jwtAccessToken, alwaysUseUrlConnection);
      }


      /**
       * Looks up the one user whose mail or userPrincipalName equals userIdent exactly and copies
       * the selected attributes into a new IdProfile. Returns null when nothing matches and throws
       * ServiceException when more than one user matches.
       */
      public IdProfile findUserProfile(String userIdent) throws ServiceException, ParseException {
            // Quotes are doubled before URL encoding so the escape becomes part of the literal:
            // it's turns into it''s, and only then is it percent-encoded.
            String userIdentUrlEnc = StringUtil.urlEncode(escapeODataString(userIdent));
            final String profileAttributes =
                        "companyName,department,givenName,mail,surname,preferredLanguage,mobilePhone,city,country,postalCode,state,streetAddress,userPrincipalName,onPremisesSecurityIdentifier";

            // $top=2 is the smallest limit that still reveals a second match, and that is all the
            // checks below need.
            List<JsonObject> usersResult =
                        fetchUsers("$filter=mail%20eq%20'" + userIdentUrlEnc + "'%20or%20userPrincipalName%20eq%20'"
                                    + userIdentUrlEnc + "'&$top=" + 2 + "&$select=" + profileAttributes);
            int menge = usersResult.size();
            if (menge == 0) {
                  return null;
            }

            // Two results mean two accounts match by mail or principal name. Rather than pick one,
            // the call fails.
            if (menge > 1) {
                  throw new ServiceException(
                              "The GraphApi query for a user matching '" + userIdent + "' has returned more than one result.");
            }

            JsonObject userResult = usersResult.get(0);
            IdProfile userProfile = new IdProfile();

            userProfile.setEmailAddress(userResult.getString("mail"));
            userProfile.setLastName(userResult.getString("surname"));
            userProfile.setFirstName(userResult.getString("givenName"));
            userProfile.setCompanyName(userResult.getString("companyName"));
            userProfile.setDepartment(userResult.getString("department"));
            userProfile.setLanguage(userResult.getString("preferredLanguage"));
            userProfile.setMobilPhoneNr(userResult.getString("mobilePhone"));
            userProfile.setCity(userResult.getString("city"));
            userProfile.setCountry(userResult.getString("country"));
            userProfile.setZipCode(userResult.getString("postalCode"));
            userProfile.setState(userResult.getString("state"));
            userProfile.setAddress1(userResult.getString("streetAddress"));
            userProfile.setUserPrincipalName(userResult.getString("userPrincipalName"));
            userProfile.setAdObjectGUID(userResult.getString("mS-DS-ConsistencyGuid"));
            userProfile.setAdObjectSid(userResult.getString("onPremisesSecurityIdentifier"));

            return userProfile;
      }


      /**
       * Returns the mail addresses of up to 20 users whose displayName, givenName, surname, mail
       * or userPrincipalName starts with search. Only the mail attribute is requested.
       */
      public String[] searchUserEmails(String search) throws ServiceException, ParseException {
            String searchUrlEnc = StringUtil.urlEncode(escapeODataString(search));

            final String attrName = "mail";
            List<JsonObject> usersResult =
                        fetchUsers("$filter=startswith(displayName,'" + searchUrlEnc + "')%20or%20startswith(givenName,'"
                                    + searchUrlEnc + "')%20or%20startswith(surname,'" + searchUrlEnc
                                    + "')%20or%20startswith(mail,'" + searchUrlEnc
                                    + "')%20or%20startswith(userPrincipalName,'" + searchUrlEnc + "')" + "&$top=" + 20
                                    + "&$select=" + attrName);

            ArrayList<String> mailsList = new ArrayList<>();
            for (JsonObject jsonUser : usersResult) {
                  String mailAddr = jsonUser.getString(attrName);
                  // Users without a mail value are logged and dropped, so the array can be shorter
                  // than the number of matches, or empty.
                  if (null == mailAddr) {
                        Logger.logWarning("The GraphApi e-mail query result " + jsonUser
                                    + " does not contain the attribute '" + attrName + "': " + jsonUser);
                        continue;
                  }
                  mailsList.add(mailAddr);
            }
            return mailsList.toArray(new String[0]);
      }


      /**
       * Returns the displayName of each group the user belongs to. Any entry that is not a JSON
       * object or lacks displayName aborts the whole call with ParseException instead of being
       * skipped.
       */
      public String[] getMemberGroupNames(String userIdent) throws ServiceException, ParseException {
            final String attrName = "displayName";
            // The user identifier goes into the path URL encoded. The type segment
            // narrows the results to group objects. Up to 999 entries are asked for in one call.
            String uri = graphBaseUrl + GraphPaths.userGroupsPath.replace("{userPrincipalName}", StringUtil.encodeUrlPart(userIdent))
                        + "/$/microsoft.graph.group" + "?$select=" + attrName + "&$top=" + 999;
            HttpContent response;
            // Any failure, including a ServiceException raised by the request, is wrapped in a new
            // ServiceException with a fixed message and the original as its cause.
            try {
                  response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                  throw new ServiceException("Graph API getMemberGroupsOfUser failed", e);
            }
            JsonArray groups = parseResponseValues(response);
            // The array is sized to the response so that index i of the result matches entry i of
            // groups. No slot is left null, because a missing name throws.
            String[] groupNames = new String[groups.size()];

            for (int i = 0; i < groups.size(); i += 1) {
                  JsonObject jsonGroup;
                  try {
                        jsonGroup = groups.getObject(i);
                  } catch (JsonException je) {
                        Logger.logStackTraceWithMessage(je, "Graph API getMemberGroupsOfUser JSON response: " + groups);
                        throw new ParseException("The Graph API query for groups the user '" + userIdent
                                    + "' is member of contains an unsupported JSON Object type ", 1);
                  }
                  String groupName = jsonGroup.getString(attrName);
                  if (null == groupName) {
                        throw new ParseException("The Graph API query for groups the user '" + userIdent
                                    + "' is member of contains the result " + jsonGroup
                                    + " which does not contain the attribute '" + attrName + "'.", 0);
                  }
                  groupNames[i] = groupName;
            }
            return groupNames;
      }
      
      
      /**
       * Returns the id of each entry the member-groups path yields for the user. Unlike
       * getMemberGroupNames there is no type segment and no $select, but entries that are not
       * objects or lack an id fail the same way.
       */
      public String[] getMemberGroupIds(String userIdent) throws ServiceException, ParseException {
            final String attrName = "id";
            String uri = graphBaseUrl + GraphPaths.userMemberGroupsPath.replace("{userPrincipalName}", StringUtil.encodeUrlPart(userIdent))
                        + "?$top=" + 999;
            
            HttpContent response;
            try {
                response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                // Unlike the other wrappers, the message carries the full request URI, including
                // the encoded user identifier.
                throw new ServiceException("Graph API " + uri + " failed", e);
            }
            JsonArray groups = parseResponseValues(response);
            String[] groupIds = new String[groups.size()];

            for (int i = 0; i < groups.size(); i += 1) {
                JsonObject jsonGroup;
                try {
                    jsonGroup = groups.getObject(i);
                } catch (JsonException je) {
                    Logger.logStackTraceWithMessage(je, "Graph API " + uri + " JSON response: " + groups);
                    throw new ParseException("The Graph API query for member groups of the user '" + userIdent
                                + "' contains an unsupported JSON Object type", 1);
                }
                // A missing id is reported with error offset 0, while a non-object entry uses
                // offset 1, the same split as in getMemberGroupNames.
                String groupId = jsonGroup.getString(attrName);
                if (null == groupId) {
                    throw new ParseException("The Graph API query for member groups of the user '" + userIdent
                                + "' contains the result " + jsonGroup
                                + " which does not contain the attribute '" + attrName + "'.", 0);
                }
                groupIds[i] = groupId;
            }
            return groupIds;
        }


      /**
       * Lists a group's members, direct ones or, with transitiveMember, those from the transitive
       * path. selCSVStr goes into $select verbatim, for example a value built by joinWithComma,
       * and groupId replaces {id} as given. The raw value array is returned without checking entry
       * types.
       */
      public JsonArray getGroupMembers(String groupId, boolean transitiveMember, String selCSVStr)
                  throws ServiceException, ParseException {
            String uri = graphBaseUrl
                        + (transitiveMember ? GraphPaths.transitiveGroupMembersPath : GraphPaths.groupMembersPath)
                                    .replace("{id}", groupId)
                        + "?$select=" + selCSVStr + "&$top=" + 999;
            HttpContent response;

            try {
                  response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                  throw new ServiceException("Graph API getMembersOfGroup failed", e);
            }

            return parseResponseValues(response);
      }


      /**
       * Finds groups whose displayName starts with groupNamePrefix and returns the requested
       * attributes, escaping the prefix the same way findUserProfile does.
       */
      public JsonArray findGroupsByNamePrefix(String groupNamePrefix, String... attrsToGet)
                  throws ServiceException, ParseException {
            String groupPattern = StringUtil.urlEncode(escapeODataString(groupNamePrefix));
            return queryGroups("$filter=startsWith(displayName,'" + groupPattern + "')", attrsToGet);
      }


      /**
       * Same as the prefix search but compares with eq, so only exact displayName matches come
       * back, possibly several.
       */
      public JsonArray findGroupsByExactName(String groupName, String... attrsToGet)
                  throws ServiceException, ParseException {
            String groupPattern = StringUtil.urlEncode(escapeODataString(groupName));
            return queryGroups("$filter=displayName%20eq%20'" + groupPattern + "'", attrsToGet);
      }


      /**
       * Builds groupsPath?$select=... and appends the filter after &. For example, attrsToGet id
       * and displayName with a filter give ?$select=id,displayName&$filter=..., and a null
       * nameFilter leaves only $select.
       */
      protected JsonArray queryGroups(String nameFilter, String... attrsToGet)
                  throws ServiceException, ParseException {
            String selCSVStr = String.join(",", attrsToGet);
            String uri = graphBaseUrl + GraphPaths.groupsPath + "?$select=" + selCSVStr
                        + (nameFilter != null ? "&" + nameFilter : "");
            HttpContent response;

            try {
                  response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                  throw new ServiceException("Graph API queryAllGroupsWithNameFilter failed", e);
            }

            return parseResponseValues(response);
      }


      /**
       * POSTs a JSON body whose groupIds array holds only groupId to the membership-check path.
       * Returns true when the first returned entry equals groupId ignoring case, and false for an
       * empty array.
       */
      public boolean isUserMemberOfGroup(String userIdent, String groupId) throws ServiceException, ParseException {
            HashMap<String, String[]> requestMap = new HashMap();
            requestMap.put("groupIds", new String[] { groupId });

            String bodyString = JsonWriter.toJsonString(requestMap);
            // The body is encoded as UTF-8 to agree with the application/json content type passed
            // below.
            byte[] bodyData = bodyString.getBytes(StandardCharsets.UTF_8);

            String url = graphBaseUrl
                        + GraphPaths.userMemberOfCheckPath.replace("{userPrincipalName}", StringUtil.encodeUrlPart(userIdent));
            HttpContent response;
            try {
                  response = sendBearerRequest(url, "POST", (String[]) null, bodyData, "application/json", false);
            } catch (ServiceException se) {
                  // ServiceException is caught before the generic clause so that its status code
                  // stays visible. A 404 is read as an unknown user and answered with false, while
                  // other status codes propagate unchanged.
                  if (se.getStatusCode() == 404) {
                        Logger.logWarning(
                                    "Graph API received a 404 for the following URL and assumes the user doesn't exist: "
                                                + url);
                        return false;
                  }
                  throw se;
            } catch (Exception e) {
                  throw new ServiceException("Graph API isUserMemberGroup failed", e);
            }

            JsonArray groups = parseResponseValues(response);
            for (int i = 0; i < groups.size(); i++) {
                  String jItem;
                  try {
                        // Each entry must be a plain JSON string; an object or other non-string
                        // element ends in ParseException after the response is logged.
                        jItem = groups.getElement(i).asString();
                  } catch (JsonException je) {
                        Logger.logStackTraceWithMessage(je, "Graph Api JSON response: " + groups);
                        throw new ParseException("The Graph API response to check if the user '" + userIdent
                                    + "' is member of the group with ID " + groupId
                                    + " contains an unsupported JSON Object type", 1);
                  }
                  if (groupId.equalsIgnoreCase(jItem)) {
                        return true;
                  }
                  throw new ParseException("The Graph API response to check if the user '" + userIdent
                              + "' is member of the group with ID " + groupId
                              + " has answered that the user is member of " + jItem, 1);
            }
            return false;
      }


      /**
       * Runs a users query and returns each entry of the value array as a JsonObject, in response
       * order. The list is empty, not null, when nothing matched, and a null filterString queries
       * the bare users path.
       */
      @NotNull
      private final List<JsonObject> fetchUsers(String filterString) throws ServiceException, ParseException {
            String uri = graphBaseUrl + GraphPaths.usersPath;
            if (filterString != null) {
                  uri += ("?" + filterString);
            }

            HttpContent response;
            try {
                  response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                  // The cause's message is appended so the wrapper text alone shows what failed.
                  throw new ServiceException("Graph API getUsers failed: " + e.getMessage(), e);
            }

            JsonArray users = parseResponseValues(response);
            List<JsonObject> usersList = new ArrayList();
            for (int i = 0; i < users.size(); i += 1) {
                  JsonObject jUser;
                  try {
                        jUser = users.getObject(i);
                  } catch (JsonException je) {
                        Logger.logStackTraceWithMessage(je, "Graph Api JSON response: " + users);
                        throw new ParseException("The Graph Api response for " + uri
                                    + " contains an unsupported JSON Object type", 1);
                  }
                  usersList.add(jUser);
            }
            return usersList;
      }


      /**
       * Resolves a group's id from its exact displayName. No match raises GroupNotFoundException,
       * and more than one raises ParseException since the query can return several.
       */
      public String getGroupIdByName(String groupDisplayName)
                  throws ServiceException, ParseException, GroupNotFoundException {
            final String attrName = "id";
            List<JsonObject> groupsRequest =
                        fetchGroups("$filter=displayName%20eq%20'"
                                    + StringUtil.urlEncode(escapeODataString(groupDisplayName)) + "'"
                                    + "&$select=" + attrName);
            if (groupsRequest.isEmpty()) {
                  throw new GroupNotFoundException("No group was found with the displayName '" + groupDisplayName + "'.",
                              2);
            }
            if (groupsRequest.size() != 1) {
                  throw new ParseException(
                              "The GraphApi query has returned " + groupsRequest.size() + " groups having the displayName '"
                                          + groupDisplayName + "'.",
                              0);
            }
            JsonObject jsonGroup = groupsRequest.get(0);
            String groupId = jsonGroup.getString("id");
            if (null == groupId) {
                  throw new ParseException("The GraphApi group ID query result " + jsonGroup
                              + " does not contain the attribute '" + attrName + "': ", 0);
            }
            return groupId;
      }


      /**
       * Group counterpart of fetchUsers with the same null-filter and per-entry rules; its error
       * text also carries the JSON exception message.
       */
      private final List<JsonObject> fetchGroups(String filterString) throws ServiceException, ParseException {
            String uri = graphBaseUrl + GraphPaths.groupsPath;
            if (filterString != null) {
                  uri += ("?" + filterString);
            }

            HttpContent response;
            try {
                  response = sendBearerRequest(uri, "GET", (String[]) null, (byte[]) null, (String) null, false);
            } catch (Exception e) {
                  throw new ServiceException("Graph API getGroups failed: " + e.getMessage(), e);
            }

            JsonArray groups = parseResponseValues(response);
            if (groups == null) {
                  return Collections.emptyList();
            }
            
            // Presized to the entry count, because every entry is either added or aborts the loop.
            List<JsonObject> groupsList = new ArrayList<>(groups.size());

            for (int i = 0; i < groups.size(); i += 1) {
                  JsonObject jGroup;
                  try {
                        jGroup = groups.getObject(i);
                  } catch (JsonException je) {
                        Logger.logStackTraceWithMessage(je, "Graph Api JSON response: " + groups);
                        throw new ParseException(
                                    "The Graph Api response for " + uri + " contains an unsupported JSON Object type "
                                                + je.getMessage(),
                                    1);
                  }
                  groupsList.add(jGroup);
            }
            return groupsList;
      }


      /**
       * Decodes the body with the response charset, defaulting to UTF-8, parses it and returns the
       * top-level value array. Null content, a missing value key, an unknown charset name and JSON
       * parse or access errors each end in ParseException; the last four are logged first.
       */
      protected static JsonArray parseResponseValues(HttpContent response) throws ParseException {
            String responseText = null;
            String charset = response.getCharset();
            byte[] content = response.getContent();
            if (null == content) {
                  // Offset 0 marks failures before any text exists, and offset 1 is used once
                  // parsing has produced a result or failed.
                  throw new ParseException("The Graph API response content is null.", 0);
            } else {
                  JsonArray result;
                  try {
                        // new String with a charset name throws UnsupportedEncodingException for
                        // names the JVM does not know; that case is handled below.
                        responseText = new String(content, charset == null ? "UTF-8" : charset);
                        JsonArray values = JsonParser.parse(responseText).getArray("value");
                        if (values == null) {
                              Logger.logError("The Graph API JSON response doesn't contain key called 'value': " + responseText);
                              throw new ParseException(
                                          "The Graph API JSON response doesn't contain key called 'value': " + responseText, 1);
                        }

                        result = values;
                  } catch (UnsupportedEncodingException uee) {
                        Logger.logStackTraceWithMessage(uee, "Graph Api JSON response with unsupported encoding: " + responseText);
                        throw new ParseException("The Graph API response has an unsupported encoding (" + charset + "): "
                                    + uee.getMessage(), 0);
                  } catch (JsonParseException jpe) {
                        Logger.logStackTraceWithMessage(jpe, "Graph Api JSON response with parse exception: " + responseText);
                        throw new ParseException("The Graph API JSON response could not be parsed: " + jpe.getMessage(), 1);
                  } catch (JsonException je) {
                        Logger.logStackTraceWithMessage(je, "Graph Api JSON response with JSON exception: " + responseText);
                        throw new ParseException("The Graph API JSON response could not be evaluated: " + je.getMessage(), 1);
                  }

                  return result;
            }
      }

      /**
       * Doubles single quotes so that the value stays inside an OData string literal.
       */
      private static String escapeODataString(String value) {
            // null passes through unchanged; for example a'b'c becomes a''b''c.
            return null == value ? null : value.replace("'", "''");
      }

      /**
       * Builds the comma list used for $select, so id and mail give id,mail; the cast hands the
       * array to String.join as its varargs.
       */
      public static String joinWithComma(String... pieces) {
            return String.join(",", (CharSequence[]) pieces);
      }

      /**
       * Fetches one token per scope, rights management first. If the first call throws, neither
       * field changes; if the second throws, only aadrmScope has been updated.
       */
      public void refreshAccessToken() throws IOException, ParseException {
            this.aadrmScope = this.refreshAccessTokenForScope("https://aadrm.com/user_impersonation");
            this.purviewScope =
                        this.refreshAccessTokenForScope("https://psor.o365syncservice.com/UnifiedPolicy.User.Read");
      }

      /**
       * Needs refreshAccessToken to have run, otherwise both token fields are still null when
       * handed over. It passes both tokens, the clientId argument, the document bytes and the
       * inherited clientId field, in that order.
       */
      public byte[] decryptPdf(PdfDocument doc, String clientId) throws IOException {
            // The library is loaded on every call; the JVM ignores repeat loads of an already
            // loaded library in the same class loader.
            loadNativeLibrary();
            Logger.logInfo("Trying to decrypt Purview protected pdf");

            return PurviewConnector.decrypt(aadrmScope, purviewScope, clientId, doc.getBytes(), this.clientId);
      }

      private static void loadNativeLibrary() {
            Logger.logInfo("Searching for purview library in: " + System.getProperty("java.library.path"));
            // Looks up the platform file for PurviewConnector along java.library.path and throws
            // UnsatisfiedLinkError if it is not found.
            System.loadLibrary("PurviewConnector");
            Logger.logInfo("Loaded purview library");
      }


}

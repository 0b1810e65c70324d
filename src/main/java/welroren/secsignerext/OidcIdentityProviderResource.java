/*
 * Serves REST calls on OIDC identity providers. GET lists them, returns only id-to-name pairs,
 * returns the details of one, or runs a token and Graph API test. POST creates a provider, or
 * updates either all its fields or only its active flag. DELETE removes a comma-separated set of
 * ids. Create and update build the provider from request parameters and store it through
 * OidcSpConfigService. They then sync external group bindings, auto groups or auto user types, and
 * attribute sources, using user types when the org is a tenant. The details request fills the
 * result map and three instance maps, which buildDetailsPage later turns into page placeholders.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAttrSource;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.TenantUserRestri;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.mobile.bo.UsrTyGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 * Each handler writes its answer into the inherited result field. The instance fields below carry
 * data from the details request to the page rendering in getEmptyHtml.
 */
public class OidcIdentityProviderResource extends RestRequest
{
    /**
     * Every method the base class knows is let through. The handlers below then reject path shapes
     * they do not serve, with methodNotAllowed or wrongParameterCount.
     */
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return ALL_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        // The org's default group names are reloaded on each GET. buildDetailsPage prints them
        // into the page, so a stale list from an earlier request on this instance is never shown.
        foundDefaultGroups = DefaultUserGroup.getDefaultUserGroupNames(getOrgId(), conn);
        if (hasUrlParams())
        {
            // With one segment, the literal TestPermissions runs a test without an id, and
            // anything else must be a numeric id. For example, a path ending in /5 returns the
            // details of provider 5.
            if (getParamCount() == 1)
            { // get details of one
                if (getParamAt(0).equals("TestPermissions"))
                {
                    // With a null id the test can only work from form values. testIdentityProvider
                    // uses the request parameters when authorizationUrl is sent, and otherwise
                    // looks the provider up by this null id.
                    result = testIdentityProvider(null, context, conn);
                    return;
                }
                else
                {
                    // check and parse parameter
                    Long id = null;
                    try
                    {
                        id = getLongParam(0);
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric id such as "abc" is logged and answered with HTTP 400
                        // through ServiceException, before any lookup is made.
                        Logger.logError("The value for '" + getParamAt(0) + "' is not numeric (" + getParamAt(0) + ")");
                        throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider get request.", e);
                    }
                    result = getIdentityProviderDetails(id, context, conn);
                }

            }
            else if (getParamCount() == 2)
            {
                // Two segments are only accepted in the form {id}/TestPermissions. The stored
                // provider with that id is tested, unless authorizationUrl is sent, in which case
                // the form values are tested instead.
                if (getParamAt(1).equals("TestPermissions"))
                {
                    Long id = null;
                    try
                    {
                        id = getLongParam(0);
                    }
                    catch (NumberFormatException e)
                    {
                        // Same numeric check as the one-segment case. A non-numeric first segment
                        // gives 400 before the test starts.
                        Logger.logError("The value for '" + getParamAt(0) + "' is not numeric (" + getParamAt(0) + ")");
                        throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider get request.", e);
                    }
                    result = testIdentityProvider(id, context, conn);
                    return;
                }
                else
                    throw methodNotAllowed();
            }
            else
            {
                // Three or more segments have no meaning for this resource.
                throw methodNotAllowed();
            }
        }
        else
        { // get list
            // Without path segments, the presence of the names request parameter decides between
            // the short id-to-name map and the full map of provider data; the value of names is
            // not read.
            if (hasRequestParam("names"))
            {
                result = getIdentityProviderNames(context, conn);
            }
            else
            {
                result = getAllIdentityProviders(context, conn);
            }
        }
    }

    /**
     * Reference id of each auto group mapped to its name. getIdentityProviderDetails sets it for
     * non-tenant orgs, and buildDetailsPage writes it as JSON into %autogroup%.
     */
    private Map<String, Object> autoGroupMap;

    /**
     * User type name mapped to itself. getIdentityProviderDetails sets it for tenant orgs, and
     * buildDetailsPage writes it as JSON into %autotypegroup%.
     */
    private Map<String, Object> autoTypeGroupMap;

    /**
     * LDAP directory id mapped to a "short ( full )" label. getIdentityProviderDetails sets it for
     * every org, and buildDetailsPage writes it as JSON into %attrsource%.
     */
    private Map<String, Object> attrSourceMap;

    /** Names of the default user groups of the org, read for each request. */
    private List<String> foundDefaultGroups = new ArrayList<String>();

    /** The default groups of the signature portal, and among them those of local and of remote signatures. */
    private static final List<String> signatureDefaultGroups = defaultGroupNames("SIGNATURE_");
    /**
     * Computed once when the class loads. Every constant name that starts with
     * SIGNATURE_GROUP_LOCAL_ or SIGNATURE_GROUP_REMOTE_ also starts with SIGNATURE_, so both of
     * these lists are subsets of signatureDefaultGroups.
     */
    private static final List<String> localSignatureDefaultGroups = defaultGroupNames("SIGNATURE_GROUP_LOCAL_");
    private static final List<String> remoteSignatureDefaultGroups = defaultGroupNames("SIGNATURE_GROUP_REMOTE_");

    /**
     * Walks the enum constants in declaration order and matches on the constant name, but collects
     * the description. For example, a constant SIGNATURE_GROUP_LOCAL_X adds its description, not
     * "SIGNATURE_GROUP_LOCAL_X". If no constant matches, the list is empty.
     */
    private static List<String> defaultGroupNames(String constantPrefix)
    {
        List<String> names = new ArrayList<String>();
        for (DefaultUserGroupName groupName : DefaultUserGroupName.values())
        {
            if (groupName.name().startsWith(constantPrefix))
                names.add(groupName.getDescription());
        }
        return names;
    }

    // the identity provider under the keys its create and update requests use
    private static Map<String, Object> toResponseMap(OidcIdentityProv provider)
    {
        // The keys must match the parameter names that createIdentityProvider and
        // updateIdentityProvider read, including the mixed spellings urlafterlogin and graphAPI.
        // This map also carries clientSecret as stored.
        Map<String, Object> map = toMapWithId(provider);
        map.put("orgId", provider.getOrgId());
        map.put("authorizationUrl", provider.getAuthorizationUrl());
        map.put("tokenUrl", provider.getTokenUrl());
        map.put("clientId", provider.getClientId());
        map.put("clientSecret", provider.getClientSecret());
        map.put("redirectUri", provider.getRedirectUri());
        map.put("authPrompt", provider.getAuthPrompt());
        map.put("authScope", provider.getAuthScope());
        map.put("claimIdentity", provider.getClaimIdentity());
        map.put("extUserGroup", provider.getExtUserGroup());
        map.put("tenantId", provider.getTenantId());
        map.put("urlafterlogin", provider.getUrlAfterLogin());
        map.put("onBoarding", provider.getOnBoarding());
        map.put("active", provider.getActive());
        map.put("graphAPI", provider.getGraphApi());
        return map;
    }

    // the identity provider for the list and the details, with the client secret only for users who may change providers
    private Map<String, Object> toListMap(OidcIdentityProv provider)
    {
        // The secret is dropped only when the user has neither the update right nor the create
        // right. Holding either one of them keeps clientSecret in the map.
        Map<String, Object> map = toResponseMap(provider);
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider")
                && !hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider"))
            map.remove("clientSecret");
        return map;
    }

    // a URL given for the page after login: trimmed, and refused if it is no URL
    private static String normalizeUrl(String url) throws RestException
    {
        // The null case is handled by the callers, which call this only for non-empty input.
        // Leading and trailing blanks are cut before the syntax check, and the trimmed value is
        // what gets stored.
        String trimmed = url.trim();
        try
        {
            // java.net.URI only checks syntax, so relative references such as "/home" pass as
            // well. A value such as "a b", with an inner space, throws URISyntaxException.
            new java.net.URI(trimmed);
        }
        catch (java.net.URISyntaxException e)
        {
            // Invalid syntax becomes HTTP 400 with the parser's message attached. Both callers
            // make this call outside their catch-all blocks, so the 400 reaches the client
            // unchanged.
            throw new RestException("The URL '" + trimmed + "' is not valid: " + e.getMessage(), 400, e);
        }
        return trimmed;
    }

    // ids given as one path segment, separated by commas
    private static Long[] parseLongArray(String param)
    {
        // Each comma-separated part is trimmed and parsed. For example, "3, 7,12" gives [3, 7,
        // 12], and "3,4," gives [3, 4] because split drops trailing empty strings. "3,,4" or an
        // empty segment throws NumberFormatException on the empty part.
        String[] parts = param.split(",");
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++)
            ids[i] = Long.valueOf(parts[i].trim());
        return ids;
    }

    // gets a detailed list of all identity providers
    private final Map<String, Object> getAllIdentityProviders(RequestContext context, Connection conn) throws RestException, SQLException, ServiceException
    {
        // The list right guards both the full list and the Graph-only list. The names request
        // checks the same right separately.
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList"))
        {
            throw new RestException("User '" + CurrentUser.getUserName()
                    + "' is not allowed to get the list of OAuth identity providers.", 403);
        }

        // onlyGraph is true only for a case-insensitive "true". A missing parameter parses as
        // false, so the full list is returned.
        String onlyGraph = getRequestParam(new String[]
                { "onlyGraph" });
        if (Boolean.parseBoolean(onlyGraph))
        {

            // Only providers whose Graph API flag is on are kept. Each one is keyed by its id as a
            // string, and the HashMap keeps no order.
            List<OidcIdentityProv> identityProviderList = ServiceLocator.getInstance().getService(OidcSpConfigService.class)
                    .getSpProviders(getOrgId());
            Map<String, Object> identityProviderMap = new HashMap<String, Object>();

            for (OidcIdentityProv oidcIdentityProvider : identityProviderList)
            {
                if (oidcIdentityProvider.isGraphApiEnabled())
                {
                    identityProviderMap.put(String.valueOf(oidcIdentityProvider.getId()),
                            toListMap(oidcIdentityProvider));
                }
            }
            return identityProviderMap;

        }
        else
        {
            // Same lookup without the filter. Each value goes through toListMap, so whether
            // clientSecret is included depends on the caller's rights.
            List<OidcIdentityProv> identityProviderList = ServiceLocator.getInstance().getService(OidcSpConfigService.class)
                    .getSpProviders(getOrgId());
            Map<String, Object> identityProviderMap = new HashMap<String, Object>();

            for (OidcIdentityProv oidcIdentityProvider : identityProviderList)
            {
                identityProviderMap.put(String.valueOf(oidcIdentityProvider.getId()),
                        toListMap(oidcIdentityProvider));
            }
            return identityProviderMap;
        }
    }

    // gets the names of all identity providers
    private final Map<String, Object> getIdentityProviderNames(RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException
    {
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList"))
        {
            throw new RestException("User '" + CurrentUser.getUserName()
                    + "' is not allowed to get the identity provider names", 403);
        }

        // Values here are just the names, keyed by id as a string. No other provider data, and so
        // no secret, is sent.
        List<OidcIdentityProv> identityProviderList = ServiceLocator.getInstance().getService(OidcSpConfigService.class)
                .getSpProviders(getOrgId());
        Map<String, Object> identityProviderMap = new HashMap<String, Object>();
        for (OidcIdentityProv oidcIdentityProvider : identityProviderList)
        {
            identityProviderMap.put(String.valueOf(oidcIdentityProvider.getId()),
                    oidcIdentityProvider.getName());
        }

        return identityProviderMap;
    }

    // tests the token retrieval and, if enabled, the Graph API access of an identity provider
    private final Map<String, Object> testIdentityProvider(Long id, RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException
    {
        // check permission
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider"))
        {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to update the identity provider"
                            + " with id '" + id + "'",
                    403);
        }

        Logger.logSevere("Test OIDC Identity Provider with ID " + id + ".");

        OAuthClient oAuthClient;

        OidcIdentityProv oidcIdentityProv;

        // Read in every case, but used only for a provider built from the form. A missing
        // parameter gives false.
        Boolean graphApi = Boolean.valueOf(getRequestParam("graphAPI"));
        // The presence of authorizationUrl selects the form values over the stored provider, so an
        // unsaved configuration can be tested. The object built here is never saved and has no id.
        if (getRequestParam("authorizationUrl") != null)
        {
            oidcIdentityProv = new OidcIdentityProv();
            oidcIdentityProv.setName(getRequestParam("name"));
            oidcIdentityProv.setAuthorizationUrl(getRequestParam("authorizationUrl"));
            oidcIdentityProv.setTokenUrl(getRequestParam("tokenUrl"));
            oidcIdentityProv.setClientId(getRequestParam("clientId"));
            oidcIdentityProv.setClientSecret(getRequestParam("clientSecret"));
            oidcIdentityProv.setRedirectUri(getRequestParam("redirectUri"));
            oidcIdentityProv.setAuthPrompt(getRequestParam("authPrompt"));
            // The defaults ".default" for scope and "upn" for claim apply only when the parameter
            // is absent. An empty string is kept as given. create and update use the same
            // defaults.
            oidcIdentityProv
                    .setAuthScope(getRequestParam("authScope") == null ? ".default" : getRequestParam("authScope"));
            oidcIdentityProv.setClaimIdentity(
                    getRequestParam("claimIdentity") == null ? "upn" : getRequestParam("claimIdentity"));
            oidcIdentityProv.setUrlAfterLogin(getRequestParam("urlafterlogin"));
            oidcIdentityProv.setOnBoarding(Boolean.valueOf(getRequestParam("onBoarding")));
            oidcIdentityProv.setGraphApi(graphApi);
        }
        else
        {
            // The stored provider is looked up within the current org only. A null result becomes
            // HTTP 404.
            oidcIdentityProv = ServiceLocator.getInstance().getService(OidcSpConfigService.class).getSpProvider(getOrgId(), id);
            if (oidcIdentityProv == null)
                throw new RestException("The identity provider with id '" + id + "' does not exist.", 404);
        }

        // The same server setting is passed both to the OAuthClient and, below, to the
        // GraphApiTester.
        boolean jdkuConn = context.getServerConfig().isUseJdkUrlConnection();

        // The client uses the provider's token URL, client id, client secret and scope, together
        // with the request's HTTP client configuration.
        oAuthClient = new OAuthClient(oidcIdentityProv.getTokenUrl(), context.getHttpClientConfig(), null,
                oidcIdentityProv.getClientId(), oidcIdentityProv.getClientSecret(), oidcIdentityProv.getAuthScope(),
                null, jdkuConn);

        try
        {
            // The scope argument here is the literal ".default". Any exception from the request is
            // caught below, so only the "token" entry tells success from failure.
            oAuthClient.fetchClientCredentialsToken(".default");
            result.put("token", "Success");
        }
        catch (Exception e)
        {
            // The full stack trace goes to the log, while the client only sees a short message
            // pointing to the log.
            Logger.logStackTraceWithMessage(e, "Failed to receive token while testing the identity provider '"
                    + oidcIdentityProv.getName() + "' with the id '" + oidcIdentityProv.getId() + "'.");
            result.put("token", "Problem retrieving Token, Check Log for more information.");

        }

        // For a form-built provider this flag comes from the graphAPI parameter; otherwise it
        // comes from the stored value.
        if (oidcIdentityProv.isGraphApiEnabled())
        {
            // The tester takes the same credentials and requests its own token, independent of the
            // token fetched above.
            GraphApiTester grapApiTester = new GraphApiTester(oidcIdentityProv.getTokenUrl(), context.getHttpClientConfig(),
                    oidcIdentityProv.getClientId(), oidcIdentityProv.getClientSecret(),
                    context.getServerConfig().isUseJdkUrlConnection());
            try
            {
                // A failure while getting the token or running the tests is only logged. The
                // results recorded up to that point are still reported below.
                grapApiTester.runTests(grapApiTester.requestToken(".default"));
            }
            catch (Exception e)
            {
                Logger.logError(e.getMessage());
            }

            // Each test whose status is 200 is reported as "Success", and any other status as a
            // failure. For example, a test that returned 403 gets the failure text under its own
            // key.
            grapApiTester.getResults().forEach((k, v) -> {
                if (v == 200)
                {
                    result.put(k, "Success");
                }
                else
                {
                    result.put(k, "Test failed. Check Log for details or deactivate GraphAPI");
                }
            }
            );

        }
        // The same map is also stored in result, because the entries above were written into it
        // directly.
        return result;
    }

    /**
     * Loads the provider through toListMap, adds isTenant, then adds either auto user types (for
     * tenants) or auto groups (otherwise), and finally the attribute sources. Each of these three
     * parts has its own catch that only logs, so a failing part leaves its keys out while the rest
     * is still returned. updateIdentityProvider also calls this method to build its response.
     */
    protected Map<String, Object> getIdentityProviderDetails(Long id, RequestContext context, Connection conn)
            throws RestException, SQLException
    {
        // check permission
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails"))
        {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to get the identity provider" + " with id '"
                            + id + "'",
                    403);
        }
        try
        {
            // Lookup is scoped to the current org. A ServiceException here is turned into HTTP 500
            // at the end of the method.
            Map<String, Object> identityProviderMap = toListMap(ServiceLocator.getInstance().getService(OidcSpConfigService.class).getSpProvider(getOrgId(), id));
            boolean isTenant = OrgDao.isTenant(getOrgId(), conn);
            identityProviderMap.put("isTenant", isTenant);

            // Tenant orgs link providers to user types, and other orgs link them to user groups.
            // Only one of the two matching instance maps is refreshed in each request.
            if (isTenant)
            {
                OidcAutoTypeDao autoTypeDao = DaoFactory.getDao(OidcAutoTypeDao.class);
                try
                {
                    // Recreated on each call, so the page shows only this provider's entries. For
                    // example, types Staff and Guest give the map {Staff=Staff, Guest=Guest} and
                    // the text "Staff,Guest".
                    autoTypeGroupMap = new HashMap<String, Object>();
                    StringBuilder autoTypeGroupStringB = new StringBuilder();

                    List<OidcAutoType> autoTypeList = autoTypeDao.findAutoTypes(id, getOrgId(), conn);
                    if (!autoTypeList.isEmpty())
                    {
                        for (OidcAutoType autoTypeBO : autoTypeList)
                        {

                            // Each auto type row holds only a user type id, so the name is
                            // resolved through UserTypeService for every row.
                            CntngntUserType2 userType = ServiceLocator.getInstance().getService(UserTypeService.class)
                                    .getUserTypeById(autoTypeBO.getCntngntUserTypeId());

                            String autoType = userType.getName();
                            autoTypeGroupMap.put(autoType, autoType);

                            // The comma goes before every name except the first, so the text has
                            // no leading or trailing comma.
                            if (autoTypeGroupStringB.length() == 0)
                            {
                                autoTypeGroupStringB.append(autoType);

                            }
                            else
                            {
                                autoTypeGroupStringB.append("," + autoType);
                            }
                        }

                    }

                    // the auto type groups are written as JSON into the details page
                    identityProviderMap.put("autotypegroup", autoTypeGroupMap);
                    // The string form sits next to the map: a comma-joined list in the same order
                    // as the DAO returned the rows.
                    identityProviderMap.put("autotypegroupString", autoTypeGroupStringB);

                }
                catch (Exception e)
                {
                    // On failure the response lacks both autotypegroup keys. The field still holds
                    // whatever entries were added before the failure, and the page renders those.
                    Logger.logStackTraceWithMessage(e, "Error getting auto types for OIDC IdP " + id);
                }
            }
            else
            {

                OidcAutoGroupDao autoGroupDao = DaoFactory.getDao(OidcAutoGroupDao.class);

                try
                {
                    // Keys are the reference ids of the generic groups, which are the same ids the
                    // client sends back in autoGroupOIDC. create and update resolve those ids
                    // through findByReference.
                    autoGroupMap = new HashMap<String, Object>();
                    StringBuilder autoGroupStringB = new StringBuilder();

                    // Get the auto groups in order to add them to the local identity provider
                    // details map
                    List<OidcAutoGroup> autoGroupList = autoGroupDao.findAutoGroups(id, getOrgId(), conn);
                    if (!autoGroupList.isEmpty())
                    {
                        // The DAO is only created when there are rows to resolve.
                        GenericUserGroupDao genericGroupDAO = new GenericUserGroupDao(context, getRequestContext());
                        for (OidcAutoGroup autogroupBO : autoGroupList)
                        {
                            Long genericUserGroupId = autogroupBO.getGenericUserGroupId();

                            // get the name of the generic group
                            String groupName = genericGroupDAO.getGroupName(genericUserGroupId, conn);

                            GenericUserGroup genericUserGroupFindById = genericGroupDAO.findById(genericUserGroupId,
                                    conn);

                            autoGroupMap.put(String.valueOf(genericUserGroupFindById.getReferenceId()), groupName);

                            // Same joining rule as for the user types, for example "Admins,Users".
                            if (autoGroupStringB.length() == 0)
                            {
                                autoGroupStringB.append(groupName);

                            }
                            else
                            {
                                autoGroupStringB.append("," + groupName);
                            }
                        }

                    }

                    // the auto groups are written as JSON into the details page
                    identityProviderMap.put("autogroup", autoGroupMap);
                    identityProviderMap.put("autogroupString", autoGroupStringB);

                }
                catch (Exception e)
                {
                    // On failure both autogroup keys are missing from the response, and
                    // autoGroupMap keeps any entries that were added before the failure.
                    Logger.logStackTraceWithMessage(e, "Error updating auto groups for OIDC IdP " + id);
                }
            }

            // Attribute sources are read for tenant and non-tenant orgs alike.
            OidcAttrSourceDao attrSource = new OidcAttrSourceDao(context, getRequestContext());
            ExtLdapDirMetadata extLdapDirMetadata = new ExtLdapDirMetadata(context, getRequestContext());

            try
            {
                // Recreated on each call. Each source id is resolved to its LDAP directory in this
                // org.
                attrSourceMap = new HashMap<String, Object>();
                StringBuilder attrSourceStringB = new StringBuilder();

                List<OidcAttrSource> sourceList = attrSource.findAttrSources(id, getOrgId(), conn);

                if (!sourceList.isEmpty())
                {
                    for (OidcAttrSource source : sourceList)
                    {
                        ExtLdapDir findById = extLdapDirMetadata.findById(Long.valueOf(source.getSourceId()), getOrgId(), conn);
                        String shortName = findById.getShortName();
                        // Keyed by directory id. For example, short name "corp" with full name
                        // "Corporate Directory" gives the label "corp ( Corporate Directory )".
                        attrSourceMap.put(String.valueOf(findById.getId()),
                                shortName + " ( " + findById.getFullName() + " )");
                        if (attrSourceStringB.length() == 0)
                        {
                            attrSourceStringB.append(shortName + " ( " + findById.getFullName() + " )");
                        }
                        else
                        {
                            attrSourceStringB.append("," + shortName + " ( " + findById.getFullName() + " )");
                        }
                    }
                }
                // the attribute sources are written as JSON into the details page
                identityProviderMap.put("attrsource", attrSourceMap);
                identityProviderMap.put("attrsourcestring", attrSourceStringB);

            }
            catch (Exception e)
            {
                // Failures only log. The attrsource keys are then missing from the response, and
                // the page shows whatever attrSourceMap held at that point.
                Logger.logStackTraceWithMessage(e, "Error updating attr source for SAML IdP " + id);
            }
            // end attribute source

            return identityProviderMap;

        }
        catch (ServiceException e)
        {
            // Only a ServiceException becomes HTTP 500. The per-part catches above have already
            // absorbed other exceptions.
            throw new RestException("Cannot read the OidcIdentityProv " + id + ": " + e.getMessage(), 500, e);
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        // syncExternalUserGroups iterates this list, so it must be loaded before create or update
        // runs.
        foundDefaultGroups = DefaultUserGroup.getDefaultUserGroupNames(getOrgId(), conn);
        if (hasUrlParams())
        {
            // Exactly one segment means an update of that id. No segment means a create, and any
            // other count is refused.
            if (getParamCount() != 1)
                throw wrongParameterCount();
            Long id = null;
            try
            {
                id = getLongParam(0);
            }
            catch (NumberFormatException e)
            {
                Logger.logError("The value for '" + getParamAt(0) + "' is not numeric (" + getParamAt(0) + ")");
                // Same 400 handling as in GET. No update work starts for a non-numeric id.
                throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider post request.", e);
            }
            result = updateIdentityProvider(id, context, conn);
        }
        else
            result = createIdentityProvider(context, conn);
    }

    // creates a new identity provider
    private final Map<String, Object> createIdentityProvider(RequestContext context, Connection conn)
            throws RestException
    {
        // Only the create right is checked here. The sync helpers below also check the external
        // group rights.
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider"))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create a identity provider.", 403);
        }

        String name;
        String clientId;
        String clientSecret;
        String authUrlStr;
        String tokenUrlStr;
        String redirectUrlStr;
        String prompt;
        String scope;
        String extGroup;
        String claim;
        Boolean active;
        Boolean onBoarding;

        // Validated before the try, so an invalid URL comes back as 400 rather than the 500 used
        // for the other failures.
        String urlAfterLogin = getRequestParam("urlafterlogin");
        if (!StringUtil.isNullOrEmpty(urlAfterLogin))
            urlAfterLogin = normalizeUrl(urlAfterLogin);
        // A missing graphAPI parameter gives false, and so does any value other than "true".
        Boolean graphApi = Boolean.valueOf(getRequestParam("graphAPI"));

        OidcIdentityProv oidcIdentityProv = null;
        try
        {
            // get parameters from request
            name = getRequestParam("name");
            authUrlStr = getRequestParam("authorizationUrl");
            tokenUrlStr = getRequestParam("tokenUrl");
            clientId = getRequestParam("clientId");
            clientSecret = getRequestParam("clientSecret");
            redirectUrlStr = getRequestParam("redirectUri");
            prompt = getRequestParam("authPrompt");
            extGroup = getRequestParam("extUserGroup");
            // The same defaults as in the test: ".default" for scope and "upn" for claim, applied
            // only when the parameter is absent.
            scope = getRequestParam("authScope") == null ? ".default" : getRequestParam("authScope");
            claim = getRequestParam("claimIdentity") == null ? "upn" : getRequestParam("claimIdentity");
            // Absent onBoarding or active parameters give false, so a new provider is inactive
            // unless active=true is sent.
            onBoarding = Boolean.valueOf(getRequestParam("onBoarding"));
            active = Boolean.valueOf(getRequestParam("active"));

            // create object
            oidcIdentityProv = new OidcIdentityProv();
            oidcIdentityProv.setName(name);
            oidcIdentityProv.setAuthorizationUrl(authUrlStr);
            oidcIdentityProv.setTokenUrl(tokenUrlStr);
            oidcIdentityProv.setClientId(clientId);
            oidcIdentityProv.setClientSecret(clientSecret);
            oidcIdentityProv.setRedirectUri(redirectUrlStr);
            oidcIdentityProv.setAuthPrompt(prompt);
            oidcIdentityProv.setAuthScope(scope);
            oidcIdentityProv.setClaimIdentity(claim);
            oidcIdentityProv.setExtUserGroup(extGroup);
            oidcIdentityProv.setUrlAfterLogin(urlAfterLogin);
            oidcIdentityProv.setOnBoarding(onBoarding);
            oidcIdentityProv.setActive(active);
            oidcIdentityProv.setGraphApi(graphApi);
            oidcIdentityProv.setOrgId(getOrgId());

            // create the identity provider in order to get an id for further use (mapping)
            ServiceLocator.getInstance().getService(OidcSpConfigService.class).saveSpProvider(oidcIdentityProv, getOrgId());
            // The tenant flag decides both which sync helper runs and whether user types or groups
            // become automatic.
            boolean isTenant = OrgDao.isTenant(getOrgId(), conn);

            if (isTenant)
            {
                // Tenants bind external group names to user types. The sync needs the provider id
                // assigned by the save above.
                syncExternalUserTypeGroups(context, conn, oidcIdentityProv);
            }
            else
            {
                // Non-tenant orgs bind external group names to the org's default user groups,
                // which were loaded by handleUpdate.
                syncExternalUserGroups(context, conn, oidcIdentityProv);
            }

            if (isTenant)
            {
                // On create, an unchecked box leaves auto types untouched; no empty replace is
                // made.
                if (Boolean.parseBoolean(getRequestParam("autoUserTypeBox")))
                {

                    if (Boolean.parseBoolean(getRequestParam("autoUserTypeBox")))
                    {
                        // add user types
                        String[] autoTypeIds = getParamValues("directusertypeOIDC");

                        Long[] cntngntUserTypeIds = new Long[autoTypeIds.length];
                        for (int i = 0; i < autoTypeIds.length; i++)
                        {
                            String userTypeName = autoTypeIds[i];
                            CntngntUserType2 byName = ServiceLocator.getInstance().getService(UserTypeService.class)
                                    .getUserTypeByName(userTypeName, getOrgId());
                            cntngntUserTypeIds[i] = byName.getUserTypeId();
                        }

                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getRequestContext());
                        // Replaces the provider's whole set of auto types with these ids.
                        autoType.replaceAutoTypes(cntngntUserTypeIds, oidcIdentityProv.getId(), getOrgId(), conn);
                    }
                    else
                    {
                        // remove auto types if none are selected
                        Long[] cntngntUserTypeIds = new Long[0];
                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getRequestContext());
                        autoType.replaceAutoTypes(cntngntUserTypeIds, oidcIdentityProv.getId(), getOrgId(), conn);
                    }
                }
            }
            else
            {
                // When checked, the values are external group ids. When unchecked, the auto groups
                // are replaced with an empty set.
                if (Boolean.parseBoolean(getRequestParam("autoGroupBox")))
                {
                    // get the groups
                    // they are added to the identity provider as automatically added if the
                    // "autoGroupBox" is selected on the client
                    GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getRequestContext());
                    String[] autoGroupIds = getParamValues("autoGroupOIDC");
                    Long[] genericGroupIds = new Long[autoGroupIds.length];

                    // get the generic group ids from the group and add to the array
                    for (int i = 0; i < autoGroupIds.length; i++)
                    {
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // reports as 500.
                        Long externalUserGroupId = Long.valueOf(autoGroupIds[i]);
                        // Each external id is matched to its generic group by reference, with type
                        // 1. That group's own id is what gets stored as the auto group.
                        GenericUserGroup genericGroup = genericUserGroupDAO.findByReference(1l, externalUserGroupId,
                                getOrgId(), conn);
                        genericGroupIds[i] = genericGroup.getId();
                    }
                    OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getRequestContext());
                    // Replaces the provider's whole set of auto groups with these generic group
                    // ids.
                    autoGroup.replaceAutoGroups(genericGroupIds, oidcIdentityProv.getId(), getOrgId(), conn);
                }
                else
                {
                    // remove auto groups if none are selected
                    Long[] genericGroupIds = new Long[0];
                    OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getRequestContext());
                    autoGroup.replaceAutoGroups(genericGroupIds, oidcIdentityProv.getId(), getOrgId(), conn);
                }
            }

            // add attrSource
            List<Long> attrSourceId = new ArrayList<>();
            // An absent attrsourceOIDC parameter leaves the sources unchanged, an empty array
            // clears them, and any other values replace them. For example, ["4","9"] stores 4 and
            // 9.
            String[] sourceIds = getParamValues("attrsourceOIDC");
            if (sourceIds != null)
            {
                OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(RequestContext.current(), getRequestContext());
                if (sourceIds.length != 0)
                {
                    for (String sourceId : sourceIds)
                    {
                        // Non-numeric ids throw NumberFormatException and end in the 500 of the
                        // catch below.
                        attrSourceId.add(Long.valueOf(sourceId));
                    }
                    attrSourceDao.replaceAttrSources(attrSourceId.toArray(new Long[1]), oidcIdentityProv.getId(),
                            getOrgId(), conn);
                }
                else
                {
                    attrSourceDao.replaceAttrSources(new Long[0], oidcIdentityProv.getId(), getOrgId(), conn);
                }
            }
            // end add attr source

        }
        catch (Exception e)
        {
            // report any failure during creation as internal server error
            throw new RestException(
                    "OIDC identity provider could not be created by user '" + CurrentUser.getUserName() + "' "
                            + e.getMessage(),
                    500, e);
        }

        // return the created identity provider
        return toResponseMap(oidcIdentityProv);
    }

    /**
     * Two modes. A full update rewrites the fields and mappings and returns the details. A state
     * update only changes the active flag and returns the stored provider.
     */
    private final Map<String, Object> updateIdentityProvider(Long id, RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException
    {
        // check permission
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider"))
        {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to update the identity provider" + " with id '"
                            + id + "'",
                    403);
        }

        // full update unless only the active state of the identity provider is changed
        if (getRequestParam("active") == null && !"status".equals(getRequestParam("update")))
        {
            // Checked outside the try, so invalid syntax reaches the client as 400.
            String urlAfterLogin = getRequestParam("urlafterlogin");
            if (!StringUtil.isNullOrEmpty(urlAfterLogin))
                urlAfterLogin = normalizeUrl(urlAfterLogin);

            // The stored provider is loaded only so the sync helpers can use its id.
            OidcIdentityProv oidcIdentityProvider = ServiceLocator.getInstance().getService(OidcSpConfigService.class)
                    .getSpProvider(getOrgId(), id);

            // The sync runs before the field update and outside the try below. Its 400 or 403 is
            // therefore returned as is, and its bindings are already written even if the update
            // later fails.
            if (OrgDao.isTenant(getOrgId(), conn))
            {
                syncExternalUserTypeGroups(context, conn, oidcIdentityProvider);
            }
            else
            {
                syncExternalUserGroups(context, conn, oidcIdentityProvider);
            }

            Boolean graphApi = Boolean.valueOf(getRequestParam("graphAPI"));

            try
            {
                // get parameters from request
                OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
                oidcIdentityProv.setName(getRequestParam("name"));
                oidcIdentityProv.setAuthorizationUrl(getRequestParam("authorizationUrl"));
                oidcIdentityProv.setTokenUrl(getRequestParam("tokenUrl"));
                oidcIdentityProv.setClientId(getRequestParam("clientId"));
                oidcIdentityProv.setClientSecret(getRequestParam("clientSecret"));
                oidcIdentityProv.setRedirectUri(getRequestParam("redirectUri"));
                oidcIdentityProv.setAuthPrompt(getRequestParam("authPrompt") == null ? getRequestParam("authPrompt")
                        : getRequestParam("authPrompt"));
                oidcIdentityProv.setExtUserGroup(getRequestParam("extUserGroup") == null ? getRequestParam("extUserGroup")
                        : getRequestParam("extUserGroup"));
                oidcIdentityProv.setUrlAfterLogin(urlAfterLogin);
                oidcIdentityProv
                        .setAuthScope(getRequestParam("authScope") == null ? ".default" : getRequestParam("authScope"));
                oidcIdentityProv.setClaimIdentity(
                        getRequestParam("claimIdentity") == null ? "upn" : getRequestParam("claimIdentity"));
                oidcIdentityProv.setOnBoarding(Boolean.valueOf(getRequestParam("onBoarding")));
                oidcIdentityProv.setGraphApi(graphApi);

                boolean isTenant = OrgDao.isTenant(getOrgId(), conn);

                if (isTenant)
                {

                    // Unlike create, an unchecked autoUserTypeBox clears the provider's auto types
                    // on update.
                    if (!Boolean.parseBoolean(getRequestParam("autoUserTypeBox")))
                    {
                        // remove auto types if none are selected
                        Long[] cntngntUserTypeIds = new Long[0];
                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getRequestContext());
                        autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                    }
                    else
                    {

                        if (Boolean.parseBoolean(getRequestParam("autoUserTypeBox")))
                        {
                            // add user types
                            String[] autoTypeIds = getParamValues("directusertypeOIDC");

                            Long[] cntngntUserTypeIds = new Long[autoTypeIds.length];
                            for (int i = 0; i < autoTypeIds.length; i++)
                            {
                                String userTypeName = autoTypeIds[i];
                                CntngntUserType2 byName = ServiceLocator.getInstance().getService(UserTypeService.class)
                                        .getUserTypeByName(userTypeName, getOrgId());
                                cntngntUserTypeIds[i] = byName.getUserTypeId();
                            }
                            OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getRequestContext());
                            autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                        }
                        else
                        {
                            // remove auto types if none are selected
                            Long[] cntngntUserTypeIds = new Long[0];
                            OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getRequestContext());
                            autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                        }
                    }
                }
                else
                {

                    // Same group handling as in create: external ids are resolved by reference to
                    // generic group ids, and an unchecked box stores an empty set.
                    if (Boolean.parseBoolean(getRequestParam("autoGroupBox")))
                    {
                        // get the groups
                        // they are added to the identity provider as automatically added if the
                        // "autoGroupBox" is selected on the client
                        GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getRequestContext());
                        String[] autoGroupIds = getParamValues("autoGroupOIDC");
                        Long[] genericGroupIds = new Long[autoGroupIds.length];

                        // get the generic group ids from the group and add to the array
                        for (int i = 0; i < autoGroupIds.length; i++)
                        {
                            Long externalUserGroupId = Long.valueOf(autoGroupIds[i]);
                            GenericUserGroup genericGroup = genericUserGroupDAO.findByReference(1l, externalUserGroupId,
                                    getOrgId(), conn);
                            genericGroupIds[i] = genericGroup.getId();
                        }
                        OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getRequestContext());
                        autoGroup.replaceAutoGroups(genericGroupIds, id, getOrgId(), conn);
                    }
                    else
                    {
                        // remove auto groups if none are selected
                        Long[] genericGroupIds = new Long[0];
                        OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getRequestContext());
                        autoGroup.replaceAutoGroups(genericGroupIds, id, getOrgId(), conn);
                    }
                }

                List<Long> attrSourceId = new ArrayList<>();
                // Same rules as in create: absent leaves the sources as they are, empty clears
                // them, and values replace them.
                String[] sourceIds = getParamValues("attrsourceOIDC");

                if (sourceIds != null)
                {
                    OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(RequestContext.current(),
                            getRequestContext());
                    if (sourceIds.length != 0)
                    {
                        for (String sourceId : sourceIds)
                        {
                            attrSourceId.add(Long.valueOf(sourceId));
                        }
                        attrSourceDao.replaceAttrSources(attrSourceId.toArray(new Long[1]), id, getOrgId(), conn);
                    }
                    else
                    {
                        attrSourceDao.replaceAttrSources(new Long[0], id, getOrgId(), conn);
                    }
                }

                // update identity provider to db
                ServiceLocator.getInstance().getService(OidcSpConfigService.class).updateSpProvider(oidcIdentityProv, id, getOrgId());

                // return the details of the updated identity provider
                return getIdentityProviderDetails(id, context, conn);

            }
            catch (Exception e)
            {
                // report any failure during the update as internal server error
                throw new RestException(
                        "OIDC Identity provider could not be updated by user '" + CurrentUser.getUserName() + "' "
                                + e.getMessage(),
                        500, e);
            }
        }
        // only update the active flag

        Boolean active;
        if (getRequestParam("active") != null)
            active = Boolean.valueOf(getRequestParam("active"));
        else
            active = getRequestParam("status").equals("1") ? true : false;

        OidcIdentityProv oidcIdentityProv;
        try
        {
            // construct instance
            oidcIdentityProv = new OidcIdentityProv();
            oidcIdentityProv.setActive(active);
            // update the identity provider to DB
            ServiceLocator.getInstance().getService(OidcSpConfigService.class).updateSpProvider(oidcIdentityProv, id, getOrgId());
            oidcIdentityProv = ServiceLocator.getInstance().getService(OidcSpConfigService.class).getSpProvider(getOrgId(), id);

        }
        catch (Exception e)
        {
            // report any failure during the state update as internal server error
            throw new RestException(
                    "State of OIDC Identity provider could not be updated by user '" + CurrentUser.getUserName() + "' "
                            + e.getMessage(),
                    500, e);
        }

        // return the updated state
        return toResponseMap(oidcIdentityProv);
    }

    /**
     * For each of the org's default groups, makes the type 2 external groups bound to it match the
     * names sent in a form parameter named after the group. Stale bindings are removed and new
     * ones are bound, each after a right check. If externalGroupBox is not true, the wanted list
     * is empty, so every type 2 binding of every default group is removed. Any exception,
     * including a 403, is rethrown as 400.
     */
    private final void syncExternalUserGroups(RequestContext context, Connection conn,
            OidcIdentityProv oidcIdentityProv) throws RestException
    {
        ExtUserGroupMapper extUserGroupDAO = new ExtUserGroupMapper(context, getRequestContext());
        UserGroupDao userGroupDAO = new UserGroupDao(context, getRequestContext());
        UserGroupBindingDao userGrpExtGrpMap = new UserGroupBindingDao(context, getRequestContext());
        GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getRequestContext());

        // fetch all external groups that have to be mapped to the default groups
        Boolean isExtGrpActivated = Boolean.valueOf(getRequestParam("externalGroupBox"));
        Logger.logSevere("External groups activated is '" + isExtGrpActivated + "'");
        try
        {
            for (String defaultGroupName : foundDefaultGroups)
            {
                Logger.logSevere("Get external groups for '" + defaultGroupName + "'");
                // Starts empty. When the box is off it stays empty, and the delete loop then drops
                // every type 2 binding.
                String[] extIgId = StringUtil.emptyStrings;

                if (isExtGrpActivated)
                {
                    // The form sends one parameter per default group, named exactly like it,
                    // holding external group names.
                    extIgId = getParamValues(defaultGroupName);
                    if (extIgId != null)
                    {
                        Logger.logSevere("External groups for '" + defaultGroupName + "' is " + Arrays.toString(extIgId));
                        // A single empty value, as a form sends when nothing is selected, counts
                        // as no groups.
                        if (extIgId.length == 1 && extIgId[0].isEmpty())
                            extIgId = StringUtil.emptyStrings;
                    }
                    else
                    {
                        extIgId = StringUtil.emptyStrings;
                    }
                }

                // Default groups that have no user group in this org are skipped without error.
                UserGroup userGroup = userGroupDAO.findByName(defaultGroupName, getOrgId(), conn);
                if (userGroup != null)
                {
                    Long groupId = userGroup.getId();
                    Logger.logSevere("ID for group '" + defaultGroupName + "' is " + groupId);

                    // get list of existing entries in mapping table
                    List<UsrGrpExtGrpMap> mappings = userGrpExtGrpMap.findBindings(groupId, conn);

                    // delete mapping entries which no longer exist
                    if (!mappings.isEmpty())
                    {
                        for (UsrGrpExtGrpMap map : mappings)
                        {
                            Long extUserGroupId = map.getExtUserGroupId();
                            ExtUserGroup extUserGroup = extUserGroupDAO.findById(extUserGroupId, conn);
                            // Only type 2 external groups are compared; bindings to other types
                            // are left alone. The check uses the type and the name, not the
                            // provider the group was created for.
                            if (extUserGroup.getTypeId().equals(2L))
                            {
                                String currentGroupName = extUserGroup.getName();

                                boolean isExisting = false;
                                for (String fromFormGroup : extIgId)
                                {
                                    if (fromFormGroup.equals(currentGroupName))
                                    {
                                        isExisting = true;
                                        break;
                                    }
                                }

                                if (!isExisting)
                                {
                                    // The right is checked only when a binding is actually about
                                    // to be removed.
                                    if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup"))
                                    {
                                        throw new RestException("User '" + CurrentUser.getUserName() + "'"
                                                + " is not allowed to create an external user group.", 403);
                                    }

                                    // The binding goes first, then the generic group entry for the
                                    // same external group and user group.
                                    userGrpExtGrpMap.delete(map, conn);

                                    // remove the generic group entry bound to the external group
                                    genericUserGroupDAO.deleteExternalBound(extUserGroupId, groupId, conn);
                                }
                            }
                        }
                    }

                    // loop all external groups from POST
                    for (String curExtIgId : extIgId)
                    {
                        // Checked for every name sent, even when the binding already exists.
                        if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup"))
                        {
                            throw new RestException("User '" + CurrentUser.getUserName() + "'"
                                    + " is not allowed to create an external user group.", 403);
                        }

                        Logger.logSevere("Get or create external group '" + curExtIgId + "'");
                        // Type 2 with the provider id marks the external group as one created
                        // here. An existing group with that name is reused.
                        ExtUserGroup extUserGr = extUserGroupDAO.getOrCreateGroup(2L, oidcIdentityProv.getId(),
                                curExtIgId, getOrgId(), conn);

                        // ensure generic group is present for every external group
                        genericUserGroupDAO.getOrCreate(2L, extUserGr.getId(), extUserGr.getName(), getOrgId(), conn);

                        // look up the id of the default group that is currently processed
                        UserGroup genericGroup = userGroupDAO.findByName(defaultGroupName, getOrgId(), conn);
                        Long defaultGroupId = genericGroup.getId();
                        Logger.logSevere("GroupID to save is '" + defaultGroupId + "'");

                        // look if the binding already exists
                        List<Long> list = userGrpExtGrpMap.getUserGroupIds(extUserGr.getId(), conn);

                        boolean existing = false;
                        for (Long boundGroupId : list)
                        {
                            if (boundGroupId.equals(defaultGroupId))
                            {
                                existing = true;
                                break;
                            }
                        }

                        if (!existing)
                        {
                            userGrpExtGrpMap.bind(defaultGroupId, extUserGr.getId(), conn);
                            Logger.logSevere("Rebuild group hierarchy after adding '" + extUserGr.getId() + "' -> '" + defaultGroupId + "'");
                            // The directory is reloaded after each new binding, so the group
                            // hierarchy includes it. Removals above do not trigger a reload here.
                            DirectoryServices.reload(getOrgId(), conn);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including the 403 above, becomes HTTP 400 with the original message.
            throw new RestException("Error creating external user group mappings: " + e.getMessage(),
                    400, e);
        }
    }

    /**
     * Tenant variant of the group sync. For each user type restriction of the org, the form
     * parameter named after the user type lists external group names. Type 2 mappings whose name
     * is missing from that list are deleted, and the listed names get mappings. No generic groups
     * are created and no directory reload is made. Any exception is rethrown as 400.
     */
    private final void syncExternalUserTypeGroups(RequestContext context, Connection conn,
                                                  OidcIdentityProv oidcIdentityProv) throws RestException {

        // fetch all external usertypes groups that have to be mapped to the default groups
        Boolean isExtGrpActivated = Boolean.valueOf(getRequestParam("externalUserTypeBox"));
        Logger.logSevere("External user types activated is '" + isExtGrpActivated + "'");
        try {

            // loop all user types
            List<TenantUserRestri> userTypes = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class).getRestrictions(getOrgId());

            for (TenantUserRestri userType : userTypes) {
                Logger.logSevere("Get external groups for '" + userType + "'");
                String[] extIgId = StringUtil.emptyStrings;

                if (isExtGrpActivated) {
                    // find external groups for user type and select based on group name
                    CntngntUserType2 load = ServiceLocator.getInstance().getService(UserTypeService.class).getUserTypeById(userType.getCntngntUserTypeId());
                    // The parameter name is the user type's name. For example, a type named Staff
                    // is read from the parameter "Staff".
                    extIgId = getParamValues(load.getName());
                    if (extIgId != null) {
                        Logger.logSevere("External groups for '" + load + "' is " + Arrays.toString(extIgId));
                        // As in the group sync, a single empty value means nothing was selected.
                        if (extIgId.length == 1 && extIgId[0].isEmpty())
                            extIgId = StringUtil.emptyStrings;
                    } else {
                        extIgId = StringUtil.emptyStrings;
                    }
                }

                // The DAOs are fetched again for each user type.
                ExternalUserGroupDao externalUserGroupDao = DaoFactory.getDao(ExternalUserGroupDao.class);
                UserTypeGroupMappingService usertypeGroupMapping = DaoFactory.getDao(UserTypeGroupMappingService.class);

                // get list of existing entries in mapping table
                List<UsrTyGrpExtGrpMap> mappings = usertypeGroupMapping.findByUserType(userType.getCntngntUserTypeId(), conn);

                // delete mapping entries which no longer exist
                if (!mappings.isEmpty()) {
                    for (UsrTyGrpExtGrpMap map : mappings) {
                        Long extUserGroupId = map.getExtUserTGroupId();
                        ExtUserTGroup extUserGroup = externalUserGroupDao.getById(extUserGroupId, conn);
                        // Only type 2 groups are compared, by name. Mappings of other types are
                        // kept.
                        if (extUserGroup.getTypeId().equals(2L)) {
                            String currentGroupName = extUserGroup.getName();

                            boolean isExisting = false;
                            for (String fromFormGroup : extIgId) {
                                if (fromFormGroup.equals(currentGroupName)) {
                                    isExisting = true;
                                    break;
                                }
                            }

                            if (!isExisting) {
                                // The right is checked only when a mapping is about to be deleted.
                                if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup")) {
                                    throw new RestException("User '" + CurrentUser.getUserName() + "'"
                                            + " is not allowed to create an external user group.", 403);
                                }

                                usertypeGroupMapping.deleteMapping(userType.getCntngntUserTypeId(), extUserGroupId, conn);
                            }
                        }
                    }
                }

                // loop all external groups from POST
                for (String curExtIgId : extIgId) {
                    // Checked for every submitted name, whether or not its mapping already exists.
                    if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "'"
                                + " is not allowed to create an external user group.", 403);
                    }

                    Logger.logSevere("Get or create external usertype group '" + curExtIgId + "'");
                    // Reuses or creates a type 2 external group for this provider under the
                    // submitted name.
                    ExtUserTGroup extUserGr = externalUserGroupDao.getOrCreateGroup(2L, oidcIdentityProv.getId(),
                            curExtIgId, getOrgId(), conn);

                    // look up the id of the user type that is currently processed
                    CntngntUserType2 value = ServiceLocator.getInstance().getService(UserTypeService.class).getUserTypeById(userType.getCntngntUserTypeId());
                    // The mapping stores the user type id under the name defaultGroupId.
                    Long defaultGroupId = value.getUserTypeId();
                    Logger.logSevere("GroupID to save is '" + defaultGroupId + "'");

                    // look if the binding already exists
                    List<UsrTyGrpExtGrpMap> list = usertypeGroupMapping.findByExtGroup(extUserGr.getId(), conn);

                    boolean existing = false;
                    for (UsrTyGrpExtGrpMap map : list) {
                        // Any existing mapping of this external group to the same user type
                        // prevents a duplicate.
                        if (map.getCntgUTypeId().equals(defaultGroupId)) {
                            existing = true;
                            break;
                        }
                    }

                    if (!existing) {
                        usertypeGroupMapping.createMapping(defaultGroupId, extUserGr.getId(), conn);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the 403 above, becomes HTTP 400.
            throw new RestException("Error creating external user group mappings: " + e.getMessage(),
                    400, e);
        }
    }

    // delete one or more identity providers
    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        // Only one path segment is accepted, holding one or more comma-separated ids.
        if (hasUrlParams())
        {
            if (getParamCount() == 1)
            {
                // get the parameter array
                Long[] ids = null;
                try
                {
                    ids = parseLongArray(getParamAt(0));
                }
                catch (NumberFormatException e)
                {
                    Logger.logError("The value for '" + getParamAt(0) + "' is not numeric (" + getParamAt(0) + ")");
                    // Any unparsable id fails the whole request with 400 before anything is
                    // deleted.
                    throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider delete request.", e);
                }

                // loop all selected identity providers
                if (ids != null)
                {
                    for (Long id : ids)
                    {
                        // Ids unknown in this org are skipped silently. For example, "3,999" with
                        // no provider 999 deletes only 3. Each delete checks its own right, so a
                        // request naming only unknown ids returns without a right check.
                        if (ServiceLocator.getInstance().getService(OidcSpConfigService.class).getSpProvider(getOrgId(), id) != null)
                        {
                            deleteIdentityProvider(id, context, conn);
                        }
                    }
                }
            }
            else
                throw wrongParameterCount();
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    // deletes one identity provider with its automatic groups, user types and attribute sources
    private final void deleteIdentityProvider(Long id, RequestContext context, Connection conn)
            throws SQLException, ServiceException, RestException
    {
        // Checked for each id in turn, so a missing right stops the loop at the first existing
        // provider.
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider"))
        {
            throw new RestException("User '" + CurrentUser.getUserName()
                    + "' is not allowed to delete the identity provider with id '" + id + "'", 403);
        }
        Logger.logInfo("Deleting OIDC identity provider with ID " + id + ".");
        try
        {
            new OidcAutoGroupDao(context, getRequestContext()).deleteAutoGroups(id, getOrgId(), conn);
            new OidcAutoTypeDao(context, getRequestContext()).deleteAutoTypes(id, getOrgId(), conn);
            // Attribute sources have no delete call here; replacing them with an empty array
            // removes them all.
            new OidcAttrSourceDao(context, getRequestContext()).replaceAttrSources(new Long[0], id, getOrgId(), conn);
        }
        catch (DatabaseException e)
        {
            // A database failure while removing the settings stops the request before the provider
            // itself is deleted.
            throw new ServiceException("Cannot delete the settings of the OIDC identity provider " + id + ": " + e.getMessage(), e);
        }
        ServiceLocator.getInstance().getService(OidcSpConfigService.class).deleteSpProvider(getOrgId(), id);
    }

    // rendering of detail page
    @Override
    public StringBuilder getEmptyHtml()
    {
        // "show" one was requested?
        if (getParamCount() == 1)
            return buildDetailsPage();
        return null;
    }

    // builds the details page from main template and detail page template and
    // returns the html source
    private final StringBuilder buildDetailsPage()
    {
        // load template with details
        StringBuilder template = getPattern("pattern/pattern_oidc_identityprov_details.html");
        // load the create/update and test dialogs
        template.append(getPattern("pattern/pattern_oidc_identityprov_dialog_create_update.html"));
        template.append(getPattern("pattern/pattern_oidc_identityprov_test.html"));

        // initialize placeholder replacement map
        Map<String, Object> replacements = new HashMap<String, Object>(toStringMap(result));
        replacements.put("%isUpdate%", String.valueOf(true)); // needed to show the correct dialog(s) in Details
                                                              // template

        String baseUrl = getBaseUrl();
        replacements.put("%oidcBaseURL%", baseUrl + "/OpenIDIdentityBrokerLogin/");

        // replace autogroup
        replacements.put("%autogroup%", JsonWriter.write(autoGroupMap, false));
        // Written whether or not this request filled them. Only one of the two group maps is
        // refreshed per details call.
        replacements.put("%autotypegroup%", JsonWriter.write(autoTypeGroupMap, false));
        replacements.put("%attrsource%", JsonWriter.write(attrSourceMap, false));
        // List.toString gives "[a, b]", and the substring drops the brackets, giving "a, b". An
        // empty list gives "[]", which becomes "".
        replacements.put("%signatureDefaultGroups%", signatureDefaultGroups.toString().substring(
                1, signatureDefaultGroups.toString().length() - 1));
        replacements.put("%localSignatureDefaultGroups%", localSignatureDefaultGroups.toString().substring(
                1, localSignatureDefaultGroups.toString().length() - 1));
        replacements.put("%remoteSignatureDefaultGroups%", remoteSignatureDefaultGroups.toString().substring(
                1, remoteSignatureDefaultGroups.toString().length() - 1));
        replacements.put("%foundDefaultGroups%", foundDefaultGroups.toString().substring(
                1, foundDefaultGroups.toString().length() - 1));
        // isTenant must be a Boolean in result, as put there by getIdentityProviderDetails.
        replacements.put("%isTenant%", ((Boolean) result
                .get("isTenant")).toString());

        // replace placeholder with real values
        // and return html template
        StringUtil.replacePatterns(template, replacements);
        return template;
    }

}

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

public class OidcIdentityProviderResource extends BaseRestHandler
{
    @Override
    protected Set<Integer> getSupportedIds()
    {
        return supportedIds;
    }

    @Override
    protected void doGet(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        foundDefaultGroups = DefaultUserGroup.getDefaultUserGroupNames(getOrgId(), conn);
        if (hasPathParams())
        {
            if (getParamCount() == 1)
            { // get details of one
                if (getParam(0).equals("TestPermissions"))
                {
                    result = testIdentityProvider(null, context, conn);
                    return;
                }
                else
                {
                    // check and parse parameter
                    Long id = null;
                    try
                    {
                        id = parseLongParam(0);
                    }
                    catch (NumberFormatException e)
                    {
                        logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
                        throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider get request.", e);
                    }
                    result = getIdentityProviderDetails(id, context, conn);
                }

            }
            else if (getParamCount() == 2)
            {
                if (getParam(1).equals("TestPermissions"))
                {
                    Long id = null;
                    try
                    {
                        id = parseLongParam(0);
                    }
                    catch (NumberFormatException e)
                    {
                        logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
                        throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider get request.", e);
                    }
                    result = testIdentityProvider(id, context, conn);
                    return;
                }
                else
                    throw unsupportedRequest();
            }
            else
            {
                throw unsupportedRequest();
            }
        }
        else
        { // get list
            if (hasParam("names"))
            {
                result = getIdentityProviderNames(context, conn);
            }
            else
            {
                result = getAllIdentityProviders(context, conn);
            }
        }
    }

    private Map<String, Object> autoGroupMap;

    private Map<String, Object> autoTypeGroupMap;

    private Map<String, Object> attrSourceMap;

    // gets a detailed list of all identity providers
    private final Map<String, Object> getAllIdentityProviders(RequestContext context, Connection conn) throws RestException, SQLException, ServiceException
    {
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList"))
        {
            throw new RestException("User '" + currentUser.getUsername()
                    + "' is not allowed to get the list of OAuth identity providers.", 403);
        }

        String onlyGraph = getParameter(new String[]
                { "onlyGraph" });
        if (Boolean.parseBoolean(onlyGraph))
        {

            List<OidcIdentityProv> identityProviderList = serviceLocator.getServices().getIdentityProviderDao()
                    .findAll(getOrgId());
            Map<String, Object> identityProviderMap = new HashMap<String, Object>();

            for (OidcIdentityProv oidcIdentityProvider : identityProviderList)
            {
                if (oidcIdentityProvider.isGraphApiEnabled())
                {
                    identityProviderMap.put(String.valueOf(oidcIdentityProvider.getId()),
                            toResponseMap(oidcIdentityProvider));
                }
            }
            return identityProviderMap;

        }
        else
        {
            List<OidcIdentityProv> identityProviderList = serviceLocator.getServices().getIdentityProviderDao()
                    .findAll(getOrgId());
            Map<String, Object> identityProviderMap = new HashMap<String, Object>();

            for (OidcIdentityProv oidcIdentityProvider : identityProviderList)
            {
                identityProviderMap.put(String.valueOf(oidcIdentityProvider.getId()),
                        toResponseMap(oidcIdentityProvider));
            }
            return identityProviderMap;
        }
    }

    // gets the names of all identity providers
    private final Map<String, Object> getIdentityProviderNames(RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException
    {
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList"))
        {
            throw new RestException("User '" + currentUser.getUsername()
                    + "' is not allowed to get the identity provider names", 403);
        }

        List<OidcIdentityProv> identityProviderList = serviceLocator.getServices().getIdentityProviderDao()
                .findAll(getOrgId());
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
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider"))
        {
            throw new RestException(
                    "User '" + currentUser.getUsername() + "' is not allowed to update the identity provider"
                            + " with id '" + id + "'",
                    403);
        }

        logger.logSevere("Test OIDC Identity Provider with ID " + id + ".");

        OAuthClient oAuthClient;

        OidcIdentityProv oidcIdentityProv;

        Boolean graphApi = Boolean.valueOf(getParameter("graphAPI"));
        if (getParameter("authorizationUrl") != null)
        {
            oidcIdentityProv = new OidcIdentityProv();
            oidcIdentityProv.setName(getParameter("name"));
            oidcIdentityProv.setAuthorizationUrl(getParameter("authorizationUrl"));
            oidcIdentityProv.setTokenUrl(getParameter("tokenUrl"));
            oidcIdentityProv.setClientId(getParameter("clientId"));
            oidcIdentityProv.setClientSecret(getParameter("clientSecret"));
            oidcIdentityProv.setRedirectUri(getParameter("redirectUri"));
            oidcIdentityProv.setAuthPrompt(getParameter("authPrompt"));
            oidcIdentityProv
                    .setAuthScope(getParameter("authScope") == null ? ".default" : getParameter("authScope"));
            oidcIdentityProv.setClaimIdentity(
                    getParameter("claimIdentity") == null ? "upn" : getParameter("claimIdentity"));
            oidcIdentityProv.setUrlAfterLogin(getParameter("urlafterlogin"));
            oidcIdentityProv.setOnBoarding(Boolean.valueOf(getParameter("onBoarding")));
            oidcIdentityProv.setGraphApi(graphApi);
        }
        else
        {
            oidcIdentityProv = serviceLocator.getServices().getIdentityProviderDao().findById(id, getOrgId());
        }

        boolean jdkuConn = context.getServerConfig().isUseJdkUrlConnection();

        oAuthClient = new OAuthClient(oidcIdentityProv.getClientId(), context.getServerConfig().getBaseUrl(), null,
                oidcIdentityProv.getRedirectUri(), oidcIdentityProv.getAuthScope(), oidcIdentityProv.getAuthPrompt(),
                null, jdkuConn);

        try
        {
            oAuthClient.fetchClientCredentialsToken(".default");
            result.put("token", "Success");
        }
        catch (Exception e)
        {
            logger.logStackTraceWithMessage(e, "Failed to receive token while testing the identity provider '"
                    + oidcIdentityProv.getName() + "' with the id '" + oidcIdentityProv.getId() + "'.");
            result.put("token", "Problem retrieving Token, Check Log for more information.");

        }

        if (oidcIdentityProv.isGraphApiEnabled())
        {
            GraphApiTester grapApiTester = new GraphApiTester(oidcIdentityProv.getClientId(), context.getServerConfig().getBaseUrl(),
                    oidcIdentityProv.getRedirectUri(), oidcIdentityProv.getAuthScope(),
                    context.getServerConfig().isUseJdkUrlConnection());
            try
            {
                grapApiTester.runTests(grapApiTester.requestToken(".default"));
            }
            catch (Exception e)
            {
                logger.logError(e.getMessage());
            }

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
        return result;
    }

    protected Map<String, Object> getIdentityProviderDetails(Long id, RequestContext context, Connection conn)
            throws RestException, SQLException
    {
        // check permission
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails"))
        {
            throw new RestException(
                    "User '" + currentUser.getUsername() + "' is not allowed to get the identity provider" + " with id '"
                            + id + "'",
                    403);
        }
        try
        {
            Map<String, Object> identityProviderMap = toResponseMap(serviceLocator.getServices().getIdentityProviderDao().findById(id, getOrgId()));
            boolean isTenant = orgDao.hasParentOrg(getOrgId());
            identityProviderMap.put("isTenant", isTenant);

            if (isTenant)
            {
                OidcAutoTypeDao autoTypeDao = daoFactory.getDao(OidcAutoTypeDao.class);
                try
                {
                    autoTypeGroupMap = new HashMap<String, Object>();
                    StringBuilder autoTypeGroupStringB = new StringBuilder();

                    List<OidcAutoType> autoGroupList = autoTypeDao.findAutoTypes(id, getOrgId(), conn);
                    if (!autoGroupList.isEmpty())
                    {
                        for (OidcAutoType user : autoGroupList)
                        {

                            CntngntUserType2 groupName = serviceLocator.getServices().getUserTypeDao()
                                    .getCntngntUserType(user.getCntngntUserTypeId());

                            String autoType = groupName.getName5();
                            autoTypeGroupMap.put(autoType, autoType);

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
                    identityProviderMap.put("autotypegroupString", autoTypeGroupStringB);

                }
                catch (Exception e)
                {
                    logger.logStackTraceWithMessage(e, "Error getting auto types for OIDC IdP " + id);
                }
            }
            else
            {

                OidcAutoGroupDao autoGroupDao = daoFactory.getDao(OidcAutoGroupDao.class);

                try
                {
                    autoGroupMap = new HashMap<String, Object>();
                    StringBuilder autoGroupStringB = new StringBuilder();

                    // Get the auto groups in order to add them to the local identity provider
                    // details map
                    List<OidcAutoGroup> autoGroupList = autoGroupDao.findAutoGroups(id, getOrgId(), conn);
                    if (!autoGroupList.isEmpty())
                    {
                        GenericUserGroupDao genericGroupDAO = new GenericUserGroupDao(context, getSessionData());
                        for (OidcAutoGroup autogroupBO : autoGroupList)
                        {
                            Long gerericUserGroupId = autogroupBO.getGenericUserGroupId();

                            // get the name of the generic group
                            String username = genericGroupDAO.getGroupName(gerericUserGroupId, conn);

                            GenericUserGroup genericUserGroupFindById = genericGroupDAO.findById(gerericUserGroupId,
                                    conn);

                            autoGroupMap.put(String.valueOf(genericUserGroupFindById.getReferenceId()), username);

                            if (autoGroupStringB.length() == 0)
                            {
                                autoGroupStringB.append(username);

                            }
                            else
                            {
                                autoGroupStringB.append("," + username);
                            }
                        }

                    }

                    // the auto groups are written as JSON into the details page
                    identityProviderMap.put("autogroup", autoGroupMap);
                    identityProviderMap.put("autogroupString", autoGroupStringB);

                }
                catch (Exception e)
                {
                    logger.logStackTraceWithMessage(e, "Error updating auto groups for OIDC IdP " + id);
                }
            }

            OidcAttrSourceDao attrSource = new OidcAttrSourceDao(context, getSessionData());
            ExtLdapDirMetadata extLdapDirMetadata = new ExtLdapDirMetadata(context, getSessionData());

            try
            {
                attrSourceMap = new HashMap<String, Object>();
                StringBuilder attrSourceStringB = new StringBuilder();

                List<OidcAttrSource> sourceList = attrSource.findAttrSources(id, getOrgId(), conn);

                if (!sourceList.isEmpty())
                {
                    for (OidcAttrSource source : sourceList)
                    {
                        ExtLdapDir findById = extLdapDirMetadata.findById(source.getSourceId(), getOrgId(), conn);
                        String shortName = findById.getShortName();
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
                logger.logStackTraceWithMessage(e, "Error updating attr source for SAML IdP " + id);
            }
            // end attribute source

            return identityProviderMap;

        }
        catch (ServiceException e)
        {
            throw toRestException("OidcIdentityProv", id, e);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        foundDefaultGroups = DefaultUserGroup.getDefaultUserGroupNames(getOrgId(), conn);
        if (hasPathParams())
        {
            if (getParamCount() != 1)
                throw invalidRequest();
            Long id = null;
            try
            {
                id = parseLongParam(0);
            }
            catch (NumberFormatException e)
            {
                logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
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
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider"))
        {
            throw new RestException("User '" + currentUser.getUsername() + "' is not allowed to create a identity provider.", 403);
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

        String urlAfterLogin = getParameter("urlafterlogin");
        if (!StringUtil.isNullOrEmpty(urlAfterLogin))
            urlAfterLogin = normalizeUrl(urlAfterLogin);
        Boolean graphApi = Boolean.valueOf(getParameter("graphAPI"));

        OidcIdentityProv oidcIdentityProv = null;
        try
        {
            // get parameters from request
            name = getParameter("name");
            authUrlStr = getParameter("authorizationUrl");
            tokenUrlStr = getParameter("tokenUrl");
            clientId = getParameter("clientId");
            clientSecret = getParameter("clientSecret");
            redirectUrlStr = getParameter("redirectUri");
            prompt = getParameter("authPrompt");
            extGroup = getParameter("extUserGroup");
            scope = getParameter("authScope") == null ? ".default" : getParameter("authScope");
            claim = getParameter("claimIdentity") == null ? "upn" : getParameter("claimIdentity");
            onBoarding = Boolean.valueOf(getParameter("onBoarding"));
            active = Boolean.valueOf(getParameter("active"));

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
            serviceLocator.getServices().getIdentityProviderDao().insert(oidcIdentityProv, getOrgId());
            boolean isTenant = orgDao.hasParentOrg(getOrgId());

            if (isTenant)
            {
                syncExternalUserTypeGroups(context, conn, oidcIdentityProv);
            }
            else
            {
                syncExternalUserGroups(context, conn, oidcIdentityProv);
            }

            if (isTenant)
            {
                if (Boolean.parseBoolean(getParameter("autoUserTypeBox")))
                {

                    if (Boolean.parseBoolean(getParameter("autoUserTypeBox")))
                    {
                        // add user types
                        String[] autoTypeIds = getParamValues("directusertypeOIDC");

                        Long[] cntngntUserTypeIds = new Long[autoTypeIds.length];
                        for (int i = 0; i < autoTypeIds.length; i++)
                        {
                            String userTypeName = autoTypeIds[i];
                            CntngntUserType2 byName = serviceLocator.getServices().getUserTypeDao()
                                    .findByName(userTypeName, getOrgId());
                            cntngntUserTypeIds[i] = byName.getUserTypeId();
                        }

                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getSessionData());
                        autoType.replaceAutoTypes(cntngntUserTypeIds, oidcIdentityProv.getId(), getOrgId(), conn);
                    }
                    else
                    {
                        // remove auto types if none are selected
                        Long[] cntngntUserTypeIds = new Long[0];
                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getSessionData());
                        autoType.replaceAutoTypes(cntngntUserTypeIds, oidcIdentityProv.getId(), getOrgId(), conn);
                    }
                }
            }
            else
            {
                if (Boolean.parseBoolean(getParameter("autoGroupBox")))
                {
                    // get the groups
                    // they are added to the identity provider as automatically added if the
                    // "autoGroupBox" is selected on the client
                    GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getSessionData());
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
                    OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getSessionData());
                    autoGroup.replaceAutoGroups(genericGroupIds, oidcIdentityProv.getId(), getOrgId(), conn);
                }
                else
                {
                    // remove auto groups if none are selected
                    Long[] genericGroupIds = new Long[0];
                    OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getSessionData());
                    autoGroup.replaceAutoGroups(genericGroupIds, oidcIdentityProv.getId(), getOrgId(), conn);
                }
            }

            // add attrSource
            List<Long> attrSourceId = new ArrayList<>();
            String[] sourceIds = getParamValues("attrsourceOIDC");
            if (sourceIds != null)
            {
                OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(RequestContext.current(), getSessionData());
                if (sourceIds.length != 0)
                {
                    for (String sourceId : sourceIds)
                    {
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
                    "OIDC identity provider could not be created by user '" + currentUser.getUsername() + "' "
                            + e.getMessage(),
                    500, e);
        }

        // return the created identity provider
        return toResponseMap(oidcIdentityProv);
    }

    private final Map<String, Object> updateIdentityProvider(Long id, RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException
    {
        // check permission
        if (!hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider"))
        {
            throw new RestException(
                    "User '" + currentUser.getUsername() + "' is not allowed to update the identity provider" + " with id '"
                            + id + "'",
                    403);
        }

        // full update unless only the active state of the identity provider is changed
        if (getParameter("active") == null && !"status".equals(getParameter("update")))
        {
            String urlAfterLogin = getParameter("urlafterlogin");
            if (!StringUtil.isNullOrEmpty(urlAfterLogin))
                normalizeUrl(urlAfterLogin);

            OidcIdentityProv oidcIdentityProvider = serviceLocator.getServices().getIdentityProviderDao()
                    .findById(id, getOrgId());

            if (orgDao.hasParentOrg(orgId))
            {
                syncExternalUserTypeGroups(context, conn, oidcIdentityProvider);
            }
            else
            {
                syncExternalUserGroups(context, conn, oidcIdentityProvider);
            }

            Boolean graphApi = Boolean.valueOf(getParameter("graphAPI"));

            try
            {
                // get parameters from request
                OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
                oidcIdentityProv.setName(getParameter("name"));
                oidcIdentityProv.setAuthorizationUrl(getParameter("authorizationUrl"));
                oidcIdentityProv.setTokenUrl(getParameter("tokenUrl"));
                oidcIdentityProv.setClientId(getParameter("clientId"));
                oidcIdentityProv.setClientSecret(getParameter("clientSecret"));
                oidcIdentityProv.setRedirectUri(getParameter("redirectUri"));
                oidcIdentityProv.setAuthPrompt(getParameter("authPrompt") == null ? getParameter("authPrompt")
                        : getParameter("authPrompt"));
                oidcIdentityProv.setExtUserGroup(getParameter("extUserGroup") == null ? getParameter("extUserGroup")
                        : getParameter("extUserGroup"));
                oidcIdentityProv.setUrlAfterLogin(getParameter("urlAfterLogin") == null ? getParameter("urlAfterLogin")
                        : getParameter("urlAfterLogin"));
                oidcIdentityProv
                        .setAuthScope(getParameter("authScope") == null ? ".default" : getParameter("authScope"));
                oidcIdentityProv.setClaimIdentity(
                        getParameter("claimIdentity") == null ? "upn" : getParameter("claimIdentity"));
                oidcIdentityProv.setOnBoarding(Boolean.valueOf(getParameter("onBoarding")));
                oidcIdentityProv.setGraphApi(graphApi);

                boolean isTenant = orgDao.hasParentOrg(getOrgId());

                if (isTenant)
                {

                    if (!Boolean.parseBoolean(getParameter("autoUserTypeBox")))
                    {
                        // remove auto types if none are selected
                        Long[] cntngntUserTypeIds = new Long[0];
                        OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getSessionData());
                        autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                    }
                    else
                    {

                        if (Boolean.parseBoolean(getParameter("autoUserTypeBox")))
                        {
                            // add user types
                            String[] autoTypeIds = getParamValues("directusertypeOIDC");

                            Long[] cntngntUserTypeIds = new Long[autoTypeIds.length];
                            for (int i = 0; i < autoTypeIds.length; i++)
                            {
                                String userTypeName = autoTypeIds[i];
                                CntngntUserType2 byName = serviceLocator.getServices().getUserTypeDao()
                                        .findByName(userTypeName, getOrgId());
                                cntngntUserTypeIds[i] = byName.getUserTypeId();
                            }
                            OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getSessionData());
                            autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                        }
                        else
                        {
                            // remove auto types if none are selected
                            Long[] cntngntUserTypeIds = new Long[0];
                            OidcAutoTypeDao autoType = new OidcAutoTypeDao(context, getSessionData());
                            autoType.replaceAutoTypes(cntngntUserTypeIds, id, getOrgId(), conn);
                        }
                    }
                }
                else
                {

                    if (Boolean.parseBoolean(getParameter("autoGroupBox")))
                    {
                        // get the groups
                        // they are added to the identity provider as automatically added if the
                        // "autoGroupBox" is selected on the client
                        GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getSessionData());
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
                        OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getSessionData());
                        autoGroup.replaceAutoGroups(genericGroupIds, id, getOrgId(), conn);
                    }
                    else
                    {
                        // remove auto groups if none are selected
                        Long[] genericGroupIds = new Long[0];
                        OidcAutoGroupDao autoGroup = new OidcAutoGroupDao(context, getSessionData());
                        autoGroup.replaceAutoGroups(genericGroupIds, id, getOrgId(), conn);
                    }
                }

                List<Long> attrSourceId = new ArrayList<>();
                String[] sourceIds = getParamValues("attrsourceOIDC");

                if (sourceIds != null)
                {
                    OidcAttrSourceDao attrSourceDao = new OidcAttrSourceDao(RequestContext.current(),
                            getSessionData());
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
                serviceLocator.getServices().getIdentityProviderDao().update(oidcIdentityProv, id, getOrgId());

                // return the details of the updated identity provider
                return getIdentityProviderDetails(id, context, conn);

            }
            catch (Exception e)
            {
                // report any failure during the update as internal server error
                throw new RestException(
                        "OIDC Identity provider could not be updated by user '" + currentUser.getUsername() + "' "
                                + e.getMessage(),
                        500, e);
            }
        }
        // only update the active flag

        Boolean active;
        if (getParameter("active") != null)
            active = Boolean.valueOf(getParameter("active"));
        else
            active = getParameter("status").equals("1") ? true : false;

        OidcIdentityProv oidcIdentityProv;
        try
        {
            // construct instance
            oidcIdentityProv = new OidcIdentityProv();
            oidcIdentityProv.setActive(active);
            // update the identity provider to DB
            serviceLocator.getServices().getIdentityProviderDao().update(oidcIdentityProv, id, getOrgId());

        }
        catch (Exception e)
        {
            // report any failure during the state update as internal server error
            throw new RestException(
                    "State of OIDC Identity provider could not be updated by user '" + currentUser.getUsername() + "' "
                            + e.getMessage(),
                    500, e);
        }

        // return the updated state
        return toResponseMap(oidcIdentityProv);
    }

    private final void syncExternalUserGroups(RequestContext context, Connection conn,
            OidcIdentityProv oidcIdentityProv) throws RestException
    {
        ExtUserGroupDao2 extUserGroupDAO = new ExtUserGroupDao2(context, getSessionData());
        UserGroupDao userGroupDAO = new UserGroupDao(context, getSessionData());
        UserGroupBindingDao userGrpExtGrpMap = new UserGroupBindingDao(context, getSessionData());
        GenericUserGroupDao genericUserGroupDAO = new GenericUserGroupDao(context, getSessionData());

        // fetch all external groups that have to be mapped to the default groups
        Boolean isExtGrpActivated = Boolean.valueOf(getParameter("externalGroupBox"));
        logger.logSevere("External groups activated is '" + isExtGrpActivated + "'");
        try
        {
            for (String defaultGroupName : foundDefaultGroups)
            {
                logger.logSevere("Get external groups for '" + defaultGroupName + "'");
                String[] extIgId = StringUtil.emptyStrings;

                if (isExtGrpActivated)
                {
                    extIgId = getParamValues(defaultGroupName);
                    if (extIgId != null)
                    {
                        logger.logSevere("External groups for '" + defaultGroupName + "' is " + Arrays.toString(extIgId));
                        if (extIgId.length == 1 && extIgId[0].isEmpty())
                            extIgId = StringUtil.emptyStrings;
                    }
                    else
                    {
                        extIgId = StringUtil.emptyStrings;
                    }
                }

                UserGroup userGroup = userGroupDAO.findByName(defaultGroupName, getOrgId(), conn);
                if (userGroup != null)
                {
                    Long groupId = userGroup.getId();
                    logger.logSevere("ID for group '" + defaultGroupName + "' is " + groupId);

                    // get list of existing entries in mapping table
                    List<UsrGrpExtGrpMap> mappings = userGrpExtGrpMap.findBindings(groupId, conn);

                    // delete mapping entries which no longer exist
                    if (!mappings.isEmpty())
                    {
                        for (UsrGrpExtGrpMap map : mappings)
                        {
                            Long extUserGroupId = map.getExtUserGroupId();
                            ExtUserGroup extUserGroup = extUserGroupDAO.findExtUserGroup(extUserGroupId, false, conn);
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
                                    if (!hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup"))
                                    {
                                        throw new RestException("User '" + currentUser.getUsername() + "'"
                                                + " is not allowed to create an external user group.", 403);
                                    }

                                    userGrpExtGrpMap.insertBinding(extUserGroupId, groupId, conn);

                                    // remove the generic group entry bound to the external group
                                    genericUserGroupDAO.deleteExternalBound(extUserGroupId, groupId, conn);
                                }
                            }
                        }
                    }

                    // loop all external groups from POST
                    for (String curExtIgId : extIgId)
                    {
                        if (!hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup"))
                        {
                            throw new RestException("User '" + currentUser.getUsername() + "'"
                                    + " is not allowed to create an external user group.", 403);
                        }

                        logger.logSevere("Get or create external group '" + curExtIgId + "'");
                        ExtUserGroup extUserGr = extUserGroupDAO.getOrCreateGroup(2L, oidcIdentityProv.getId(),
                                curExtIgId, getOrgId(), conn);

                        // ensure generic group is present for every external group
                        genericUserGroupDAO.getOrCreate(2L, extUserGr.getId(), extUserGr.getName(), getOrgId(), conn);

                        // look up the id of the default group that is currently processed
                        UserGroup genericGroup = userGroupDAO.findByName(defaultGroupName, getOrgId(), conn);
                        Long defaultGroupId = genericGroup.getId();
                        logger.logSevere("GroupID to save is '" + defaultGroupId + "'");

                        // look if the binding already exists
                        List<UsrGrpExtGrpMap> list = userGrpExtGrpMap.findBindingsByGroupId(extUserGr.getId(), conn);

                        boolean existing = false;
                        for (UsrGrpExtGrpMap map : list)
                        {
                            if (map.getUserGroupId().equals(defaultGroupId))
                            {
                                existing = true;
                                break;
                            }
                        }

                        if (!existing)
                        {
                            userGrpExtGrpMap.createBinding(defaultGroupId, extUserGr.getId(), conn);
                            logger.logSevere("Rebuild group hierarchy after adding '" + extUserGr.getId() + "' -> '" + defaultGroupId + "'");
                            context.getTenantContext(getOrgId()).refresh(conn, true);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new RestException("Error creating external user group mappings: " + e.getMessage(),
                    400, e);
        }
    }

    private final void syncExternalUserTypeGroups(RequestContext context, Connection conn,
                                                  OidcIdentityProv oidcIdentityProv) throws RestException {

        // fetch all external usertypes groups that have to be mapped to the default groups
        Boolean isExtGrpActivated = Boolean.valueOf(getParameter("externalUserTypeBox"));
        logger.logSevere("External user types activated is '" + isExtGrpActivated + "'");
        try {

            // loop all user types
            List<TenantUserRestri> userTypes = serviceLocator.getServices().getTenantUserRestriDao().findByOrgId(orgId);

            for (TenantUserRestri userType : userTypes) {
                logger.logSevere("Get external groups for '" + userType + "'");
                String[] extIgId = StringUtil.emptyStrings;

                if (isExtGrpActivated) {
                    // find external groups for user type and select based on group name
                    CntngntUserType2 load = serviceLocator.getServices().getUserTypeDao().getCntngntUserType(userType.getCntngntUserTypeId());
                    extIgId = getParamValues(load.getName5());
                    if (extIgId != null) {
                        logger.logSevere("External groups for '" + load + "' is " + Arrays.toString(extIgId));
                        if (extIgId.length == 1 && extIgId[0].isEmpty())
                            extIgId = StringUtil.emptyStrings;
                    } else {
                        extIgId = StringUtil.emptyStrings;
                    }
                }

                ExternalUserGroupDao externalUserGroupDao = daoFactory.getDao(ExternalUserGroupDao.class);
                UserTypeGroupMappingService usertypeGroupMapping = daoFactory.getDao(UserTypeGroupMappingService.class);

                // get list of existing entries in mapping table
                List<UsrTyGrpExtGrpMap> mappings = usertypeGroupMapping.findByUserType(userType.getCntngntUserTypeId(), conn);

                // delete mapping entries which no longer exist
                if (!mappings.isEmpty()) {
                    for (UsrTyGrpExtGrpMap map : mappings) {
                        Long extUserGroupId = map.getExtUserTGroupId();
                        ExtUserTGroup extUserGroup = externalUserGroupDao.getById(extUserGroupId, conn);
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
                                if (!hasPermission("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup")) {
                                    throw new RestException("User '" + currentUser.getUsername() + "'"
                                            + " is not allowed to create an external user group.", 403);
                                }

                                usertypeGroupMapping.deleteMapping(userType.getCntngntUserTypeId(), extUserGroupId, conn);
                            }
                        }
                    }
                }

                // loop all external groups from POST
                for (String curExtIgId : extIgId) {
                    if (!hasPermission("welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup")) {
                        throw new RestException("User '" + currentUser.getUsername() + "'"
                                + " is not allowed to create an external user group.", 403);
                    }

                    logger.logSevere("Get or create external usertype group '" + curExtIgId + "'");
                    ExtUserTGroup extUserGr = externalUserGroupDao.getOrCreateGroup(2L, oidcIdentityProv.getId(),
                            curExtIgId, getOrgId(), conn);

                    // look up the id of the user type that is currently processed
                    CntngntUserType2 value = serviceLocator.getServices().getUserTypeDao().getCntngntUserType(userType.getCntngntUserTypeId());
                    Long defaultGroupId = value.getUserTypeId();
                    logger.logSevere("GroupID to save is '" + defaultGroupId + "'");

                    // look if the binding already exists
                    List<UsrTyGrpExtGrpMap> list = usertypeGroupMapping.findByExtGroup(extUserGr.getId(), conn);

                    boolean existing = false;
                    for (UsrTyGrpExtGrpMap map : list) {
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
            throw new RestException("Error creating external user group mappings: " + e.getMessage(),
                    400, e);
        }
    }

    // delete one or more identity providers
    @Override
    protected void doDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException
    {
        if (hasPathParams())
        {
            if (getParamCount() == 1)
            {
                // get the parameter array
                Long[] ids = null;
                try
                {
                    ids = parseLongArrayParam(0);
                }
                catch (NumberFormatException e)
                {
                    logger.logError("The value for '" + getParam(0) + "' is not numeric (" + getParam(0) + ")");
                    throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Could not convert parameter to numeric during an identity provider delete request.", e);
                }

                // loop all selected identity providers
                if (ids != null)
                {
                    for (Long id : ids)
                    {
                        if (serviceLocator.getServices().getIdentityProviderDao().findById(id, getOrgId()) != null)
                        {
                            deleteIdentityProvider(id, context, conn);
                        }
                    }
                }
            }
            else
                throw invalidRequest();
        }
        else
        {
            throw invalidRequest();
        }
    }

    // rendering of detail page
    @Override
    public StringBuilder render()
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
        StringBuilder template = loadTemplate("pattern/pattern_oidc_identityprov_details.html");
        // load the create/update and test dialogs
        template.append(loadTemplate("pattern/pattern_oidc_identityprov_dialog_create_update.html"));
        template.append(loadTemplate("pattern/pattern_oidc_identityprov_test.html"));

        // initialize placeholder replacement map
        Map<String, Object> replacements = toTemplateMap(result);
        replacements.put("%isUpdate%", String.valueOf(true)); // needed to show the correct dialog(s) in Details
                                                              // template

        String baseUrl = StringUtil.joinAll(getBaseUrlParts(), "/");
        replacements.put("%oidcBaseURL%", baseUrl + "/OpenIDIdentityBrokerLogin/");

        // replace autogroup
        replacements.put("%autogroup%", JsonWriter.write(autoGroupMap, false));
        replacements.put("%autotypegroup%", JsonWriter.write(autoTypeGroupMap, false));
        replacements.put("%attrsource%", JsonWriter.write(attrSourceMap, false));
        replacements.put("%signatureDefaultGroups%", signatureDefaultGroups.toString().substring(
                1, signatureDefaultGroups.toString().length() - 1));
        replacements.put("%localSignatureDefaultGroups%", localSignatureDefaultGroups.toString().substring(
                1, localSignatureDefaultGroups.toString().length() - 1));
        replacements.put("%remoteSignatureDefaultGroups%", remoteSignatureDefaultGroups.toString().substring(
                1, remoteSignatureDefaultGroups.toString().length() - 1));
        replacements.put("%foundDefaultGroups%", foundDefaultGroups.toString().substring(
                1, foundDefaultGroups.toString().length() - 1));
        replacements.put("%isTenant%", ((Boolean) result
                .get("isTenant")).toString());

        // replace placeholder with real values
        // and return html template
        StringUtil.replacePatterns(template, replacements);
        return template;
    }

}

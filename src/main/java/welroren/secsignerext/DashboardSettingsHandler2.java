/*
 * Serves an organization's dashboard settings over REST, for either the org whose id is the single
 * URL parameter or the caller's own org from getOrgId3. A read merges the org theme's
 * configuration map with a base map built from the org's OrgConfig. An update may first create an
 * OrgConfig carrying a base URL, then hands the whole parameter map to OrgThemeService. Each entry
 * point checks the matching data right, and delete is always refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;

public class DashboardSettingsHandler2 extends RestRequest
{

    /**
     * Limits the handler to the inherited read and update method set.
     */
    private static final Set<Integer> readUpdateMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readUpdateMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws RestException, SQLException
    {
        assertDataRight("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings");
        // Exactly one URL parameter selects an org by id, no parameter falls back to the caller's
        // org, and any other count is rejected.
        if (getParamCount() == 1)
        {
            result = getConfig(getLongParam(0));
        }
        else if (getParamCount() == 0)
        {
            result = getOwnConfig();
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
    {
        assertDataRight("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings");
        if (getParamCount() == 1)
        {
            updateConfig(getLongParam(0), getParameters());
        }
        else if (getParamCount() == 0)
        {
            updateOwnConfig(getParameters());
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException
    {
        throw methodNotAllowed();
    }

    private final Map<String, Object> getConfig(@NotNull Long orgId) throws RestException, SQLException
    {
        // Checks the read right again, so the check also holds for getOwnConfig, which reaches
        // here without passing through handleRequest's own check.
        assertDataRight("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings");
        OrgConfig orgConfig = ServiceLocator.getInstance().getService(OrgService.class).getOrgConfig(orgId);
        // The theme config is the first argument and the OrgConfig base map the second; which
        // value wins when both hold the same key is decided inside MapMerger.merge.
        return MapMerger.merge(OrgThemeService.getOrgTheme(orgId).getConfig().toMap(), toBaseMap(orgConfig));
    }

    private final Map<String, Object> getOwnConfig() throws RestException, SQLException
    {
        return getConfig(getOrgId3());
    }

    private final void updateConfig(Long orgId, Map<String, Object> paramMap) throws RestException
    {
        assertDataRight("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings");
        writeConfig(orgId, paramMap);
    }

    private final void updateOwnConfig(Map<String, Object> updateConfigMap) throws RestException
    {
       updateConfig(getOrgId3(), updateConfigMap); 
    }

    private final void writeConfig(Long orgId, Map<String, Object> updateConfigMap) throws RestException
    {
        // Only an org without a parent whose update map contains "baseurl" gets createOrgConfig.
        // For example, a parentless org 7 with {baseurl, color} gets an OrgConfig for that URL,
        // and the full map, baseurl included, still goes to the theme update.
        if (!OrgDao.hasParentOrg(orgId) && updateConfigMap.containsKey("baseurl"))
        {
            String baseUrl = MapUtils.getStringValue(updateConfigMap, "baseurl");
            ServiceLocator.getInstance().getService(OrgService.class).createOrgConfig(orgId, baseUrl);
        }

        try
        {
            ServiceLocator.getInstance().getService(OrgThemeService.class).updateDashboardConfig(updateConfigMap, orgId);
        }
        catch (Exception e)
        {
            // Any exception from the theme update is rethrown as a server error. createOrgConfig
            // sits outside this try, so its failures propagate unchanged.
            throw serverErrorWithCause("Cannot update org config.", e);
        }
    }

}

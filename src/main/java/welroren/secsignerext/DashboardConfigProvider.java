/*
 * Ties DashboardConfig entities to DashboardConfigDao under the DASHBOARD_CONFIG service type.
 * Reads and writes are keyed by one REST getter and one updater of the dashboard settings.
 * findById yields null for any tenant, so a tenant's defaults come as a list from findAllForOrg.
 * That list is built by OrgDashboardConfigService and unwrapped through getSettings.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.DashboardConfig;

/**
 * Lists CUSTOM_THEME_CONFIG as its inherit type. That is the service type returned by
 * DashboardThemeConfigProvider, which handles the same entity and DAO classes.
 */
@InheritConfigTypes(types = OrgInheritConfigName.CUSTOM_THEME_CONFIG )
@DefaultConfig
@Tenantable
@Registered
@Versioned
public class DashboardConfigProvider extends BaseEntityHandler<DashboardConfig, DashboardConfigDao>
{
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.DASHBOARD_CONFIG;
    }

    @NotNull
    @Override
    public Class<DashboardConfig> getEntityClass()
    {
        return DashboardConfig.class;
    }

    @NotNull
    @Override
    public Class<DashboardConfigDao> getDtoClass()
    {
        return DashboardConfigDao.class;
    }

    @NotNull
    @Override
    public Set<String> getInheritableFields()
    {
        return readMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritableFields()
    {
        return writeMethods;
    }

    /**
     * Returns null for any tenant id.
     */
    @Nullable
    @Override
    public DashboardConfig findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<DashboardConfig> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // A null tenant id throws NullPointerException with a message naming DASHBOARD_CONFIG. The
        // connection is ignored, and the defaults are requested from OrgDashboardConfigService on
        // each call before their settings list is returned.
        Objects.requireNonNull( tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null." );
        return OrgDashboardConfigService.createDefaultConfig( tenantId ).getSettings();
    }

    @NotNull
    @Override
    public DashboardConfig newEntity()
    {
        return new DashboardConfig();
    }
}

/*
 * Groups the theme REST endpoints under one CUSTOM_THEME_CONFIG service type while storing
 * DashboardConfig entities through DashboardConfigDao, the same pair DashboardConfigProvider uses.
 * Its read set holds six getters: the dashboard settings plus theme colors, logos, fonts, styles
 * and texts. Its write set holds the six matching updaters, and each of them matches the
 * single-method set of a narrower provider in this package. Several of those providers name this
 * type in @InheritConfigTypes. Defaults are built exactly as in DashboardConfigProvider: findById
 * gives null, and findAllForOrg returns the settings of a newly requested default config.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.DashboardConfig;

@SecureConfig
public class DashboardThemeConfigProvider extends BaseEntityHandler<DashboardConfig, DashboardConfigDao>
{
    /**
     * Union of the read sets of DashboardConfigProvider and the five OrgTheme*ConfigProviders in
     * this package, one getter each.
     */
    @NotNull
    private static Set<String>      readMethods  = CollectionUtils.toSet( new String[] {
                                                          "welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings",
                                                          "welroren.secsignid.rest.custom.v1.Color.getThemeColors",
                                                          "welroren.secsignid.rest.custom.v1.Color.getThemeLogos",
                                                          "welroren.secsignid.rest.custom.v1.Color.getThemeFonts",
                                                          "welroren.secsignid.rest.custom.v1.Color.getThemeStyles",
                                                          "welroren.secsignid.rest.custom.v1.Text.getThemeTexts" } );

    /**
     * Union of those same providers' write sets, giving one updater for each getter in the read
     * set.
     */
    @NotNull
    private static Set<String>      writeMethods = CollectionUtils.toSet( new String[] {
                                                          "welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings",
                                                          "welroren.secsignid.rest.custom.v1.Color.updateThemeColors",
                                                          "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos",
                                                          "welroren.secsignid.rest.custom.v1.Color.updateThemeFonts",
                                                          "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles",
                                                          "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts" } );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_CONFIG;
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
     * Returns null for any tenant id, as DashboardConfigProvider does.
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
        // Rejects a null tenant id with a message naming CUSTOM_THEME_CONFIG through
        // getServiceType. The connection is not used.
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

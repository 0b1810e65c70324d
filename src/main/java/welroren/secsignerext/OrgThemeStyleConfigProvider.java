/*
 * Provides default theme styles, OrgThemeStyle via OrgThemeStyleManager, under
 * CUSTOM_THEME_STYLE_CONFIG, and inherits under CUSTOM_THEME_CONFIG only. Its defaults are the
 * values of OrgTheme.getDefaultStyles collected into a list, and findById returns null.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeStyle;

@DefaultConfig
@Registered
@InheritConfigTypes(types = OrgInheritConfigName.CUSTOM_THEME_CONFIG)
public class OrgThemeStyleConfigProvider extends BaseEntityHandler<OrgThemeStyle, OrgThemeStyleManager>
{
    /**
     * The same style getter and updater that DashboardThemeConfigProvider lists.
     */
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.getThemeStyles" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_STYLE_CONFIG;
    }

    @NotNull
    @Override
    public Class<OrgThemeStyle> getEntityClass()
    {
        return OrgThemeStyle.class;
    }

    @NotNull
    @Override
    public Class<OrgThemeStyleManager> getDtoClass()
    {
        return OrgThemeStyleManager.class;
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

    @Nullable
    @Override
    public OrgThemeStyle findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<OrgThemeStyle> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // The tenant id is checked only for null; neither it nor the connection changes the styles
        // returned.
        Objects.requireNonNull( tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null." );
        // Streams the map's values into a list; the keys are dropped and the order follows the
        // map. Collectors.toList makes no promise about the list's type or mutability.
        return OrgTheme.getDefaultStyles().values().stream().collect( Collectors.toList() );
    }

    @NotNull
    @Override
    public OrgThemeStyle newEntity()
    {
        return new OrgThemeStyle();
    }

    @Override
    public boolean isEnabledInConfig()
    {
        return true;
    }
}

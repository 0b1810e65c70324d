/*
 * Supplies theme color defaults, OrgThemeColor via OrgThemeColorManager, under
 * CUSTOM_THEME_COLOR_CONFIG and inherits under CUSTOM_THEME_CONFIG. findAllForOrg turns each entry
 * of OrgTheme.getCssVariables into a name and value entity, and findById gives null. The read and
 * write sets are the color getter and updater that DashboardThemeConfigProvider also lists.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeColor;

@DefaultConfig
@Registered
@InheritConfigTypes(types = OrgInheritConfigName.CUSTOM_THEME_CONFIG)
public class OrgThemeColorConfigProvider extends BaseEntityHandler<OrgThemeColor, OrgThemeColorManager>
{
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.getThemeColors" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.updateThemeColors" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_COLOR_CONFIG;
    }

    @NotNull
    @Override
    public Class<OrgThemeColor> getEntityClass()
    {
        return OrgThemeColor.class;
    }

    @NotNull
    @Override
    public Class<OrgThemeColorManager> getDtoClass()
    {
        return OrgThemeColorManager.class;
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
    public OrgThemeColor findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<OrgThemeColor> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // The tenant id is only checked for null; neither it nor the connection affects which
        // colors are returned.
        Objects.requireNonNull( tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null." );

        // A new ArrayList is made on each call, so a caller may change the result without
        // affecting other calls.
        final List<OrgThemeColor> result = new ArrayList<>();

        // Makes one entity per CSS variable: a pair (k, v) yields an OrgThemeColor named k with
        // value v. The list follows the map's iteration order, and an empty map gives an empty
        // list.
        for( final Map.Entry<String, String> entry : OrgTheme.getCssVariables().entrySet() )
        {
            final OrgThemeColor orgColor = new OrgThemeColor();
            orgColor.setName( entry.getKey() );
            orgColor.setValue( entry.getValue() );

            result.add( orgColor );
        }

        return result;
    }

    @NotNull
    @Override
    public OrgThemeColor newEntity()
    {
        return new OrgThemeColor();
    }

    /**
     * Always true, as in the font, image, style and text providers.
     */
    @Override
    public boolean isEnabledInConfig()
    {
        return true;
    }
}

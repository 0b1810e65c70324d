/*
 * Registers theme texts, OrgThemeText via OrgThemeTextManager, as CUSTOM_THEME_TEXT_CONFIG under
 * CUSTOM_THEME_CONFIG. Like the font provider, it has no defaults: findById returns null and
 * findAllForOrg returns an immutable empty list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeText;

@DefaultConfig
@Registered
@InheritConfigTypes(types = { OrgInheritConfigName.CUSTOM_THEME_CONFIG })
public class OrgThemeTextConfigProvider extends BaseEntityHandler<OrgThemeText, OrgThemeTextManager>
{
    // The Text endpoints for theme texts; DashboardThemeConfigProvider lists the same getter and
    // updater.
    @NotNull
    private static Set<String> readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.Text.getThemeTexts" );
    @NotNull
    private static Set<String> writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_TEXT_CONFIG;
    }

    @NotNull
    @Override
    public Class<OrgThemeText> getEntityClass()
    {
        return OrgThemeText.class;
    }

    @NotNull
    @Override
    public Class<OrgThemeTextManager> getDtoClass()
    {
        return OrgThemeTextManager.class;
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
    public OrgThemeText findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<OrgThemeText> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // Unlike the color, image and style providers, this method has no null check on the tenant
        // id. Adding to the returned list throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public OrgThemeText newEntity()
    {
        return new OrgThemeText();
    }

    @Override
    public boolean isEnabledInConfig()
    {
        return true;
    }
}

/*
 * Registers theme fonts, OrgThemeFont via OrgThemeFontDao, as CUSTOM_THEME_FONT_CONFIG. It is
 * listed under both the page theme and the e-mail theme inherit types. It has no defaults:
 * findById returns null, and findAllForOrg returns an empty list without checking the tenant id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeFont;

/**
 * Lists two inherit types, which are the service types of DashboardThemeConfigProvider and
 * EMailGroupConfigProvider.
 */
@DefaultConfig
@Registered
@InheritConfigTypes(types = { OrgInheritConfigName.CUSTOM_THEME_CONFIG, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG })
public class OrgThemeFontConfigProvider extends BaseEntityHandler<OrgThemeFont, OrgThemeFontDao>
{
    // The same font getter and updater that DashboardThemeConfigProvider lists.
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.getThemeFonts" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.updateThemeFonts" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_FONT_CONFIG;
    }

    @NotNull
    @Override
    public Class<OrgThemeFont> getEntityClass()
    {
        return OrgThemeFont.class;
    }

    @NotNull
    @Override
    public Class<OrgThemeFontDao> getDtoClass()
    {
        return OrgThemeFontDao.class;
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
    public OrgThemeFont findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<OrgThemeFont> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // Collections.emptyList is immutable, so a caller that adds to the result gets
        // UnsupportedOperationException. The tenant id and connection are never read, so a null id
        // passes.
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public OrgThemeFont newEntity()
    {
        return new OrgThemeFont();
    }

    @Override
    public boolean isEnabledInConfig()
    {
        return true;
    }
}

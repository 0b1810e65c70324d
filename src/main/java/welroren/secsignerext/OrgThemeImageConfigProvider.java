/*
 * Provides default theme images, OrgThemeImage via OrgThemeImageDao, under
 * CUSTOM_THEME_LOGO_CONFIG. It is listed under both the page theme and the e-mail theme inherit
 * types. findAllForOrg checks the tenant id for null and then copies the values of
 * OrgTheme.buildImagesById into a new list; findById gives null.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeImage;

@DefaultConfig
@Registered
@InheritConfigTypes(types = { OrgInheritConfigName.CUSTOM_THEME_CONFIG, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG })
public class OrgThemeImageConfigProvider extends BaseEntityHandler<OrgThemeImage, OrgThemeImageDao>
{
    // The logo getter, which DashboardThemeConfigProvider also lists; the updater below likewise
    // matches.
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.getThemeLogos" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos" );


    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CUSTOM_THEME_LOGO_CONFIG;
    }

    @NotNull
    @Override
    public Class<OrgThemeImage> getEntityClass()
    {
        return OrgThemeImage.class;
    }

    @NotNull
    @Override
    public Class<OrgThemeImageDao> getDtoClass()
    {
        return OrgThemeImageDao.class;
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
    public OrgThemeImage findById( @NotNull final Long tenantId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<OrgThemeImage> findAllForOrg( @NotNull final Long tenantId, final Connection con )
    {
        // A null tenant id fails here; otherwise neither the id nor the connection plays any part
        // in the result.
        Objects.requireNonNull( tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null." );
        // Only the map's values are kept, in its iteration order. Because of the ArrayList copy,
        // changes to the returned list do not reach the map that buildImagesById returned.
        return new ArrayList<OrgThemeImage>( OrgTheme.buildImagesById().values() );
    }

    @NotNull
    @Override
    public OrgThemeImage newEntity()
    {
        return new OrgThemeImage();
    }

    @Override
    public boolean isEnabledInConfig()
    {
        return true;
    }
}

/*
 * Binds the contact-directory config entity ContactDirConfig to ContactDirConfigRepository under
 * the CONTACT_DIR_CONFIG service type for the BaseEntityHandler framework. The two static sets
 * hold fully qualified REST method names, one getter and one updater, and getInheritableFields and
 * getWritableFields return them. Lookup by id yields nothing, so defaults come only as a list from
 * findAllForOrg. That method rejects a null org id and does not use the connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

@TenantConfig
public class ContactDirConfigProvider extends BaseEntityHandler<ContactDirConfig, ContactDirConfigRepository>
{
    @NotNull
    private static Set<String>    readMethods  = Collections.singleton( "welroren.secsignid.rest.v1.ContactDirConfig.getConfig" );
    @NotNull
    private static Set<String>    writeMethods = Collections.singleton( "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.CONTACT_DIR_CONFIG;
    }

    @NotNull
    @Override
    public Class<ContactDirConfig> getEntityClass()
    {
        return ContactDirConfig.class;
    }

    @NotNull
    @Override
    public Class<ContactDirConfigRepository> getDtoClass()
    {
        return ContactDirConfigRepository.class;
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
     * Returns null for every id; this provider exposes its defaults only through findAllForOrg.
     */
    @Override
    public ContactDirConfig findById( @NotNull final Long orgId )
    {
        return null;
    }

    @NotNull
    @Override
    public List<ContactDirConfig> findAllForOrg( @NotNull final Long orgId, final Connection con )
    {
        // A null org id fails fast with a NullPointerException whose message names the service
        // type. The connection argument is never read, and the defaults come from
        // ContactDirConfigService for that org.
        Objects.requireNonNull( orgId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null." );
        return ContactDirConfigService.getDefaultConfigs( orgId );
    }

    @NotNull
    @Override
    public ContactDirConfig newEntity()
    {
        return new ContactDirConfig();
    }
}

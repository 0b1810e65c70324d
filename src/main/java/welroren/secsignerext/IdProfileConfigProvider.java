/*
 * Handles the per-tenant IdProfileConf configuration, stored via IdProfileConfDao under
 * IDPROFILE_CONFIG with one REST getter and one updater. Unlike the list-based providers, it
 * answers findById with a default built by IdProfileConfDao.createDefaultConfig and does not
 * override findAllForOrg. createInheritConfig starts from the base class's record and overrides
 * its inherit type id.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.user.bo.IdProfileConf;

@TenantConfig
public class IdProfileConfigProvider extends BaseEntityHandler<IdProfileConf, IdProfileConfDao>
{
    @NotNull
    private static Set<String>      readMethods  = Collections.singleton( "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration" );
    @NotNull
    private static Set<String>      writeMethods = Collections.singleton( "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration" );

    @NotNull
    @Override
    public OrgInheritConfigName getServiceType()
    {
        return OrgInheritConfigName.IDPROFILE_CONFIG;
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
     * This is the one provider shown whose findById returns a value rather than null.
     */
    @NotNull
    @Override
    public IdProfileConf findById( @NotNull final Long tenantId )
    {
        // A null tenant id throws NullPointerException naming the service type before
        // createDefaultConfig is reached.
        Objects.requireNonNull( tenantId, () -> "Cannot get default config for " + getServiceType() + ". TenantId is null." );
        return IdProfileConfDao.createDefaultConfig( tenantId );
    }

    @NotNull
    @Override
    public IdProfileConf newEntity()
    {
        return new IdProfileConf();
    }

    @NotNull
    @Override
    public Class<IdProfileConf> getEntityClass()
    {
        return IdProfileConf.class;
    }

    @NotNull
    @Override
    public Class<IdProfileConfDao> getDtoClass()
    {
        return IdProfileConfDao.class;
    }

    @NotNull
    @Override
    public OrgInheritConfig createInheritConfig( @NotNull final Long tenantId )
    {
        final OrgInheritConfig result = super.createInheritConfig( tenantId );
        // Replaces the inherit type id chosen by super.createInheritConfig with the fixed value 3;
        // the rest of the base record is kept as built.
        result.setOrgInheritTypeId( Long.valueOf( 3L ) );
        return result;
    }
}

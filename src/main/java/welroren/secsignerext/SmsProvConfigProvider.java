/*
 * Tells the tenant-config framework how to handle SMS provider settings: its inheritance type, its
 * entity and DAO classes, the read and write operation names, and a default built in code.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Config service class for the SMS provider config.
 */
@TenantConfig
public class SmsProvConfigProvider extends BaseEntityHandler<SmsProvConfig, SmsProvConfigDao> {

	@NotNull private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings");
	@NotNull private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings");


	@Override
	public @NotNull OrgInheritConfigName getServiceType() {
		return OrgInheritConfigName.SMS_PROVIDER_CONFIG;
	}

	@Override
	public @NotNull Class<SmsProvConfig> getEntityClass() {
		return SmsProvConfig.class;
	}

	@Override
	public @NotNull Class<SmsProvConfigDao> getDtoClass() {
		return SmsProvConfigDao.class;
	}

	@Override
	public @NotNull Set<String> getInheritableFields() {
		return readPermissions;
	}

	@Override
	public @NotNull Set<String> getWritableFields() {
		return writePermissions;
	}

	@Override
	public SmsProvConfig findById(@NotNull Long orgId) {
		// Builds the default without reading storage: orgId is set to the argument and
		// WebSmsMaxSmsPerMsg to 3, while every other field keeps the value a new SmsProvConfig
		// has.
		Objects.requireNonNull(orgId, () -> "Cannot get default config for " + getServiceType() + ". TenantId is null.");
		SmsProvConfig ret = new SmsProvConfig();
		ret.setOrgId(orgId);
		ret.setWebSmsMaxSmsPerMsg(3L);
		return ret;
	}

	@Override
	public @NotNull SmsProvConfig newEntity() {
		return new SmsProvConfig();
	}
}

/*
 * Ties the STRIPE_CONFIG service type to StripeConfig and StripeConfigDao2, with one settings read
 * method and one settings change method as its governed sets.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

@Exportable
@Auditable
@TenantConfig
public class StripeConfigHandler extends BaseEntityHandler<StripeConfig, StripeConfigDao2> {

    private static @NotNull Set<String> getSettingsMethod = Collections.singleton("welroren.secsignid.rest.v2.StripeConfiguration.getSettings");
    private static @NotNull Set<String> changeSettingsMethod = Collections.singleton("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings");

    @Override
    public @NotNull OrgInheritConfigName getServiceType() {
        return OrgInheritConfigName.STRIPE_CONFIG;
    }

    @Override
    public @NotNull Set<String> getInheritableFields() {
        return getSettingsMethod;
    }

    @Override
    public @NotNull Set<String> getWritableFields() {
        return changeSettingsMethod;
    }

    @Override
    public StripeConfig findById(@NotNull Long pspTypeId) {
        // No lookup is done; the result is always null.
        return null;
    }

    @Override
    public @NotNull StripeConfig newEntity() {
        return new StripeConfig();
    }

    @Override
    public @NotNull Class<StripeConfig> getEntityClass() {
        return StripeConfig.class;
    }

    @Override
    public @NotNull Class<StripeConfigDao2> getDtoClass() {
        return StripeConfigDao2.class;
    }

}

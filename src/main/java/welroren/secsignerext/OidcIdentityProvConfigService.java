/*
 * Describes OIDC identity-provider configuration to the BaseEntityHandler framework: its
 * inheritance type, its entity and DAO classes, and the REST operation names grouped into a read
 * set and a write set. Both sets are static, so every instance shares them, and newEntity gives an
 * empty OidcIdentityProv.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcIdentityProv;

@Cacheable
public class OidcIdentityProvConfigService extends BaseEntityHandler<OidcIdentityProv, OidcIdentityProvDao> {
	/**
	 * Returned by getInheritableFields: the list and detail read operations.
	 */
	@NotNull private static Set<String> readPermissions = CollectionUtils.asSet(
			"welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", //$NON-NLS-1$
			"welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails");	//$NON-NLS-1$

	/**
	 * Returned by getWritableFields: the update, create and delete operations.
	 */
	@NotNull private static Set<String> writePermissions = CollectionUtils.asSet(
			"welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", //$NON-NLS-1$
			"welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", //$NON-NLS-1$
			"welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider"); //$NON-NLS-1$


	@Override
	public @NotNull OrgInheritConfigName getServiceType() {
		return OrgInheritConfigName.OIDC_SP_CONFIG;
	}

	@Override
	public @NotNull Class<OidcIdentityProv> getEntityClass() {
		return OidcIdentityProv.class;
	}

	@Override
	public @NotNull Class<OidcIdentityProvDao> getDtoClass() {
		return OidcIdentityProvDao.class;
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
	public OidcIdentityProv findById(@NotNull Long tenantId) {
		return null;
	}

	@Override
	public @NotNull OidcIdentityProv newEntity() {
		return new OidcIdentityProv();
	}
}

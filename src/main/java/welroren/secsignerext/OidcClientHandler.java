/*
 * Ties the OIDC_IDP_CONFIG service type to the OidcClient entity and OidcClientDao. Four list and
 * detail endpoints for clients and ID token claims count as reads, and six create, update and
 * delete endpoints count as writes. The class carries neither @Exportable nor @Auditable, so a
 * read passes when either inherit flag is TRUE and a write passes when writeInherited is TRUE.
 * @Cacheable makes allowsCustomization return false.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcClient;

/**
 * OidcClientHandler manages OpenID Connect client configurations.
 */
@Cacheable
public class OidcClientHandler extends BaseEntityHandler<OidcClient, OidcClientDao> {

    /**
     * Built once; the getters hand out these same sets, so every caller shares them.
     */
    private static @NotNull Set<String> oidcReadMethods = CollectionUtils.setOf(new String[] {
            "welroren.secsignid.rest.v1.OidcClient.getOidcClientList",
            "welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails" });

    private static @NotNull Set<String> oidcWriteMethods = CollectionUtils.setOf(new String[] {
            "welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
            "welroren.secsignid.rest.v1.OidcClient.createOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
            "welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim" });

    @Override
    public @NotNull OrgInheritConfigName getServiceType() {
        return OrgInheritConfigName.OIDC_IDP_CONFIG;
    }

    @Override
    public @NotNull Class<OidcClient> getEntityClass() {
        return OidcClient.class;
    }

    @Override
    public @NotNull Class<OidcClientDao> getDtoClass() {
        return OidcClientDao.class;
    }

    @Override
    public @NotNull Set<String> getInheritableFields() {
        return oidcReadMethods;
    }

    @Override
    public @NotNull Set<String> getWritableFields() {
        return oidcWriteMethods;
    }

    @Override
    public OidcClient findById(@NotNull Long id) {
        // No lookup is done; the result is always null.
        return null;
    }

    @Override
    public @NotNull OidcClient newEntity() {
        return new OidcClient();
    }

}

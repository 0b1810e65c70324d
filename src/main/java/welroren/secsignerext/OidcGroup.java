/*
 * Defines the OIDC admin group, which can create, read, list, update and delete OIDC clients and
 * ID token claims, and is always enabled.
 */
package welroren.secsignerext;

public class OidcGroup extends DefaultUserGroup {

    public OidcGroup() {
        // Client and claim operations are granted in pairs, one pair for each of create, read,
        // list, update and delete.
        super(DefaultUserGroupName.ADMIN_GROUP_OIDC, "30000700", "30000701",
                "welroren.secsignid.rest.v1.OidcClient.createOidcClient",
                "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
                "welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
                "welroren.secsignid.rest.v1.OidcClient.getOidcClientList",
                "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails",
                "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
                "welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
                "welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
                "welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
                "welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim");
    }

    /**
     * The group ignores the request context and every feature flag, so it is enabled in every
     * context.
     */
    @Override
    protected boolean isEnabled(RequestContext context) {
        return true;
    }
}

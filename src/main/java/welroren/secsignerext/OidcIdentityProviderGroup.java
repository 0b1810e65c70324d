/*
 * Defines the OIDC identity provider admin group, which manages identity providers and external
 * user type groups and can read tenant user restrictions. It is always enabled.
 */
package welroren.secsignerext;

public class OidcIdentityProviderGroup extends DefaultUserGroup {

    public OidcIdentityProviderGroup() {
        // It passes the same two identifier strings as OidcGroup but grants a different set of
        // rights. Identity providers and external user type groups each get create, read, list,
        // update and delete.
        super(DefaultUserGroupName.ADMIN_GROUP_OIDC_SP, "30000700", "30000701",
                "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
                "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
                "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
                "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
                "welroren.secsignid.rest.v1.ExtUserTypeGroup.getExtUserTypeGroupList",
                "welroren.secsignid.rest.v1.ExtUserTypeGroup.getExtUserTypeGroupDetails",
                "welroren.secsignid.rest.v1.ExtUserTypeGroup.createExtUserTypeGroup",
                "welroren.secsignid.rest.v1.ExtUserTypeGroup.updateExtUserTypeGroup",
                "welroren.secsignid.rest.v1.ExtUserTypeGroup.deleteExtUserTypeGroup",
                "welroren.secsignid.rest.v1.Organization.getTenantUserRestri");

    }

    /**
     * As in OidcGroup, enablement does not depend on the context or any feature flag.
     */
    @Override
    protected boolean isEnabled(RequestContext context) {
        return true;
    }

}

/*
 * Declares a default user group and the REST operations its members may call. These cover
 * creating, listing, reading, updating and deleting SAML service providers and SAML response
 * attributes, and listing supported SAML setups and IdP-initiated service providers. They also
 * cover read-only lookups of soft sign units, certificate profiles for a user and trust centres.
 * The two numeric strings passed after the group name go to DefaultUserGroup as given.
 */
package welroren.secsignerext;

public class SamlAdminGroupRights extends DefaultUserGroup
{
    public SamlAdminGroupRights()
    {
        super(DefaultUserGroupName.ADMIN_GROUP_SAML, "50012577", "50012578",
                "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
                "welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups",
                "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
                "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
                "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
                "welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
                "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList",
                "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
                "welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
                "welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
                "welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute",
                "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
                "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
                "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
                "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
                "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList");
    }
    
    @Override
    protected boolean shouldCheck(RequestContext requestContext)
    {
        // shouldCheck is always true for this group, unlike SupportAccountGroupRights.
        return true;
    }
}

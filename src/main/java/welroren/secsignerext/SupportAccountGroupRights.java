/*
 * Declares the support-account default user group, whose rights are to block and unblock SecSign
 * IDs and mobile devices and to fetch a user-details restoration QR code. The two numeric strings
 * go to DefaultUserGroup as given.
 */
package welroren.secsignerext;

public class SupportAccountGroupRights extends DefaultUserGroup
{
    public SupportAccountGroupRights()
    {
        super(DefaultUserGroupName.GROUP_SUPPORT_ACCOUNT, "50012575", "50012576",
                
                "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
                "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
                "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode");
    }
    
    @Override
    protected boolean shouldCheck(RequestContext requestContext)
    {
        // shouldCheck is false for this group, unlike SamlAdminGroupRights.
        return false;
    }
}

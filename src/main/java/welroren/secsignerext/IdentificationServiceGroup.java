/*
 * Defines the identification service group, which can search registered users, read their status
 * and personal data, and update status, profile and external data.
 */
package welroren.secsignerext;

public class IdentificationServiceGroup extends DefaultUserGroup {
    public IdentificationServiceGroup() {
        // There is no isEnabled override, so DefaultUserGroup decides whether this group is
        // enabled.
        super(DefaultUserGroupName.GROUP_IDENTIFICATION_SERVICE, "60003010", "60003011",
                "welroren.secsignid.rest.v1.RegisteredUser.search",
                "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                "welroren.secsignid.rest.v1.SecSignId.updateExtData",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
                "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus");
    }
}

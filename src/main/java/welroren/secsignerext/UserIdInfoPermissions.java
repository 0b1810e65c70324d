/*
 * Defines a default admin user group with three SecSign ID rights: getting user details, getting
 * the details profile, and checking whether an ID exists.
 */
package welroren.secsignerext;

public class UserIdInfoPermissions extends DefaultUserGroup {

    private static final String[] permissions = new String[] {
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
        "welroren.secsignid.rest.v1.SecSignId.checkSecSignExists"
    };

    public UserIdInfoPermissions(){
        super(
            DefaultUserGroupName.ADMIN_GROUP_SECSIGNID_INFO,
            "70099000",
            "70099001",
            permissions
        );
    }

}

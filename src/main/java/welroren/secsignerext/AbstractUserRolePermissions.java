package welroren.secsignerext;

/**
 * Base of the user administration roles; baseMethods holds the user list reads these roles share.
 */
public abstract class AbstractUserRolePermissions extends DefaultUserGroup {

    protected static final String[] baseMethods = new String[] {
        "welroren.secsignid.rest.v1.SecSignId.getUserList",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails"
    };

    protected AbstractUserRolePermissions(DefaultUserGroupName groupName, String internalGroupID,
                                          String internalRootGroupID, String... processRights) {
        super(groupName, internalGroupID, internalRootGroupID, processRights);
    }
}

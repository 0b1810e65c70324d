/*
 * Grants the user group administrator role the calls needed to manage user groups, change user and
 * PIN account roles and handle PIN account ACME EAB data, by passing a fixed list of names to
 * DefaultUserGroup.
 */
package welroren.secsignerext;

public class UserGroupAdminPermissions extends DefaultUserGroup {

    public UserGroupAdminPermissions() {
        super(
        	DefaultUserGroupName.ADMIN_GROUP_USER_GROUP_ADMIN, 
        	"50012561", 
        	"50012562",
    			
    		"welroren.secsignid.rest.v1.UserGroup.getGroupList",
    		"welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
    		"welroren.secsignid.rest.v1.UserGroup.createUserGroup",
    		"welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
    		"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
    		"welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
    		"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
    		"welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",

			"welroren.secsignid.rest.v1.User.updateUserRole",
			"welroren.secsignid.rest.v1.SecSignId.updateUserRole",
			
			"welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole",
			"welroren.secsignid.rest.v1.PINAccount.updatePINAccountAcmeEab",
			"welroren.secsignid.rest.v1.PINAccount.deletePINAccountAcmeEab"
        );
    }

    /**
     * Only delegates to DefaultUserGroup, so this role decides whether a request is checked
     * exactly as its parent does.
     */
    @Override
    protected boolean shouldCheck(RequestContext requestContext) {
    	return super.shouldCheck(requestContext);
    }
}

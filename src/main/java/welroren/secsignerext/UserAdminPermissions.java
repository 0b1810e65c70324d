/*
 * Defines the user administrator role by joining the inherited baseMethods array with its own list
 * of REST method names. The joined array is built once, when the class is initialised, and every
 * constructor call hands it to AbstractUserRolePermissions along with the group name and two
 * string codes.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Role for DefaultUserGroupName.ADMIN_GROUP_USER_ADMIN. It is the only set here that puts baseMethods
 * in front of its own entries.
 */
public class UserAdminPermissions extends AbstractUserRolePermissions {

    /**
     * Stream.concat keeps order, so the baseMethods entries come first and the entries below
     * follow in the order written. Any name found in both parts is kept twice rather than merged.
     * Both the User and the SecSignId forms of a call appear for updateUserRole and
     * updateUserStatus, so either route is listed. Profile and user configuration are granted only
     * as getters here, while TenantAdminPermissions also grants their updates.
     */
    private static final String[] userAdminMethods = Stream.concat(
        Arrays.stream(baseMethods),
    	Arrays.stream(new String[] {
    			"welroren.secsignid.rest.v1.User.getUserList",
    			"welroren.secsignid.rest.v1.User.getUserDetails",
    			"welroren.secsignid.rest.v1.User.updateUserStatus",
    			"welroren.secsignid.rest.v1.User.updateUserRole",
    			"welroren.secsignid.rest.v1.User.deleteUser",
    			
    			"welroren.secsignid.rest.v1.UserGroup.getGroupList",
    			
    			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
    			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
    			"welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserRole",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
    			"welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
    			"welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
    			"welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
    			"welroren.secsignid.rest.v1.SecSignId.updateLoginType",
    			"welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
    			"welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
    			"welroren.secsignid.rest.v1.SecSignId.enableRestoration",
    			"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
    			"welroren.secsignid.rest.v1.SecSignId.updateExtData",
    			"welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",

    			// SP Signature image update function
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",		
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",		
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",		
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",		
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",		
    			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",

    			// UserProfileConfiguration
    			"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
    			
    			// UserConfiguration
    			"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
    	})
    )
    .toArray(String[]::new);
	
    /**
     * Passes the concatenated static array as the method list, so every instance receives the same
     * array object; the other role classes here spell their names out inline instead.
     */
    public UserAdminPermissions() {
        super(
        	DefaultUserGroupName.ADMIN_GROUP_USER_ADMIN, 
        	"50012561", 
        	"50012562",
        	userAdminMethods
        );
    }
}

/*
 * Builds the permission set for ADMIN_GROUP_USER_SIGNATURE_IMAGE_EDITOR by passing its group name,
 * two string codes and eight fully qualified REST method names to AbstractUserRolePermissions.
 */
package welroren.secsignerext;

public class SignatureImageEditorPermissions extends AbstractUserRolePermissions {

    public SignatureImageEditorPermissions() {
        // Unlike UserAdminPermissions, no baseMethods are put in front of this list, and its six
        // SPSignatureImage entries are the same six that UserAdminPermissions grants.
        super(
        	DefaultUserGroupName.ADMIN_GROUP_USER_SIGNATURE_IMAGE_EDITOR, 
        	"70004782", 
        	"70004521",
    			
            "welroren.secsignid.rest.v1.SecSignId.getUserList",
            "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",

            // SP Signature image update function
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",		
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",		
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",		
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",		
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",		
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage"
        );
    }
}

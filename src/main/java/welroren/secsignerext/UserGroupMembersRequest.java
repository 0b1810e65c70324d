package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserGroupMembersRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2017092801L;

    /**
     * The ID is boxed, so it stays null when setUserGroupId is never called.
     */
    private Long userGroupId;

    public void setUserGroupId(Long pUserGroupId) {
        this.userGroupId = pUserGroupId;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetUserGroupMembers";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pError     the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pError, String pErrorText) {
        // Always pairs this request with a UserGroupMembersResponse.
        return new UserGroupMembersResponse(pError, pErrorText);
    }

}

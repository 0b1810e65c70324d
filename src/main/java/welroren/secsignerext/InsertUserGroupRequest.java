package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

public class InsertUserGroupRequest extends SecPKIRequest {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 100007L;

    private UserGroup userGroup;
    /**
     * Held separately from the user group. Either one may stay null if its setter is never called.
     */
    private String name;

    private Long orgId;

    public void setUserGroup(UserGroup pUserGroup) {
        // Keeps the given object itself, so later changes by the caller show through.
        this.userGroup = pUserGroup;
    }

    public UserGroup getUserGroup() {
        return this.userGroup;
    }

    /**
     * The organisation of the new group, when no UserGroup object is given.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    /**
     * Returns the name of the request.
     *
     * @return the name of the request
     */
    @Override
    public String getRequestName() {
        // Fixed name returned by every instance of this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertUserGroup";
    }

    /**
     * Returns the corresponding response.
     *
     * @param pErrorCode the error code
     * @param pErrorText the error text
     * @return the corresponding response
     */
    @Override
    public SecPKIResponse getErrorResponse(int pErrorCode, String pErrorText) {
        // Always pairs this request with an InsertUserGroupResponse that holds the given code and
        // text.
        return new InsertUserGroupResponse(pErrorCode, pErrorText);
    }

}

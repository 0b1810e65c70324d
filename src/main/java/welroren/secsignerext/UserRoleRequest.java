package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to set the memberships of a user ID in the local user groups of an organisation
 * ({@link UserRoleDao#updateUserRoles}): the groups named by ID, by name and by the names of the
 * groups of certificate users together make up the user's new memberships.
 */
public class UserRoleRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20261217404L;

    /**
     * The user ID; required.
     */
    private Long userIdId;

    /**
     * The organisation of the groups; the user ID's own organisation when not given.
     */
    private Long orgId;

    private Long[] userGroupIds;

    private String[] groupNames;

    private String[] certGroupNames;

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long[] getUserGroupIds() {
        return userGroupIds;
    }

    public void setUserGroupIds(Long[] userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    public String[] getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(String[] groupNames) {
        this.groupNames = groupNames;
    }

    public String[] getCertGroupNames() {
        return certGroupNames;
    }

    public void setCertGroupNames(String[] certGroupNames) {
        this.certGroupNames = certGroupNames;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserRole";
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String text) {
        return new UserRoleResponse(code, text);
    }
}

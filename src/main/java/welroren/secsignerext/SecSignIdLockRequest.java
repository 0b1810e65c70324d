package welroren.secsignerext;

/**
 * A change of the status of a user id (UserStatus type: 1 active, 2 locked, 3 irrevocably locked,
 * 9 migrated), with the reason and the user id that asks for it.
 */
public class SecSignIdLockRequest {

    private Long userIdId;
    private int statusTypeId;
    private String reason;
    private Long createdBy;
    private Long orgId;

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public int getStatusTypeId() {
        return statusTypeId;
    }

    public void setStatusTypeId(int statusTypeId) {
        this.statusTypeId = statusTypeId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}

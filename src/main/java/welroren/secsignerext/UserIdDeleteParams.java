package welroren.secsignerext;

/**
 * Which user id {@link UserIdManager#deleteUserId} deletes together with its data.
 */
public class UserIdDeleteParams {

    private Integer userIdId;

    public Integer getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Integer userIdId) {
        this.userIdId = userIdId;
    }
}

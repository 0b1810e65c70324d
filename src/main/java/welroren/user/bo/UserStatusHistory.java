package welroren.user.bo;


/**
 * A former status of a user id; one row is written each time the status changes.
 */
public class UserStatusHistory extends UserStatus {
	private static final long serialVersionUID = 20261217004L;
}

package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a change of a user id's group memberships: status code 0 and "OK" on success,
 * else an error code and message.
 */
public class UserRoleResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserRoleResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}

package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserGroupMembersRequest}: its status code and message.
 */
public class UserGroupMembersResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserGroupMembersResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}

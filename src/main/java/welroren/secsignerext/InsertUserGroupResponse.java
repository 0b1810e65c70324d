package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link InsertUserGroupRequest}: its status code and message.
 */
public class InsertUserGroupResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public InsertUserGroupResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}

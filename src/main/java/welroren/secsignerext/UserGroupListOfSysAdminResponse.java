package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PKI server's answer to a {@link UserGroupListOfSysAdminRequest}: its status code and message.
 */
public class UserGroupListOfSysAdminResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public UserGroupListOfSysAdminResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}

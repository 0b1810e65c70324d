package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to deleting a user id: status code 0 on success, else the error code and message.
 */
public class DeleteUserIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;
}
